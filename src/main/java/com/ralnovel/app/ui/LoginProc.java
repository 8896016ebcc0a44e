/*
 * Shows a progress screen after login while a background task downloads the account's data in a
 * fixed order: day summaries, the custom report and its parsed chart series, the campaign list,
 * user info and messages. Each result is saved through appContext.saveObject under a UIHelper key.
 * Each stage publishes a status constant, and onProgressUpdate turns it into a tip text and a
 * progress-bar step. Exceptions caught in a stage are recorded in ignoreErrorMap, and the
 * following stages still run. onPostExecute then opens Main, or closes this screen when the
 * network is gone. The task reads the user names and is_service flag that onCreate sets before
 * starting it.
 */
package com.ralnovel.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnovel.app.AppConfig;
import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppException;
import com.ralnovel.app.AppManager;
import com.ralnovel.app.R;
import com.ralnovel.app.bean.Campaign;
import com.ralnovel.app.bean.Message;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.CommonHelper;
import com.ralnovel.app.common.StringUtils;
import com.ralnovel.app.common.UIHelper;
import com.ralnovel.app.common.UMEventHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;

public class LoginProc extends Activity{
	
	/**
	 * Status codes published in this order by doInBackground. onProgressUpdate adds 10, 20, 20,
	 * 20, 10, 10 and 10 for them, so the bar reaches 100 after DOWNLOAD_STATUS_MESSAGE.
	 */
	public static final int DOWNLOAD_STATUS_START = 0;
	public static final int DOWNLOAD_STATUS_SUMMARY = 1;
	public static final int DOWNLOAD_STATUS_STATISTIC1 = 2;
	public static final int DOWNLOAD_STATUS_STATISTIC2 = 3;
	public static final int DOWNLOAD_STATUS_CAMPAIGN = 4;
	public static final int DOWNLOAD_STATUS_ACCOUNT = 5;
	public static final int DOWNLOAD_STATUS_MESSAGE = 6;
	
	private TextView mDownloadTips;
	private ProgressBar mDownloadProgress;
	private AppContext appContext;
	
	private String access_token;
	private String user_name;
	private String master_user_name;//记录主账户名，客服账户下user_name会替换为子账户名
	private String subuser_name;
	private Boolean is_service;
	private HashMap<String,Object> campaignMap = new HashMap<String, Object>();
	
	/**
	 * Keys are CommonHelper IGNORE_ERROR_* constants and values are messages. A repeated key keeps
	 * only the last message: the day-0 and day-1 summaries both write IGNORE_ERROR_SUMMARY1. Any
	 * entry makes onPostExecute show the ignore-error toast.
	 */
	private HashMap<String,String> ignoreErrorMap = new HashMap<String,String>();
	
	private JSONArray custRptJson;
	/**
	 * Parsed chart series; it keeps its previous value, null on a fresh screen, if parsing throws,
	 * and is saved either way.
	 */
	private ArrayList<double[]> custAccountRptAll;
	
	private ArrayList<Campaign> campaignLists = new ArrayList<Campaign>();
	private ArrayList<Message> messageLists = new ArrayList<Message>();
	
	private User mLoginUser;
	private ArrayList<User> mAllLoginUsers;
	private long warningdays;
	/**
	 * Taken from online_user_id in the user info; stays null if that stage fails before it is set,
	 * and is still passed to the message download.
	 */
	private String user_id;
	private String strAllErrorMsg;
	
