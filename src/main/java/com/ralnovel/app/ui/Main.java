package com.ralnovel.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.R;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.StringUtils;
import com.ralnovel.app.common.UIHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity - 主页
 *
 */
public class Main extends BaseActivity implements AccountFragment.hostActivityListener,MessageFragment.hostMsgActivityListener{
	private AppContext appContext;

	private int mViewCount = 5;

	private RadioButton fbAccount, fbCampaign, fbMessage, fbMine, fbMore;
	private RadioButton[] mButtons;
	private int defaultTabIndex = 0;
	private int mCurSel;
	public TextView mNewMessageCount;
	private User mLoginUser;
	private static Boolean isExit = false;
	private Timer tExit;
	private TimerTask task;
	
	private FragmentTransaction mFragmentTransaction;
	private Fragment mAccountFragment,mMoreFragment,mCampaignFragment,mMessageFragment,mMineFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

        appContext = (AppContext) getApplication();
		
		//判断版本是否需要更新
		if (StringUtils.compareVersion(appContext.curNetVersionName, appContext.curLocalVersionName)>=1){
			UmengUpdateAgent.setUpdateOnlyWifi(true);
			UmengUpdateAgent.setUpdateListener(null);
			UmengUpdateAgent.setUpdateAutoPopup(true);// 自动弹出更新windows
			UmengUpdateAgent.update(this);
		}
		
		MobclickAgent.onError(this);

		//判断网络连接状态
		if(!appContext.isNetworkConnected()){
			UIHelper.ToastMessage(this, R.string.network_not_connected);
		}
        mLoginUser = appContext.initLoginInfo();
        
		initFootBar();
		initFragmentContent() ;
		initExitTimer();

