/*
 * Holds app-wide state for the process: the local version name and code read at startup, a message
 * date stamp, and helpers that read and write settings through AppConfig. The logged-in user is
 * kept as a flat set of user.* properties: saveLoginUser writes the non-null fields, getLoginUser
 * reads them back, and Logout removes them. initLoginInfo calls Logout when no access token is
 * present. Serializable objects are cached as private files under names given by callers, and
 * refresh times are kept per screen under keys chosen by a 1-based index.
 */
package com.ralnovel.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

/**
 * 全局应用程序类：用于保存和调用全局应用配置及访问网络数据
 */
public class AppContext extends Application {

	// 当前登录用户的属性
	private final static String USER_ID = "user.id";
	/**
	 * Each key maps to one User field, and saveLoginUser, getLoginUser and Logout must all list
	 * the same set; otherwise a field would either survive logout or never be restored.
	 */
	private final static String USER_USER_ID = "user.user_id";
	private final static String USER_ACCESS_DATE = "user.access_date";
	private final static String USER_ACCESS_TOKEN = "user.access_token";
	private final static String USER_USER_NAME = "user.user_name";
	private final static String USER_SUBUSER_NAME = "user.subuser_name";
	private final static String USER_IS_SERVICE = "user.is_service";
	private final static String USER_BALANCE = "user.balance";
	private final static String USER_BUDGET = "user.budget";
	private final static String USER_REMAIN_DAYS = "user.remain_days";

	// 刷新时间，下标+1即getLastRefreshTime的序号
	private final static String[] REFRESH_TIME_KEYS = { "refreshtime.account",
			"refreshtime.campaign", "refreshtime.campaigndetail",
			"refreshtime.campaigngroup", "refreshtime.campaigngroupdetail",
			"refreshtime.message", "refreshtime.mine" };

	public String curNetVersionName;		//服务器上的最新版本名
	/**
	 * If the package lookup in onCreate fails, the local version fields keep their defaults of
	 * null and 0.
	 */
	public String curLocalVersionName;		//本地版本名
	public int curLocalVersionCode;			//本地版本号
	public String loginMsgStamp;			//登录拉取消息的日期（yyyy-MM-dd）

