/*
 * Shows the about screen. onCreate inflates the layout, and initView sets the title bar, makes the
 * back button close the activity and writes the installed version name taken from the package
 * manager. onResume and onPause pair the Umeng page start and end calls with the session resume
 * and pause calls, so the time spent on this page is recorded.
 */
package com.ralnovel.app.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.ralnovel.app.R;
import com.ralnovel.app.common.UIHelper;
import com.ralnovel.app.common.UMEventHelper;
import com.umeng.analytics.MobclickAgent;

/**
 * ------关于界面（版本信息）---------
 */

public class About extends BaseActivity {
    // 上方导航条
    private TextView mBarTitle;
    private TextView mVersion;

    private Button mBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(UMEventHelper.UMENG_VISIT_PAGE_ABOUT);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(UMEventHelper.UMENG_VISIT_PAGE_ABOUT);
        MobclickAgent.onPause(this);
    }


    private void initView() {
        //正常导航条
        mBarTitle = (TextView) findViewById(R.id.actionbar_title);
        mBarTitle.setText(getString(R.string.global_title_about));
        mBack = (Button) findViewById(R.id.button_back);
        mVersion = (TextView) findViewById(R.id.about_version);

        mBack.setOnClickListener(UIHelper.finish(this));

        try {
            // Flags of 0 ask only for the basic package info, which already carries versionName;
            // the lookup is for this app's own package, so the catch only logs the stack trace.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersion.setText("当前版本：" + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
    }
}
