/*
 * Keeps app settings and login credentials in a properties file named config, inside the app's
 * private config directory, and reads one display flag from the default shared preferences.
 * getAppConfig creates the single instance and also stores the Context that every file access
 * needs, so it must run before any static get or set. Nothing is cached: each read loads the whole
 * file again, and each write loads it, changes the properties in memory and rewrites the file. The
 * token, secret, cookie, expiry and message accessors are typed wrappers over the string get and
 * set.
 */
package com.ralnovel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralnovel.app.common.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * 应用程序配置类：用于保存用户相关信息及设置
 * 
 */
public class AppConfig {

	
	/**
	 * Setting keys. Of these, only CONF_LOAD_IMAGE is read here, from shared preferences;
	 * CONF_ACCEPT_MESSAGE and CONF_ACCEPT_MESSAGEINTERVAL are stored in the config file.
	 */
	public final static String CONF_CHECKUP = "perf_checkup";
	public final static String CONF_VOICE = "perf_voice";
	public final static String CONF_LOAD_IMAGE = "perf_loadimage";
	public final static String CONF_HTTPS_LOGIN = "perf_httpslogin";
	public final static String CONF_ACCEPT_MESSAGE = "perf_acceptmsg";
	public final static String CONF_ACCEPT_MESSAGEINTERVAL = "perf_acceptmsgintv";

	/**
	 * Keys under which credentials and the cookie are stored in the config properties file.
	 */
	public final static String CONF_ACCESSSECRET = "accessSecret";
	public final static String CONF_ACCESSTOKEN = "accessToken";
	public final static String CONF_APP_UNIQUEID = "APP_UNIQUEID";
	public final static String CONF_COOKIE = "cookie";
	public final static String CONF_EXPIRESIN = "expiresIn";

	
	/**
	 * Serves both as the private directory name passed to getDir and as the file name inside that
	 * directory.
	 */
	private final static String APP_CONFIG = "config";


	// 分页大小
	public final static int CONF_PAGE_SIZE = 10;					//分页默认长度
	// 图表数据范围
	public final static int CONF_CHART_DATEAREA = 30;				//图表默认数据范围
	
	/**
	 * Created lazily by the first getAppConfig call.
	 */
	private static AppConfig appConfig;
	
	/**
	 * Only the first call stores its Context. Later calls return the same instance and ignore the
	 * Context passed in.
	 */
	public static AppConfig getAppConfig(Context context) {
		if (appConfig == null) {
			appConfig = new AppConfig();
			mContext = context;
		}
		return appConfig;
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static Context mContext;
	
	/**
	 * Reads shared preferences, not the config file, and returns true when the key was never set.
	 */
	public static boolean isLoadImage(Context context) {
		return getSharedPreferences(context).getBoolean(CONF_LOAD_IMAGE, true);
	}



	/**
	 * 获取Cookie
	 */
	public String getCookie() {
		return get(CONF_COOKIE);
	}



	public void setAccessToken(String token) {
		set(CONF_ACCESSTOKEN, token);
	}

	public String getAccessToken() {
		return get(CONF_ACCESSTOKEN);
	}

	public void setAccessSecret(String secret) {
		set(CONF_ACCESSSECRET, secret);
	}

	public String getAccessSecret() {
		return get(CONF_ACCESSSECRET);
	}

	public void setExpiresIn(long time) {
		set(CONF_EXPIRESIN, String.valueOf(time));
	}

	/**
	 * The value is stored as a decimal string and parsed back with StringUtils.toLong; for
	 * example, setExpiresIn(3600) writes "3600".
	 */
	public long getExpiresIn() {
		return StringUtils.toLong(get(CONF_EXPIRESIN));
	}

	public void setAcceptMessage(long value) {
		set(CONF_ACCEPT_MESSAGE, String.valueOf(value));
	}

	public long getAcceptMessage() {
		return StringUtils.toLong(get(CONF_ACCEPT_MESSAGE));
	}

    /**
     * Static, so it works without an instance, but it still needs mContext from an earlier
     * getAppConfig call.
     */
    public static void setAcceptMessageInterval(String value)
    {
        set(CONF_ACCEPT_MESSAGEINTERVAL, value);
    }

	public static long getAcceptMessageInterval()
	{
		return StringUtils.toLong(get(CONF_ACCEPT_MESSAGEINTERVAL));
	}

	/**
	 * Reads the file again on every call and returns null when the key is absent.
	 */
	public static String get(String key) {
		Properties props = get();
		return (props != null) ? props.getProperty(key) : null;
	}

	/**
	 * Any failure while opening or loading is caught, such as a missing file before the first
	 * write or a null context. The method then returns whatever was loaded, possibly nothing.
	 */
	public static Properties get() {
		FileInputStream fis = null;
		Properties props = new Properties();
		try {
			// 读取app_config目录下的config
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			fis = new FileInputStream(dirConf.getPath() + File.separator + APP_CONFIG);

			props.load(fis);
		} catch (Exception e) {
		} finally {
			// If the stream was never opened, close throws, and that exception is ignored as well.
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return props;
	}

	/**
	 * Replaces the whole file with p. A failure is only printed, so callers get no signal that a
	 * write did not happen.
	 */
	private static void setProps(Properties p) {
		FileOutputStream fos = null;
		try {
			// 把config建在app_config的目录下
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			File conf = new File(dirConf, APP_CONFIG);
			fos = new FileOutputStream(conf);
			p.store(fos, null);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Merges ps over the stored properties: keys in ps overwrite stored ones, and all other stored
	 * keys are kept.
	 */
	public void set(Properties ps) {
		Properties props = get();
		props.putAll(ps);
		setProps(props);
	}

	/**
	 * Properties.setProperty rejects a null value, so value must not be null.
	 */
	public static void set(String key, String value) {
		Properties props = get();
		props.setProperty(key, value);
		setProps(props);
	}

	/**
	 * Removing a key that is not stored has no effect, but the file is still rewritten.
	 */
	public void remove(String... key) {
		Properties props = get();
		for (String k : key)
			props.remove(k);
		setProps(props);
	}

}
