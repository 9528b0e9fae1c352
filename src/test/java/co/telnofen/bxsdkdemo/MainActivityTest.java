/*
 * Tests MainActivity under Robolectric by building it with url and gotoqq extras, then calling its
 * WebView and Chrome clients' callbacks by hand instead of loading real pages. The SDK WebView
 * wraps an android.webkit.WebView, whose shadow the class-level @Config replaces with
 * RecordingWebView, so every loadUrl call, injected scripts included, lands in one ordered list.
 * Assertions read view visibility, the WebView's layout margins, that list and the intents the
 * activity starts. The fields are shared state that start() overwrites, so a test that calls start
 * twice drops the first activity.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tencent.smtt.sdk.WebView;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /** ShadowWebView keeps only the last url loaded; this keeps them all. */
    @Implements(android.webkit.WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Order matters: finishRewrites compares by index, and tests clear the list before the
         * step they check so that earlier loads do not count.
         */
        final List<String> loads = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loads.add(url);
            // Delegating keeps the shadow's last-url record, which getLastLoadedUrl returns in
            // other tests.
            super.loadUrl(url);
        }
    }

    /**
     * Default start page, and the prefix for the php paths the tests pass to the client callbacks.
     */
    private static final String HOME = "http://i.aixiguan.com/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private android.webkit.WebView view;
    private RecordingWebView web;

    private void start(String url, boolean gotoqq) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", url).putExtra("gotoqq", gotoqq);
        // setup() runs create, start and resume and makes the activity visible, so resume-time
        // code has already run once before a test acts.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // The shadow is registered on android.webkit.WebView, so it is extracted from the wrapped
        // view, not from the SDK wrapper.
        view = (android.webkit.WebView) webView.getView();
        web = Shadow.extract(view);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Assumes the webview's parent is a RelativeLayout; the returned params are the live object,
     * so writing to them changes the view's margins directly.
     */
    private RelativeLayout.LayoutParams margins() {
        return (RelativeLayout.LayoutParams) webView.getLayoutParams();
    }

    /** Finishes the page and returns what is loaded beside the rewrites every page gets. */
    private List<String> finishRewrites(String page) {
        // Cleared first so that index 0 is the first load this finish causes, not the start url.
        web.loads.clear();
        web.getWebViewClient().onPageFinished(view, page);
        // Every finished page gets the bottom-button script and then the head-title script, in
        // that order; circle.php yields only these two, so the rest returned for it is empty.
        assertEquals(List.of(activity.changeBottomButtonJs(), activity.changeHeadTitleJs()), web.loads.subList(0, 2));
        // The result is a view over loads, valid only until loads next changes; callers compare it
        // at once.
        return web.loads.subList(2, web.loads.size());
    }

    private WebResourceResponse request(String url) {
        // WebResourceRequest is an interface, so a dynamic proxy answers it with the url, GET and
        // empty headers; the remaining interface methods are boolean flags and all answer false.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getUrl" -> Uri.parse(url);
                    case "getMethod" -> "GET";
                    case "getRequestHeaders" -> Map.of();
                    default -> false;
                });
        // Null here means the activity leaves the WebView to fetch the url itself.
        return web.getWebViewClient().shouldInterceptRequest(view, request);
    }

    @Test
    public void opensPageWithSpinnerUntilFinished() {
        String url = System.getProperty("url", HOME); // the README's start command gives it
        start(url, false);
        // Exactly one load after setup: the activity loads the intent url and nothing else before
        // any page event.
        assertEquals(List.of(url), web.loads);
        web.getWebViewClient().onPageStarted(view, url, null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.white));
        web.getWebViewClient().onPageFinished(view, url);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        // The white overlay ends INVISIBLE rather than GONE, while the spinner is GONE.
        assertEquals(View.INVISIBLE, visibility(R.id.white));
        assertEquals(View.GONE, visibility(R.id.net_error));
    }

    @Test
    public void gotoqqClearsMarginsOnResume() {
        for (boolean gotoqq : new boolean[] {true, false}) {
            start(HOME, gotoqq);
            // Chained assignment puts 9 in both margins of the same params object before the pause
            // and resume.
            margins().topMargin = margins().bottomMargin = 9;
            controller.pause().resume();
            // With gotoqq true, onResume resets both margins to 0; with false, the 9s survive, so
            // the second pass expects 9 and 9.
            assertEquals(gotoqq ? 0 : 9, margins().topMargin);
            assertEquals(gotoqq ? 0 : 9, margins().bottomMargin);
        }
    }

    @Test
    public void loadErrorShowsErrorScreenAndTapReloads() {
        start(HOME, false);
        String page = HOME + "task.php";
        web.getWebViewClient().onPageStarted(view, page, null);
        web.getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", page);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        web.getWebViewClient().onPageFinished(view, page);
        // Finishing the failed page does not hide the error screen; only the clean start and
        // finish at the end do.
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        web.loads.clear();
        activity.findViewById(R.id.net_error).performClick();
        // The tap reloads the failed page url, not HOME, exactly once.
        assertEquals(List.of(page), web.loads);
        web.getWebViewClient().onPageStarted(view, page, null);
        web.getWebViewClient().onPageFinished(view, page);
        assertEquals(View.GONE, visibility(R.id.net_error));
    }

    @Test
    public void errorTitleShowsErrorScreen() {
        start(HOME, false);
        // An ordinary title leaves the error screen hidden; only the error page title below shows
        // it.
        web.getWebChromeClient().onReceivedTitle(view, "易盈生活");
        assertEquals(View.GONE, visibility(R.id.net_error));
        web.getWebChromeClient().onReceivedTitle(view, "网页无法打开");
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
    }

    @Test
    public void httpLinksStayInsideOtherSchemesGoToAnotherApp() {
        start(HOME, false);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://m.beibei.com/"));
        // An http(s) url returns true, is loaded in the same view and starts no activity.
        assertEquals("https://m.beibei.com/", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
        // Any other scheme goes out as a browsable ACTION_VIEW intent with the url as its data.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:10086"), call.getData());
        assertTrue(call.hasCategory(Intent.CATEGORY_BROWSABLE));
        // After handing tel: off, the view loads HOME again.
        assertEquals(HOME, web.getLastLoadedUrl());
        // clearHistory runs later than the override; running the looper for 500 ms is enough for
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(web.wasClearHistoryCalled());
    }

    @Test
    public void logoRequestsAreSwapped() throws Exception {
        start(HOME, false);
        WebResourceResponse logo = request(HOME + "images/logo1.png");
        // logo1.png under images is answered as image/png with the bytes of the bundled
        // sdklogo.png asset.
        assertEquals("image/png", logo.getMimeType());
        assertArrayEquals(activity.getAssets().open("sdklogo.png").readAllBytes(), logo.getData().readAllBytes());
        // These logo urls get a response whose data is null, unlike banner.png below, which gets
        // no response and is left to the WebView.
        assertNull(request(HOME + "logo.png").getData());
        assertNull(request(HOME + "images/newlogo3.png").getData());
        assertNull(request(HOME + "images/banner.png"));
    }

    @Test
    public void finishedPagesAreRewritten() {
        start(HOME, false);
        assertEquals(List.of(), finishRewrites(HOME + "circle.php"));
        assertTrue(activity.changeBottomButtonJs().contains("客服") && activity.changeBottomButtonJs().contains("tel:"));
        assertTrue(activity.changeHeadTitleJs().contains("易盈生活习惯养成"));
        // register.php gets further loads after the hiding script, the last being onclick(), as
        // agreementLinkOpensXieyiActivity checks.
        assertEquals(activity.hideRegisterAgreementJs(), finishRewrites(HOME + "register.php").get(0));
        assertEquals(List.of(activity.hideUserCenterAgreementJs()), finishRewrites(HOME + "user.php"));
        // index.php gets exactly these two text replacements, in this order, after the common
        // scripts.
        assertEquals(List.of(activity.getReplaceAllInnerHTML("爱习惯", "易盈生活"),
                activity.getReplaceAllInnerHTML("粤ICP备12054576号-5", "  ")), finishRewrites(HOME + "index.php"));
    }

    @Test
    public void beibeiPageIsShiftedUp() {
        start(HOME, false);
        web.getWebViewClient().onPageStarted(view, "https://m.beibei.com/", null);
        // The top margin is set on every page start: minus dip2px(43) for the outside url, back to
        // 0 for HOME.
        assertEquals(-activity.dip2px(43), margins().topMargin);
        web.getWebViewClient().onPageStarted(view, HOME, null);
        assertEquals(0, margins().topMargin);
    }

    @Test
    public void backKeyClosesMainPagesAndGoesBackElsewhere() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        start(HOME, false);
        web.getWebViewClient().onPageStarted(view, HOME + "user.php", null);
        // A key other than back leaves the activity running.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        // On user.php, back finishes the activity; canGoBack is left at its false default here.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());

        // A fresh activity, so the finish above does not carry over.
        start(HOME, false);
        web.getWebViewClient().onPageStarted(view, HOME + "task.php", null);
        web.setCanGoBack(true);
        // On task.php with history, back goes back once and keeps the activity; with none it
        // finishes. onKeyDown returns true either way.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreementLinkOpensXieyiActivity() {
        start(HOME + "register.php", false);
        web.getWebViewClient().onPageFinished(view, HOME + "register.php");
        // After register.php finishes, the last load is the onclick() script that carries the
        // agreement link text.
        assertEquals(activity.onclick(), web.getLastLoadedUrl());
        assertTrue(activity.onclick().contains("《服务条款和用户协议》"));
        ((MainActivity.WebAppInterface) web.getJavascriptInterface("android")).next("");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(XieyiActivity.class.getName(), next.getComponent().getClassName());
        // Built from the intent that next("") started, so the agreement screen inflates its layout
        // and shows the string resource text.
        XieyiActivity xieyi = Robolectric.buildActivity(XieyiActivity.class, next).setup().get();
        TextView text = xieyi.findViewById(R.id.xieyi_text);
        assertEquals(xieyi.getString(R.string.xieyi_text), text.getText().toString());
        assertTrue(text.isShown());
    }

    @Test
    public void qqBrowserBadgeIsHidden() {
        start(HOME, false);
        TextView badge = new TextView(activity);
        // The badge is added after setup, as a view carrying this label that appears later in the
        // content tree.
        badge.setText("QQ浏览器");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(badge);
        // The badge is hidden only once queued main-thread work runs, not during addView.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());
    }
}
