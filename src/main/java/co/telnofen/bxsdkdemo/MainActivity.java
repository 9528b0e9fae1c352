/*
 * Hosts one Tencent X5 WebView that loads the URL passed in the launching Intent and then reshapes
 * the pages it shows. Requests for certain logo images are answered from a local asset or with
 * empty responses. After each page finishes, JavaScript built by the string methods is run through
 * javascript: URLs to rewrite titles, buttons and text. The client callbacks toggle a spinner, an
 * error panel and a cover view, and the net_err flag carries a failure from onReceivedError to
 * onPageFinished. Non-http links are handed to other apps, and the back key either walks the
 * WebView history or closes the activity, depending on the last started URL kept in the url field.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends Activity {

    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    private WebView webView;

    private SpinKitView spin_kit;
    private RelativeLayout net_error;
    /**
     * Read once from the Intent extra in onCreate; when true, onResume resets the WebView's top
     * and bottom margins to zero.
     */
    private boolean gotoqq = false;
    /**
     * Last URL reported by onPageStarted, which onKeyDown compares to decide whether back closes
     * the activity; it stays empty until the first page starts.
     */
    private String url = "";
    /**
     * Set by onReceivedError and cleared by onPageStarted, so onPageFinished can tell whether the
     * current load failed.
     */
    private boolean net_err = false;
    /**
     * Shown while a page loads and hidden when it finishes or fails, so it covers the WebView
     * during loading.
     */
    private View white;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This local shadows the url field and is passed to initWebView as url_top, the page
        // reloaded after a link is handed to another app; a missing extra gives null.
        final String url = this.getIntent().getStringExtra("url");
        gotoqq = this.getIntent().getBooleanExtra("gotoqq", false);
        white = findViewById(R.id.white);
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);
        // The views must be found before this call because the callbacks installed here use them.
        initWebView(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cast assumes the WebView sits in a RelativeLayout; any failure is caught and only
        // logged.
        if (gotoqq) {
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 3.0, 43dp gives
     * 43*3+0.5=129.5, which truncates to 129.
     */
    public int dip2px(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void initWebView(final String url_top) {
        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.e("ssssssss", title);
                // A page whose title equals this fixed text is treated as unreachable, so the
                // spinner is swapped for the error panel even when onReceivedError was not called.
                if ("网页无法打开".equals(title)){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(view, title);
            }
        };
        //设置WebChromeClient
        webView.setWebChromeClient(webChromeClient);
        // Several settings below are applied more than once; the last call wins, so overview mode
        // ends up enabled.
        webSettings = webView.getSettings();//获取webSettings
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();////获取相应的焦点
        webView.setFocusable(true);////获取相应的焦点
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.requestFocus();////获取相应的焦点
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);// 图片自动加载
        webSettings.setDefaultTextEncodingName("utf-8");


        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);

        // Exposes WebAppInterface to page scripts as the global "android"; the link built by
        // onclick() calls android.next through it.
        webView.addJavascriptInterface(new WebAppInterface(this), "android");

        // After every layout pass, this searches the window's view tree for views whose text
        // contains the given label and hides the first match.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<View>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });


        //防止跳转到其他浏览器
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https URLs stay in this WebView; because true is returned below, the
                // WebView never follows a URL on its own.
                if (url.startsWith("http") || url.startsWith("https")) {
                    view.loadUrl(url);
                } else {
                    try {
                        // Other schemes go to an external activity; if none can handle the link,
                        // startActivity throws and the exception is only logged.
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        in.addCategory(Intent.CATEGORY_BROWSABLE);
                        in.setComponent(null);
                        in.setSelector(null);
                        startActivity(in);
                        // Reloads the start page and clears the history half a second later, so
                        // back does not return to the page that held the link; the delay gives the
                        // reload time to enter the history before it is cleared.
                        webView.loadUrl(url_top);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearHistory();
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records the page for onKeyDown and resets the loading UI and the error flag for
                // the new load.
                MainActivity.this.url = url;
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
                white.setVisibility(View.VISIBLE);
                // For this one URL the WebView is moved up by 43dp (129px at density 3.0), hiding
                // the top of the page; every other page gets fresh params with zero margins, which
                // also drops any bottom margin.
                if (url.equals("https://m.beibei.com/")) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.topMargin = -dip2px(43);
                    view.setLayoutParams(lp);
                } else {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.topMargin = 0;
                    view.setLayoutParams(lp);
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                net_err = true;
                // Only shows the error panel here; onPageFinished attaches the retry click handler
                // afterwards.
                white.setVisibility(View.INVISIBLE);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {

                WebResourceResponse webResourceResponse = null;
                String url = webResourceRequest.getUrl().toString();
                // Matching is by substring; the first branch serves a bundled asset as image/png
                // and falls back to an empty response if the asset cannot be opened, the next two
                // answer with an empty response in place of the remote image, and every other
                // request is left to the default handling.
                if (url.contains("/images/logo1.png")) {
                    try {
                        InputStream is =  getResources().getAssets().open("sdklogo.png");
                        Log.e("sssssssssssss", "66666666666666666666666666");
                        webResourceResponse = new WebResourceResponse("image/png", "UTF-8", is);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("sssssssssssss", "44444444444444");
                        webResourceResponse = new WebResourceResponse();
                    }
                } else if (url.contains("/logo.png")) {
                    webResourceResponse = new WebResourceResponse();
                } else if(url.contains("/images/newlogo3.png")){
                    webResourceResponse = new WebResourceResponse();
                }  else {
                    webResourceResponse = super.shouldInterceptRequest(view, webResourceRequest);
                }
                return webResourceResponse;


            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                Log.e("ssssssss", "onPageFinished");
                super.onPageFinished(view, url);
                // Each snippet runs by loading a javascript: URL into the finished page; the
                // snippets assume their elements exist, so a missing element stops only that
                // snippet with a script error.
                view.loadUrl(changeBottomButtonJs());


                white.setVisibility(View.INVISIBLE);


                view.loadUrl(changeHeadTitleJs());
                // These extra snippets run only on exact URL matches, so a query string or any
                // other difference skips them.
                if (url.equals("http://i.aixiguan.com/register.php")) {
                    view.loadUrl(hideRegisterAgreementJs());
                    view.loadUrl(onclick());
                }
                if (url.equals("http://i.aixiguan.com/user.php")) {
                    view.loadUrl(hideUserCenterAgreementJs());
                }
                if (url.equals("http://i.aixiguan.com/index.php")) {
                    view.loadUrl(getReplaceAllInnerHTML("爱习惯","易盈生活"));
                    view.loadUrl(getReplaceAllInnerHTML("粤ICP备12054576号-5","  "));
                }
                // When the load failed, the error panel becomes a retry button that reloads the
                // URL that just finished.
                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view.loadUrl(url);
                            Log.e("ssssssss", "重新记载网页:" + url);
                        }
                    });
                } else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }
        });
        webView.loadUrl(url_top);
    }

    //服务条款和用户协议
    public String onclick() {
        // Appends a centred link to the first element with class mui-content-padded; clicking it
        // calls android.next, which opens XieyiActivity.
        return "javascript:(function() { " +
                "var lis = document.querySelector('.mui-content-padded');" +
                "var a = document.createElement(\"a\");" +
                " \n" +
                "a.href = \" \";" +
                " \n" +
                "a.innerText = \"《服务条款和用户协议》\";" +
                " \n" +
                "a.style.textAlign = \"center\";" +
                " \n" +
                "a.style.display = \"block\";" +
                " \n" +
                "a.onclick=function(){\n" +
                "android.next('ssssssssssssss');\n" +
                "};" +
                "lis.appendChild(a);" +
                " " +
                "})()";
    }




    //修改底部按钮
    public String changeBottomButtonJs() {
        // Targets the fourth li of the bottom bar, replaces the text of its first dd and points
        // its first link at a tel: URI; if the bar has fewer items the script stops with an error.
        return "javascript:(function() { var lis = document.querySelector('.common_bottom-tar')" +
                ".getElementsByTagName('li')[3]" +
                ".getElementsByTagName('dd')[0];" +
                "lis.innerText=\"\n" +
                "                    客服\n" +
                "                \";" +
                "var lis = document.querySelector('.common_bottom-tar').getElementsByTagName('li')[3].getElementsByTagName('a')[0];" +
                "lis.href=\"tel: 010-00000000\";" +
                "})()";
    }

    //    取消fixed网页
    public String hideFixedNodesJs() {
        // Hides two elements by id; if the first is missing, the script stops before reaching the
        // second.
        return "javascript:(function() { " +
                "var lis = document.getElementById('wxAndAppShowHtml');" +
                "lis.style.display=\"none\";" +
                "var lis = document.getElementById('fixed_nav_but');" +
                "lis.style.display=\"none\";" +
                "})()";
    }


    //修改首页标题
    public String changeHeadTitleJs() {
        return "javascript:(function() { " +
                "var temp = document.querySelector('.headTitle');" +
                "temp.innerText=\"易盈生活习惯养成\";" +
                "})()";
    }


    //修改注册页面（用户协议）
    public String hideRegisterAgreementJs() {
        return "javascript:(function() { " +
                "var temp = document.querySelector('.fs22.color6.mt35');" +
                "temp.style.visibility=\"hidden\";" +
                "})()";
    }

    //修改个人中心页面（用户协议）
    public String hideUserCenterAgreementJs() {
        // Picks the third li inside the second element with class listBox12 and hides it while
        // keeping its space in the layout.
        return "javascript:(function() { " +
                "var temp = document.querySelectorAll('.listBox12')[1].getElementsByTagName('li')[2];" +
                "temp.style.visibility=\"hidden\";" +
                "})()";
    }


    /**
     * 如果当前是首页等主页面，按返回键直接关闭页面。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on any of these top-level pages closes the activity at once, ignoring WebView
        // history; the check is an exact string comparison with the url field.
        if (keyCode == KeyEvent.KEYCODE_BACK && ("http://i.aixiguan.com/".equals(url)
                || "http://i.aixiguan.com/circle.php".equals(url)
                || "http://i.aixiguan.com/user_message.php".equals(url)
                || "http://i.aixiguan.com/user.php".equals(url)
                || "http://i.aixiguan.com/index.php".equals(url))
        ) {
            finish();
            return true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                //点击返回按钮的时候判断有没有上一页
                if (webView.canGoBack()) {
                    webView.goBack(); // goBack()表示返回WebView的上一页面
                } else {
                    finish();
                }
                return true;
            }
            //其他按键触发默认操作
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Instances are registered under the name "android" in initWebView, so page scripts can call
     * the annotated methods.
     */
    public class WebAppInterface {
        public Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Open the native agreement page from the web page */
        @JavascriptInterface
        public void next(String toast) {
            // The argument is ignored; every call opens XieyiActivity.
            Log.e("eeeeeeeeeeeeeee","跳转本地原生界面");
            Intent intent = new Intent(MainActivity.this,XieyiActivity.class);
            startActivity(intent);
        }
    }


    //html页面查找并替换
    public String  getReplaceAllInnerHTML(String title,String newTitle){
        // title is compiled as a regular expression with the global and multiline flags, so every
        // match in the body's HTML is replaced and regex metacharacters in it keep their regex
        // meaning; assigning innerHTML rebuilds the body's DOM.
        return "javascript:(function() { " +
                "var nodeTemp = document.body;" +
                "nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\""+title+"\",\"gm\"),\""+newTitle+"\");" +
                "})()";
    }
}
