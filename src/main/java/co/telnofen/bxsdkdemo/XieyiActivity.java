/*
 * Only inflates the activity_xieyi layout on create, holding no state and no logic of its own.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.os.Bundle;

/**
 * 服务条款和用户协议（原生界面，由网页的 android.next() 打开）
 */
public class XieyiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xieyi);
    }
}
