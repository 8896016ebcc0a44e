/*
 * Background service that, once started with a login user in its intent, polls on a Timer. One
 * second after each such start, and then every 30 minutes, it reloads the stored message list and
 * appends a downloaded balance-warning message if the app accepts them. It then saves the list
 * back under UIHelper.STATIC_MESSAGE_KEY, the key MessageFragment also reads and writes, and
 * broadcasts the unread count. Binding is refused, and destroying the service cancels the timer.
 * initNotification builds a notification that opens Main on tab index 2.
 */
package com.ralnovel.app.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.ralnovel.app.AppConfig;
import com.ralnovel.app.AppContext;
import com.ralnovel.app.R;
import com.ralnovel.app.bean.Message;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.CommonHelper;
import com.ralnovel.app.common.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MessageService extends Service {

	private String TAG = "MessageService";
	private AppContext appContext;
	private User mLoginUser;
	private String access_token;
	private String user_name;
	private String user_id;

	private Timer timer;
	private TimerTask task;
	private long warningdays;
	private int newmsgcount = 0;
	private int oldmsgcount = 0;
	/**
	 * 1800000 ms = 30 × 60 × 1000, the gap between polls after the first one.
	 */
	private long timeInterval = 1800000;   // 半小时检测一次
	private Notification noti;
	private boolean isStop = true;
	private HashMap<String, String> errorMap = new HashMap<String, String>();

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is used only through start calls.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// One Timer per service instance; its single thread runs every scheduled poll, so polls
		// never overlap.
		timer = new Timer();
		appContext = (AppContext) this.getApplication();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		try {
			if (intent != null) {
				mLoginUser = (User) intent.getExtras().getSerializable(
						"loginuser");
				user_name = mLoginUser.getIsService() ? mLoginUser
						.getSubUserName() : mLoginUser.getUserName();
				// The user fields are captured here and read by each poll on the timer thread.
				user_id = mLoginUser.getUserId().toString();
				access_token = mLoginUser.getAccessToken();

				// A start that carries an intent replaces the poll of the previous start, so one
				// poll runs however often the service is started.
				if (task != null)
					task.cancel();
				task = new TimerTask() {
					@Override
					public void run() {
						initSimbaMessages();
					}
				};
				// The first poll runs after 1000 ms and later polls run at the fixed interval
				// until the task or the timer is cancelled.
				timer.schedule(task, 1000, timeInterval);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops all future polls; a poll that is already running is not
		// interrupted.
		timer.cancel();
	}

	private void initSimbaMessages() {

		// Read from AppConfig at each poll, so a changed interval applies from the next poll on.
		warningdays = AppConfig.getAcceptMessageInterval();

		ArrayList<Message> mMessageList = (ArrayList<Message>) appContext
				.readObject(UIHelper.STATIC_MESSAGE_KEY);
		if (mMessageList == null)
			mMessageList = new ArrayList<Message>();

		// 关闭余额预警提醒时不取预警
		Message message=!appContext.getAcceptMessage() ? null : CommonHelper.downloadAccountMessages(appContext,
                        user_id,user_name,
                        access_token, warningdays);
		// A null from the download, or a switched-off warning setting, leaves the list as it was,
		// but it is still saved and counted.
		if(message!=null)
           mMessageList.add(message);

		// The list is saved before the count is broadcast, so a receiver that reads storage sees
		// the same list that was counted.
		appContext.saveObject(mMessageList, UIHelper.STATIC_MESSAGE_KEY);

		// 广播未读消息条数，与消息页设置的角标一致
		newmsgcount = CommonHelper.getMessageUnreadCount(mMessageList);

		// 广播消息条数
		Intent intent = new Intent();
		intent.putExtra("msgcount", newmsgcount);
		// Receivers registered for this custom action get the unread count in the "msgcount"
		// extra.
		intent.setAction("android.intent.action.Main");
		this.sendBroadcast(intent);
	}

	private void initNotification(CharSequence notititle, String notimsg) {
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		// The FLAG_INSISTENT notification built here is kept only in the noti field;
		// mNotification, built below, is the one that gets posted.
		noti = new Notification(icon, notititle, when + 10000);
		noti.flags = Notification.FLAG_INSISTENT;

		Notification mNotification = new Notification();

		// 设置属性值
		mNotification.icon = R.drawable.icon;
		mNotification.tickerText = notititle;
		mNotification.when = System.currentTimeMillis();
		mNotification.defaults = Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE;
		// The posted notification disappears when tapped and alerts only once even if posted again
		// under the same id.
		mNotification.flags = Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_ONLY_ALERT_ONCE;

		Intent intent = new Intent(this, Main.class);
		Bundle bundle = new Bundle();
		// Tab index 2 is passed so Main can open that tab when the notification is tapped.
		bundle.putInt("tabindex", 2);
		intent.putExtras(bundle);

		// PendingIntent
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);

		// 用户更新Notification的详细信息
		mNotification.setLatestEventInfo(this, notititle, notimsg,
				contentIntent);

		// 获取NotificationManager实例
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// 音乐和震动默认是开启的
		mNotificationManager.notify(2, mNotification);
	}

}
