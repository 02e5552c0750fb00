/*
 * Base activity that calls initView and then createCompleted with the same saved state, after
 * super.onCreate. By default, both the back key and onBack finish the activity.
 */
package com.callerix.kuaijia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 带返回的页面基类：先 initView 再 createCompleted，返回键走 onBack。
 */
public abstract class BaseBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(savedInstanceState);
        createCompleted(savedInstanceState);
    }

    public abstract void initView(Bundle savedInstanceState);

    public abstract void createCompleted(Bundle savedInstanceState);

    public void onBack(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Passes null, so an onBack override must accept a null view.
        onBack(null);
    }
}