	/**
	 * Report span in days, also shown in the two statistic tip texts.
	 */
	private static int DATEAREA = AppConfig.CONF_CHART_DATEAREA;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.loginprocess);
        // 添加Activity到堆栈
      	AppManager.getAppManager().addActivity(this);
        
        appContext = (AppContext)getApplication();
        
        mDownloadTips = (TextView) this.findViewById(R.id.download_tips);
        mDownloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        
        access_token = appContext.getProperty("user.access_token");
        // Boolean.valueOf gives true only for the text "true" in any case; any other value, null
        // included, gives false.
        is_service = Boolean.valueOf(appContext.getProperty("user.is_service"));
        user_name = appContext.getProperty("user.user_name");
        master_user_name = user_name;
        subuser_name = appContext.getProperty("user.subuser_name");
        // For a service account every report download uses the sub-account name, while
        // master_user_name keeps the main name for the saved User.
        if(is_service){
        	//切换子账户
        	user_name = subuser_name;
        }
        
        // Without a network or a token the task never starts: only a toast appears and this screen
        // stays open.
        if(!this.appContext.isNetworkConnected()){
        	UIHelper.ToastMessage(appContext,"网络异常,请稍后再试...");
        }else{
			//判断Token是否为空
			if(!access_token.equals("")){
				DownloadAccountTask mDownloadAccountTask = new DownloadAccountTask();
	            mDownloadAccountTask.execute(access_token);
	            MobclickAgent.onError(this);
			}else{
				UIHelper.ToastMessage(appContext,"登录失败");
			}
        }
        
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(UMEventHelper.UMENG_VISIT_PAGE_DOWNLOAD); //统计页面
		MobclickAgent.onResume(this);          //统计时长
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(UMEventHelper.UMENG_VISIT_PAGE_DOWNLOAD);
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}
	
	
	/**
	 * Runs its downloads off the UI thread and writes the outer fields (ignoreErrorMap,
	 * campaignMap, mLoginUser, messageLists). onPostExecute reads them on the UI thread once
	 * doInBackground has returned.
	 */
	public class DownloadAccountTask extends AsyncTask<String, Integer, Void> {
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        //刷新账户时刷新所有的时间
			appContext.setProperty("refreshtime.account", StringUtils.toRefreshDateString(new Date()));
			appContext.setProperty("refreshtime.campaign", StringUtils.toRefreshDateString(new Date()));
			appContext.setProperty("refreshtime.campaigndetail", StringUtils.toRefreshDateString(new Date()));
			appContext.setProperty("refreshtime.campaigngroup", StringUtils.toRefreshDateString(new Date()));
			appContext.setProperty("refreshtime.campaigngroupdetail", StringUtils.toRefreshDateString(new Date()));
			appContext.setProperty("refreshtime.message", StringUtils.toRefreshDateString(new Date()));
			appContext.setProperty("refreshtime.mine", StringUtils.toRefreshDateString(new Date()));
	    }
      

		@Override
	    protected Void doInBackground(String... params) {
			//DOWNLOAD_STATUS_START
			String access_token = params[0];
			this.publishProgress(DOWNLOAD_STATUS_START);
			
			//账户总体概况（总展现、点击、花费）
			ArrayList<HashMap<String, Object>> summaryList = new ArrayList<HashMap<String,Object>>();
			try{
				// Summaries for 0, 1, 7 and 30 days. An exception from any of the four calls skips
				// adding all of them, so an empty list is saved.
				HashMap<String, Object> mapDay0 = CommonHelper.downloadAccountSummary(appContext,user_name,access_token,0);
				HashMap<String, Object> mapDay1 = CommonHelper.downloadAccountSummary(appContext,user_name,access_token,1);
				HashMap<String, Object> mapDay7 = CommonHelper.downloadAccountSummary(appContext,user_name,access_token,7);
				HashMap<String, Object> mapDay30 = CommonHelper.downloadAccountSummary(appContext,user_name,access_token,30);
				if(mapDay0!=null && mapDay0.size()!=0){
					if((Boolean)mapDay0.get("is_error")){
						ignoreErrorMap.put(CommonHelper.IGNORE_ERROR_SUMMARY1, mapDay0.get("error_msg").toString());
					}
					// Only non-empty maps are added, in day order, so positions are not fixed per
					// day: if the day-1 map is null the list holds the 0, 7 and 30 day maps.
					summaryList.add(mapDay0);
				}
				if(mapDay1!=null && mapDay1.size()!=0){
					if((Boolean)mapDay1.get("is_error")){
						ignoreErrorMap.put(CommonHelper.IGNORE_ERROR_SUMMARY1, mapDay1.get("error_msg").toString());
					}
					summaryList.add(mapDay1);
				}
				if(mapDay7!=null && mapDay7.size()!=0){
					if((Boolean)mapDay7.get("is_error")){
						ignoreErrorMap.put(CommonHelper.IGNORE_ERROR_SUMMARY7, mapDay7.get("error_msg").toString());
					}
					summaryList.add(mapDay7);
				}
				if(mapDay30!=null && mapDay30.size()!=0){
					if((Boolean)mapDay30.get("is_error")){
						ignoreErrorMap.put(CommonHelper.IGNORE_ERROR_SUMMARY30, mapDay30.get("error_msg").toString());
					}
					summaryList.add(mapDay30);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			appContext.saveObject(summaryList, UIHelper.STATIC_SUMMARY_KEY);
			this.publishProgress(DOWNLOAD_STATUS_SUMMARY);
			
			
			
			//账户报表下载（近30天总花费与点击率）
			try {
				// Only AppException is caught here; on failure custRptJson keeps its earlier value
				// and is handed to the parser as is.
				custRptJson = CommonHelper.downloadAccountCustRpt(appContext, user_name,access_token,DATEAREA);
			} catch (AppException e) {
				e.printStackTrace();
			}	
			this.publishProgress(DOWNLOAD_STATUS_STATISTIC1);
			
			//账户报表解析（近30天总花费与点击率）
			try {
				custAccountRptAll = CommonHelper.parseAccountCustRpt(custRptJson);
			} catch (Exception e) {
				ignoreErrorMap.put(CommonHelper.IGNORE_ERROR_CHART, "账户报表数据解析错误");
				e.printStackTrace();
			}
			appContext.saveObject(custAccountRptAll, UIHelper.STATIC_ACCOUNT_RPT_KEY);
			this.publishProgress(DOWNLOAD_STATUS_STATISTIC2);
			
			
			//推广计划下载
			try{
				// Requests page 1 of size CONF_PAGE_SIZE with all four filter strings empty.
				campaignMap = CommonHelper.downloadCampaignsReport(appContext,user_name,access_token,1, AppConfig.CONF_PAGE_SIZE, "", "", "","");
				
			}catch(Exception e){
				ignoreErrorMap.put(CommonHelper.IGNORE_ERROR_CAMPAIGN, "推广计划获取失败");
				e.printStackTrace();
			}
			// If the download failed, campaignMap is still the empty map from field initialisation.
			appContext.saveObject(campaignMap, UIHelper.STATIC_CAMPAIGN_KEY);
			
			this.publishProgress(DOWNLOAD_STATUS_CAMPAIGN);
			
			// One time snapshot is shared by the access date, the message stamp and the
			// done-message date, so they agree.
			Calendar calendar = Calendar.getInstance();

			//账户信息下载
			try{
				HashMap<String, Object> mapUserInfo = CommonHelper.downloadUserInfo(appContext, access_token);
				// An error flag is only recorded. The User is still built from whatever the map
				// holds, and String.valueOf turns a missing key into the text "null".
				if((Boolean)mapUserInfo.get("is_error")){
					ignoreErrorMap.put(CommonHelper.IGNORE_ERROR_USERINFO,mapUserInfo.get("error_msg").toString());
				}
				
				mLoginUser = new User();
				// The User id is a random int from a time-seeded Random. Matching against saved
				// users uses userId (online_user_id), not this id.
				Random rdm = new Random(System.currentTimeMillis());
				mLoginUser.setId(String.valueOf(rdm.nextInt()));
				mLoginUser.setAccessDate(StringUtils.toStatisticDateString(calendar.getTime()));
				mLoginUser.setAccessToken(access_token);
				mLoginUser.setUserName(master_user_name);
				mLoginUser.setSubUserName(subuser_name);
				mLoginUser.setIsService(is_service);
				mLoginUser.setUserId(String.valueOf(mapUserInfo.get("online_user_id")));
				mLoginUser.setBalance(String.valueOf(mapUserInfo.get("balance")));
				mLoginUser.setBudget(String.valueOf(mapUserInfo.get("budget")));
				mLoginUser.setRemainDays(String.valueOf(mapUserInfo.get("remain_days")));
				
				//更新当前登陆账户并把时间戳更新到加载提醒拉取消息上
				appContext.saveLoginUser(mLoginUser);
				appContext.loginMsgStamp = StringUtils.toStatisticDateString(calendar.getTime());
				
				user_id = String.valueOf(mapUserInfo.get("online_user_id"));

				// All users that have logged in before, read back from storage; null on first use,
				// so a new list is started.
				mAllLoginUsers = (ArrayList<User>)appContext.readObject(UIHelper.STATIC_ALLUSER_KEY);
				if(mAllLoginUsers==null){
					mAllLoginUsers = new ArrayList<User>();
				}
				
				// A known user gets its stored warn interval and message flag copied into
				// appContext. Its saved entry is kept as it was, not replaced by mLoginUser.
				if(isUserExist(mLoginUser,mAllLoginUsers)){
					for (User loginuser : mAllLoginUsers) {
						if (loginuser.getUserId().equals(mLoginUser.getUserId())) {
							int historydays = loginuser.getWarndays();
							//更新提醒间隔
							appContext.setAcceptMessageInterval(historydays);
							//更新是否接收消息
							appContext.setAcceptMessage(loginuser.getHaswarn());
							break;
						}											
					}
				}else{
					//新用户默认15天提醒间隔并接收消息
					mLoginUser.setWarndays(15);
					mLoginUser.setHaswarn(true);
					mAllLoginUsers.add(mLoginUser);
					appContext.setAcceptMessageInterval(15);
					//更新是否接收消息
					appContext.setAcceptMessage(true);
				}
			}catch(Exception e){
				ignoreErrorMap.put(CommonHelper.IGNORE_ERROR_USERINFO,"当前登录用户账户信息获取失败");
				e.printStackTrace();
			}
			// Saved even after a failure, but not when the failure came before the list was read:
			// null would erase the stored users.
			if(mAllLoginUsers!=null){
				appContext.saveObject(mAllLoginUsers, UIHelper.STATIC_ALLUSER_KEY);
			}
			this.publishProgress(DOWNLOAD_STATUS_ACCOUNT);
			
			try {
				// The account message is fetched only when messages are accepted, using the
				// interval chosen in the previous stage.
				if(appContext.getAcceptMessage()){
					warningdays = appContext.getAcceptMessageInterval();
					//账户提醒消息
					Message message = CommonHelper.downloadAccountMessages(appContext, user_id, user_name, access_token, warningdays);
					if(message!=null){
						messageLists.add(message);
					}
				}
				//账户下载完成提示
				Message donemessage = new Message();
				donemessage.setType(0);
				donemessage.setTitle("账户下载完成");
				donemessage.setContent("经过我们的一番努力，您的账户终于下载完成啦！");
				donemessage.setNotiDate(StringUtils.toDateString(calendar.getTime()));
				donemessage.setStatus(0);
				donemessage.setDelstatus(0);
				donemessage.setUserid(mLoginUser.getUserId());
				messageLists.add(donemessage);
			}catch(Exception e){
				ignoreErrorMap.put(CommonHelper.IGNORE_ERROR_MESSAGE, "通知消息获取失败");
				e.printStackTrace();
			}
			// The message count is stored as text, and the same list is saved under both message
			// keys.
			appContext.setProperty("user.initmsgcount", String.valueOf(messageLists.size()));
			appContext.saveObject(messageLists, UIHelper.STATIC_MESSAGE_KEY);
			appContext.saveObject(messageLists, UIHelper.STATIC_MESSAGE_ALL_KEY);
			this.publishProgress(DOWNLOAD_STATUS_MESSAGE);
			
			
			//检测最后版本
			HashMap<String,Object> infoMap = CommonHelper.downloadSoftInfo(appContext, access_token);
			// 下载失败时没有appid，版本名不变
			if(infoMap.get("appid")!=null){
				//去掉CharmAPP.前缀作为版本名
				appContext.curNetVersionName = infoMap.get("appid").toString().replace("CharmAPP.", "");
			}
			
			// Records the installed version name and code in appContext next to the network
			// version name set above.
			getCurrentVersion();

	    	return null;
	    }
		
		@Override
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	        // values[0] is the single status code passed to publishProgress.
	        if (values[0] == DOWNLOAD_STATUS_START) {
	        	 mDownloadTips.setText("开始初始化...");
	        	 mDownloadProgress.incrementProgressBy(10);
	        }else if(values[0] == DOWNLOAD_STATUS_SUMMARY){
	        	 mDownloadTips.setText("下载账户概况（总展现、点击、花费）...");
	        	 mDownloadProgress.incrementProgressBy(20);
	        }else if(values[0] == DOWNLOAD_STATUS_STATISTIC1){
	        	 mDownloadTips.setText("下载账户"+DATEAREA+"天详细数据（总展现、点击、花费）..");
	        	 mDownloadProgress.incrementProgressBy(20);
	        }else if(values[0] == DOWNLOAD_STATUS_STATISTIC2){
	        	 mDownloadTips.setText("解析账户"+DATEAREA+"天详细数据（总展现、点击、花费）..");
	        	 mDownloadProgress.incrementProgressBy(20);
	        }else if(values[0] == DOWNLOAD_STATUS_CAMPAIGN){
	        	 mDownloadTips.setText("下载所有推广计划信息...");
	        	 mDownloadProgress.incrementProgressBy(10);
	        }else if(values[0] == DOWNLOAD_STATUS_ACCOUNT){
	        	 mDownloadTips.setText("下载账户信息...");
	        	 mDownloadProgress.incrementProgressBy(10);
	        }else if(values[0] == DOWNLOAD_STATUS_MESSAGE){
	        	 mDownloadTips.setText("解析即时通知消息...");
	        	 mDownloadProgress.incrementProgressBy(10);
	        }
	    }
		
		@Override
	    protected void onPostExecute(Void results) {
			super.onPostExecute(results);
		
			// The network is checked again at the end. If it is lost, this screen closes without
			// opening Main, even though some stages already saved data.
			if(!appContext.isNetworkConnected()){
				UIHelper.ToastMessage(appContext, "网络异常无法完整解析数据，营销助手将退出，请检查网络后稍后再试...");
				LoginProc.this.finish();
			}else{
				if(ignoreErrorMap.size()!=0){
					UIHelper.ToastMessage(appContext, getString(R.string.global_error_ignore),2000);
				}
				Intent intent = new Intent(LoginProc.this, Main.class);
				LoginProc.this.startActivity(intent);
				LoginProc.this.finish();
			}
		}
	}
	
	
	
	
	/**
	 * 判断用户是否已存在
	 * @param loginuser
	 * @param allusers
	 * @return 
	 */
	private Boolean isUserExist(User loginuser, ArrayList<User> allusers){
		// Linear scan comparing getUserId of each stored user with the login user's id; stops at
		// the first match.
		Boolean isExist = false;
		for (User user : allusers) {
			if(user.getUserId().equals(loginuser.getUserId())){
				isExist = true;
				break;
			}
		}
		return isExist;
	}
	
	
	/**
	 * 获取当前客户端版本信息
	 */
	private void getCurrentVersion()
	{
		try {
			// Reads this app's own package info. On NameNotFoundException the appContext version
			// fields keep their earlier values.
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			appContext.curLocalVersionName = info.versionName;
			appContext.curLocalVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
	}
	
}