	@Override
	public void onCreate() {
		super.onCreate();
		AppConfig.getAppConfig(this);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			curLocalVersionName = info.versionName;
			curLocalVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		// 推广组头像用到图片加载器
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/**
	 * 检测网络是否可用
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A null result means there is no active network. A link that is still connecting counts
		// as connected.
		return ni != null && ni.isConnectedOrConnecting();
	}

	public String getProperty(String key) {
		return AppConfig.get(key);
	}

	/**
	 * 保存配置；值为null时删除该项
	 */
	public void setProperty(String key, String value) {
		if (value == null)
			AppConfig.getAppConfig(this).remove(key);
		else
			AppConfig.set(key, value);
	}

	/**
	 * 保存对象到应用的files目录
	 */
	public boolean saveObject(Serializable ser, String file) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE creates or replaces the file, so each save overwrites the object cached
			// under that name.
			fos = openFileOutput(file, MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(ser);
			oos.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				// Closing the object stream also closes the file stream beneath it. The file
				// stream is closed on its own only when building the object stream failed.
				if (oos != null)
					oos.close();
				else if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 读取对象；文件不存在或无法读取时返回null
	 */
	public Serializable readObject(String file) {
		// getFileStreamPath resolves the same private directory that openFileOutput writes to, so
		// file names match those used by saveObject.
		File data = getFileStreamPath(file);
		if (!data.exists())
			return null;
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(data));
			return (Serializable) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (ois != null)
					ois.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 保存当前登录用户（null的属性不写）
	 */
	public void saveLoginUser(User user) {
		// Null fields are left out of props, so this method does not remove any value already
		// saved under their keys.
		Properties props = new Properties();
		putProperty(props, USER_ID, user.getId());
		putProperty(props, USER_USER_ID, user.getUserId());
		putProperty(props, USER_ACCESS_DATE, user.getAccessDate());
		putProperty(props, USER_ACCESS_TOKEN, user.getAccessToken());
		putProperty(props, USER_USER_NAME, user.getUserName());
		putProperty(props, USER_SUBUSER_NAME, user.getSubUserName());
		putProperty(props, USER_IS_SERVICE, user.getIsService() == null ? null : String.valueOf(user.getIsService()));
		putProperty(props, USER_BALANCE, user.getBalance());
		putProperty(props, USER_BUDGET, user.getBudget());
		putProperty(props, USER_REMAIN_DAYS, user.getRemainDays());
		AppConfig.getAppConfig(this).set(props);
	}

	private static void putProperty(Properties props, String key, String value) {
		if (value != null)
			props.setProperty(key, value);
	}

	/**
	 * 获取当前登录用户；is_service缺省为false
	 */
	public User getLoginUser() {
		User user = new User();
		user.setId(getProperty(USER_ID));
		user.setUserId(getProperty(USER_USER_ID));
		user.setAccessDate(getProperty(USER_ACCESS_DATE));
		user.setAccessToken(getProperty(USER_ACCESS_TOKEN));
		user.setUserName(getProperty(USER_USER_NAME));
		user.setSubUserName(getProperty(USER_SUBUSER_NAME));
		// Boolean.valueOf gives false for a missing key and for any text other than true (case
		// ignored), so an unsaved flag reads as false.
		user.setIsService(Boolean.valueOf(getProperty(USER_IS_SERVICE)));
		user.setBalance(getProperty(USER_BALANCE));
		user.setBudget(getProperty(USER_BUDGET));
		user.setRemainDays(getProperty(USER_REMAIN_DAYS));
		return user;
	}

	/**
	 * 初始化登录信息：没有登录凭证时清除残留的登录状态
	 */
	public User initLoginInfo() {
		User user = getLoginUser();
		// isEmpty treats a null or whitespace-only token as empty, so leftover user keys are
		// wiped. The returned User still carries whatever was read before the wipe.
		if (StringUtils.isEmpty(user.getAccessToken())) {
			Logout();
		}
		return user;
	}

	/**
	 * 注销：清除当前登录用户，保留记住的账号和密码
	 */
	public void Logout() {
		// Only these user.* keys are removed; refresh times and message settings stay.
		AppConfig.getAppConfig(this).remove(USER_ID, USER_USER_ID, USER_ACCESS_DATE,
				USER_ACCESS_TOKEN, USER_USER_NAME, USER_SUBUSER_NAME, USER_IS_SERVICE,
				USER_BALANCE, USER_BUDGET, USER_REMAIN_DAYS);
		loginMsgStamp = null;
	}

	/**
	 * 获取刷新时间，index为1到7
	 */
	public String getLastRefreshTime(int index) {
		// index must be 1 to 7. For example, 3 reads refreshtime.campaigndetail, while 0 or 8
		// throws ArrayIndexOutOfBoundsException.
		return getProperty(REFRESH_TIME_KEYS[index - 1]);
	}

	/**
	 * 把刷新时间记为现在
	 */
	public void saveLastRefreshTime(int index) {
		setProperty(REFRESH_TIME_KEYS[index - 1], StringUtils.toRefreshDateString(new Date()));
	}

	/**
	 * 是否接收余额预警消息
	 */
	public boolean getAcceptMessage() {
		// Only a stored 1 means accept; every other value reads as off.
		return AppConfig.getAppConfig(this).getAcceptMessage() == 1;
	}

	public boolean isAcceptMessage() {
		return getAcceptMessage();
	}

	public void setAcceptMessage(boolean b) {
		AppConfig.getAppConfig(this).setAcceptMessage(b ? 1 : 0);
	}

	/**
	 * 余额预警天数
	 */
	public long getAcceptMessageInterval() {
		return AppConfig.getAcceptMessageInterval();
	}

	public void setAcceptMessageInterval(int days) {
		AppConfig.setAcceptMessageInterval(String.valueOf(days));
	}
}
