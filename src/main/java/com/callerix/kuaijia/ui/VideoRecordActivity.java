/*
 * Back-enabled activity whose two setup hooks are empty, so it sets no layout and finishes on
 * back.
 */
package com.callerix.kuaijia.ui;

import android.os.Bundle;

/**
 * 坐席未接听时打开的录制页，带 jscallId。
 */
public class VideoRecordActivity extends BaseBackActivity {

    @Override
    public void initView(Bundle savedInstanceState) {
    }

    @Override
    public void createCompleted(Bundle savedInstanceState) {
    }
}
