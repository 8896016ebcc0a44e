package com.ralnovel.app.ui;

import android.support.v4.app.FragmentActivity;

/**
 * 应用程序Activity的基类
 */
public class BaseActivity extends FragmentActivity {
}
