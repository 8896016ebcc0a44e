/*
 * Gathers shared UI helpers: the file names of cached objects, the seed for remembered passwords,
 * toast shortcuts, back and exit handlers, and an HTML arrow marking a value as up or down against
 * an earlier period.
 */
package com.ralnovel.app.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * 应用程序UI工具包：封装UI相关的一些操作
 */
public class UIHelper {

	// 本地缓存对象的文件名（AppContext.saveObject/readObject）
	public final static String STATIC_SUGGEST_KEY = "suggest_list";				//历史登录账号
	/**
	 * These names are used directly as file names in the app's private directory, so each must be
	 * unique and contain no path separator.
	 */
	public final static String STATIC_SUBACCOUNT_KEY = "subaccount_list";		//客服子账户
	public final static String STATIC_SUMMARY_KEY = "account_summary";		//账户概况
	public final static String STATIC_ACCOUNT_RPT_KEY = "account_rpt";			//账户报表
	public final static String STATIC_CAMPAIGN_KEY = "campaign_list";			//推广计划
	public final static String STATIC_CAMPAIGN_RPT_KEY = "campaign_rpt";		//推广计划报表
	public final static String STATIC_ALLUSER_KEY = "alluser_list";			//已登录用户
	public final static String STATIC_MESSAGE_KEY = "message_list";			//消息列表
	public final static String STATIC_MESSAGE_ALL_KEY = "message_all_list";	//全部消息

	// 记住密码的加密种子
	public final static String AESSALT = "com.ralnovel.app.remember";

	// 比上期升降的标记
	private final static String ORDER_UP = "<font color=\"#E53935\">↑</font>";
	/**
	 * Both arrows are HTML font markup and show in color only through an HTML-aware text setter.
	 */
	private final static String ORDER_DOWN = "<font color=\"#43A047\">↓</font>";

	/**
	 * 弹出Toast消息
	 */
	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	public static void ToastMessage(Context cont, int msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * time为毫秒：超过短提示（2秒）时按长提示显示
	 */
	public static void ToastMessage(Context cont, String msg, int time) {
		// Toast has just two lengths, so the milliseconds only pick one of them. For example, 3000
		// shows long and 2000 shows short.
		Toast.makeText(cont, msg, time > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * 点击返回：结束当前Activity
	 */
	public static View.OnClickListener finish(final Activity activity) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		};
	}

	/**
	 * 退出程序：结束当前Activity
	 */
	public static void Exit(Context cont) {
		// Finishes only the activity passed in. A context that is not an activity does nothing.
		if (cont instanceof Activity) {
			((Activity) cont).finish();
		}
	}

	/**
	 * 与上期比较的升降标记（HTML），持平时为空
	 */
	public static String setOrderTips(double now, double before) {
		if (now > before)
			return ORDER_UP;
		else if (now < before)
			return ORDER_DOWN;
		return "";
	}
}