		//启动消息服务，并把它广播的消息条数显示到角标
		Intent service = new Intent(this, MessageService.class);
		service.putExtra("loginuser", mLoginUser);
		startService(service);
		IntentFilter filter = new IntentFilter("android.intent.action.Main");
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(msgReceiver, filter, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(msgReceiver, filter);
	}

	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setNewMessageCount(intent.getIntExtra("msgcount", 0));
		}
	};

	//退出程序定时器初始化
	private void initExitTimer(){
		// This task is replaced before each schedule in dispatchKeyEvent; only the timer is
		// reused.
		tExit = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				isExit = false; // 取消退出
			}
		};
	}
	private void initFootBar() {
		fbAccount = (RadioButton) findViewById(R.id.main_footbar_account);
		fbCampaign = (RadioButton) findViewById(R.id.main_footbar_campaign);	
		fbMessage = (RadioButton) findViewById(R.id.main_footbar_message);
		fbMore = (RadioButton) findViewById(R.id.main_footbar_more);
		fbMine = (RadioButton) findViewById(R.id.main_footbar_mine);	
		

		mButtons = new RadioButton[mViewCount];
		mButtons[0] = fbAccount;
		mButtons[1] = fbCampaign;
		mButtons[2] = fbMessage;
		mButtons[3] = fbMine;
		mButtons[4] = fbMore;

		for (int i = 0; i < mViewCount; i++) {
			// The tag is the tab index used by the switch and setCurPoint, so the order of
			// mButtons must match the case numbers (3 is Mine, 4 is More).
			mButtons[i].setTag(i);
			mButtons[i].setChecked(false);
			mButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Always start from a fresh transaction with every tab fragment detached, so
					// after commit only the chosen tab is attached. Fragments are found by tag, so
					// the tags here must match those passed to add.
					initMainFragments(); 
					int pos = (Integer) v.getTag();
                    switch(pos){
					case 0:
						// A null lookup means this tab was never added, so it is created once;
						// later clicks reattach the same instance.
						if (mAccountFragment == null) {
							mFragmentTransaction.add(android.R.id.tabcontent, new AccountFragment(),"account");
						} else {
							mFragmentTransaction.attach(mAccountFragment);
						}						
						clearFragmentStacks();
						break;
					case 1:
						if (mCampaignFragment == null) {
							mFragmentTransaction.add(android.R.id.tabcontent, new CampaignFragment(),"campaign");
						} else {
							mFragmentTransaction.attach(mCampaignFragment);
						}
						clearFragmentStacks();
						break;
					case 2:
						if (mMessageFragment == null) {
							mFragmentTransaction.add(android.R.id.tabcontent, new MessageFragment(),"message");
						} else {
							mFragmentTransaction.attach(mMessageFragment);
						}
						clearFragmentStacks();
						break;	
					case 3:
						if (mMineFragment == null) {
							mFragmentTransaction.add(android.R.id.tabcontent, new MineFragment(),"mine");
						} else {
							mFragmentTransaction.attach(mMineFragment);
						}
						clearFragmentStacks();
						break;					
					case 4:
						if (mMoreFragment == null) {
							mFragmentTransaction.add(android.R.id.tabcontent, new MoreFragment(),"more");
						} else {
							mFragmentTransaction.attach(mMoreFragment);
						}
						clearFragmentStacks();
						break;
					}
					
					// Exactly one transaction is opened and committed per click.
					mFragmentTransaction.commit();
					setCurPoint(pos);
				}
			});
		}
		
		// Tab 0 is checked to match the account fragment that initFragmentContent shows at start.
		mCurSel = 0;
		mButtons[mCurSel].setChecked(true);		
		
		// A count of zero or less hides the badge.
		int newcount = Integer.valueOf(appContext.getProperty("user.initmsgcount"));
		setNewMessageCount(newcount);
	}

	public void setCurPoint(int index) {
		// Out-of-range indexes and a click on the already selected tab leave the checked state
		// unchanged.
		if(index >= 0 && index <= mViewCount - 1 && mCurSel != index){
			mButtons[mCurSel].setChecked( false );
			mButtons[index].setChecked( true );			
	
			mCurSel = index;
		}
	}

		
	private void initMainFragments() {
		mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		// 隐藏全部的fragments 
		mAccountFragment = getSupportFragmentManager().findFragmentByTag("account");
		mMoreFragment = getSupportFragmentManager().findFragmentByTag("more");
		mCampaignFragment = getSupportFragmentManager().findFragmentByTag("campaign");
		mMessageFragment = getSupportFragmentManager().findFragmentByTag("message");
		mMineFragment = getSupportFragmentManager().findFragmentByTag("mine");

		if (mAccountFragment != null) mFragmentTransaction.detach(mAccountFragment);
		if (mMoreFragment != null) mFragmentTransaction.detach(mMoreFragment);
		if (mCampaignFragment != null) mFragmentTransaction.detach(mCampaignFragment);
		if (mMessageFragment != null) mFragmentTransaction.detach(mMessageFragment);			
		if (mMineFragment != null) mFragmentTransaction.detach(mMineFragment);
				
	}

	/**
	 * Reuses an account fragment already registered under its tag instead of adding a second one.
	 */
	private void initFragmentContent(){	
		initMainFragments(); 
		if (mAccountFragment == null) {
			mFragmentTransaction.add(android.R.id.tabcontent, new AccountFragment(),"account");
		} else {
			mFragmentTransaction.attach(mAccountFragment);
		}
		
		mFragmentTransaction.commit();
	}


	@Override
	public void setNewMessageCount(int count) {
		mNewMessageCount = (TextView) findViewById(R.id.main_tab_new_message_tv);
		if (count>0){
			mNewMessageCount.setText(String.valueOf(count));
			mNewMessageCount.setVisibility(View.VISIBLE);
		}else{
			mNewMessageCount.setVisibility(View.GONE);
		}
		
	}	

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Fragment pages pushed onto the back stack are popped before the exit logic runs.
			if (getSupportFragmentManager().getBackStackEntryCount()!=0){
				 getSupportFragmentManager().popBackStack();
			}else{
				// With an empty back stack, the first press arms exit for 2000 ms and a second
				// press within that window finishes the activity.
				if(!isExit) {
					isExit = true;
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					// A new TimerTask is built on every first press because a java.util.Timer task
					// cannot be scheduled twice.
					task = new TimerTask() {
						@Override
						public void run() {
							isExit = false; // 取消退出
						}
					};
					tExit.schedule(task, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
				} else {
					finish();
				}			
			}
			// Back key-downs are always consumed here, so super never handles them.
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(msgReceiver);
		tExit.cancel();
		// 消息服务随启动它的主界面结束，每次登录只有一个轮询
		stopService(new Intent(this, MessageService.class));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	protected void clearFragmentStacks(){
		for(int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++){
			getSupportFragmentManager().popBackStack();
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		switch (item_id) {
			case R.id.main_menu_exit:
				// Log out before exiting so the stored login is cleared first.
				appContext.Logout();
				UIHelper.Exit(this);
				break;
			default:
				break;
		}
		return true;
	}
}
