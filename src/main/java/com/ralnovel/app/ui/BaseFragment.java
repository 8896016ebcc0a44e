package com.ralnovel.app.ui;

import android.support.v4.app.Fragment;

/**
 * 应用程序Fragment的基类
 */
public class BaseFragment extends Fragment {
}
