/*
 * Builds the settings screen: a reminder switch, an editable day count used by the reminder, an
 * update check, and links to the feedback and about screens. onCreate reads the logged-in user
 * from the application object, and onCreateView inflates the layout and hands it to initView,
 * which wires each row's click listener. The switch and the day-count dialog each change a setting
 * on AppContext, then write the same value into this user's entry of the stored list of logged-in
 * users, so both places stay in step. onResume and onPause report page visits to Umeng analytics.
 */
package com.ralnovel.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.R;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.StringUtils;
import com.ralnovel.app.common.UIHelper;
import com.ralnovel.app.common.UMEventHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;

/**
 * 系统设置页面
 * 
 */
public class MoreFragment extends BaseFragment {
	
	private View contentView;
	/**
	 * Holds the day-count dialog while it is shown; a button that closes it sets this back to
	 * null.
	 */
	private PopupWindow popupWindow;
	private AppContext appContext;
	/**
	 * Mirrors which switch drawable is showing, so a tap can tell whether to turn reminders on or
	 * off without asking AppContext.
	 */
	private int intImageResource = 0;
	private ImageView mAcceptMsg;
	private TextView mSetInterval;
	private TextView mSetIntervalTitle;
	private ImageView mSetIntervalImg;
	/**
	 * Reloaded from storage on each change rather than kept between taps, then saved back whole.
	 */
	private ArrayList<User> mAllLoginUsers;
	private User mLoginUser;
	private TextView mBarTitle;
	private ProgressBar mLoading;
	private String localversion;
	private String netversion;
	private String user_name;
	private String access_token;
		
	/**
	 * 重写父类的方法.
	 * 
	 * @param activity
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);  
	    appContext = (AppContext) getActivity().getApplication();  
	    mLoginUser = appContext.getLoginUser();
	    // Service accounts go by their sub-user name, other accounts by their user name.
	    user_name = mLoginUser.getIsService() ? mLoginUser.getSubUserName() : mLoginUser.getUserName();
		access_token = mLoginUser.getAccessToken();
	} 
	
	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {  
        super.onCreateView(inflater, container, savedInstanceState);  
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        contentView = inflater.inflate(R.layout.fragment_more, container, false);   
        initView(contentView, inflater);
        return contentView;  
    } 
	
	/*
	 * 友盟统计开始
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(UMEventHelper.UMENG_VISIT_PAGE_MORE);
		MobclickAgent.onResume(appContext);
	}
	
	/*
	 * 友盟统计结束
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(UMEventHelper.UMENG_VISIT_PAGE_MORE);
		MobclickAgent.onPause(appContext);
	}  
    
	/**
	 * 加载控件
	 */
	private void initView(View v, final LayoutInflater inflater) {
		mBarTitle = (TextView) v.findViewById(R.id.actionbar_title);
		mBarTitle.setText(getString(R.string.global_title_more));
		mLoading = (ProgressBar) v.findViewById(R.id.loading);
		
		RelativeLayout layout = (RelativeLayout) contentView.findViewById(R.id.set_acceptmsg);
		mSetInterval = (TextView) contentView.findViewById(R.id.set_interval);
		mSetIntervalTitle = (TextView) contentView.findViewById(R.id.set_interval_title);
		mSetIntervalImg = (ImageView) contentView.findViewById(R.id.set_interval_img);
		mAcceptMsg = (ImageView) contentView.findViewById(R.id.button_acceptmsg);
		// The first look follows the stored setting: on shows the blue day count, a black title
		// and the arrow image, while off greys both texts and hides the arrow with GONE so it
		// takes no space.
		if (appContext.isAcceptMessage()) {
			mAcceptMsg.setImageResource(R.drawable.btn_switch_open);
			intImageResource = R.drawable.btn_switch_open;
			mSetInterval.setTextColor(getResources().getColor(R.color.listitem_blue));
			mSetIntervalTitle.setTextColor(Color.BLACK);
			mSetIntervalImg.setVisibility(View.VISIBLE);
		} else {
			mAcceptMsg.setImageResource(R.drawable.btn_switch_close);
			intImageResource = R.drawable.btn_switch_close;
			mSetInterval.setTextColor(Color.GRAY);
			mSetIntervalTitle.setTextColor(Color.GRAY);
			mSetIntervalImg.setVisibility(View.GONE);
		}

		mAcceptMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling needs a network connection; offline, the tap only shows an error toast
				// and nothing changes.
				if (appContext.isNetworkConnected()) {
					MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_MORE_NEWS);
					// intImageResource picks the direction, e.g. when it holds btn_switch_close
					// the tap turns reminders on, and both the drawable and the field move to
					// btn_switch_open.
					if (intImageResource == R.drawable.btn_switch_close) {
						mAcceptMsg.setImageResource(R.drawable.btn_switch_open);
						intImageResource = R.drawable.btn_switch_open;
						appContext.setAcceptMessage(true);
						mSetInterval.setTextColor(getResources().getColor(R.color.listitem_blue));
						mSetIntervalTitle.setTextColor(Color.BLACK);
						mSetIntervalImg.setVisibility(View.VISIBLE);
						UIHelper.ToastMessage(appContext, getString(R.string.frame_more_setting_msg1));
					} else {
						mAcceptMsg.setImageResource(R.drawable.btn_switch_close);
						intImageResource = R.drawable.btn_switch_close;
						appContext.setAcceptMessage(false);
						mSetInterval.setTextColor(Color.GRAY);
						mSetIntervalTitle.setTextColor(Color.GRAY);
						mSetIntervalImg.setVisibility(View.GONE);
						UIHelper.ToastMessage(getActivity().getBaseContext(), getString(R.string.frame_more_setting_msg2));
					}
					// Finds the current user in the stored list by user id and copies the new
					// switch value into it; only the first match changes. If nothing is stored, an
					// empty list is saved back.
					mAllLoginUsers = (ArrayList<User>) appContext.readObject(UIHelper.STATIC_ALLUSER_KEY);
					if(mAllLoginUsers==null)mAllLoginUsers = new ArrayList<User>();
					for(User user : mAllLoginUsers){//对于已登陆的用户集合
			        	if (user.getUserId().equals(mLoginUser.getUserId())) {
			        		user.setHaswarn(appContext.getAcceptMessage());//是否有提示
			        		break;
			        	}
			        }
			        appContext.saveObject(mAllLoginUsers, UIHelper.STATIC_ALLUSER_KEY);
				} else {
					UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
				}
			}
		});
		
		//默认,预计消费天数
		RelativeLayout rl_acceptmsg_interval = (RelativeLayout) contentView.findViewById(R.id.set_acceptmsg_interval);
		// Shows the stored interval followed by the day unit, e.g. 7 becomes "7天".
		mSetInterval.setText(appContext.getAcceptMessageInterval() + "天");
		rl_acceptmsg_interval.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_MORE_DAYS);
				// The dialog opens only while reminders are on; the tap is still counted in
				// analytics when they are off.
				if (appContext.getAcceptMessage()) {
					showPopupWindow(v, inflater);
				}
			}
		});

		// 检查更新
		RelativeLayout rl_update = (RelativeLayout) contentView.findViewById(R.id.set_update);
		rl_update.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (appContext.isNetworkConnected()) {
					// Asks Umeng for an update only when StringUtils.compareVersion, given the
					// network version first and the local version second, returns 1 or more;
					// otherwise the user is told the app is current and no request is made.
					if (StringUtils.compareVersion(appContext.curNetVersionName, appContext.curLocalVersionName) >= 1) {
						UmengUpdateAgent.update(appContext);
						UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
							@Override
							public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
								// A status outside the four cases handled here leaves the screen
								// unchanged.
								switch (updateStatus) {
								case 0: // has update
									UmengUpdateAgent.showUpdateDialog(MoreFragment.this.getActivity(), updateInfo);
									break;
								case 1: // has no update
									Toast.makeText(MoreFragment.this.getActivity(), "您的" + MoreFragment.this.getActivity().getString(R.string.app_name) + "已经是最新版本了", Toast.LENGTH_SHORT).show();
									break;
								case 2: // none wifi
									// Without wifi the update dialog is still shown, together with
									// a toast warning about data use.
									UmengUpdateAgent.showUpdateDialog(MoreFragment.this.getActivity(), updateInfo);
									Toast.makeText(MoreFragment.this.getActivity(), "您正在非wifi状态下更新，请注意你的流量变化", Toast.LENGTH_SHORT).show();
									break;
								case 3: // time out
									Toast.makeText(MoreFragment.this.getActivity(), "链接超时,请重新更新", Toast.LENGTH_SHORT).show();
									break;
								}
							}
						});
						// The download callbacks are empty, so this screen shows no download
						// progress.
						UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {
							@Override
							public void OnDownloadUpdate(int arg0) {
							}
							@Override
							public void OnDownloadStart() {
							}
							@Override
							public void OnDownloadEnd(int arg0, String arg1) {
							}
						});
					} else {
						UIHelper.ToastMessage(appContext, "您的" + getActivity().getResources().getString(R.string.app_name)+"已经是最新版本了。");
					}
				} else {
					UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
				}
			}
		});
		
		//问题反馈
		RelativeLayout rl_feedback = (RelativeLayout) contentView.findViewById(R.id.set_feedback);
		rl_feedback.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				 // Opens the feedback screen without passing any extras.
				 final Intent feedback = new Intent(getActivity().getBaseContext(), FeedBack.class);
                 startActivity(feedback); 
			}
			
		});
		
		//关于我们
		RelativeLayout rl_about = (RelativeLayout) contentView.findViewById(R.id.set_about);
		rl_about.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				final Intent about = new Intent(getActivity().getBaseContext(), About.class);
                startActivity(about); 
			}
			
		});
	}
	
	/**
	 * 自定义预计消费天数
	 * @param parent
	 * @param inflater
	 */
	public void showPopupWindow(View parent, LayoutInflater inflater) {
		// 一个自定义的布局，作为显示的内容
		View layout = inflater.inflate(R.layout.popup_update_warning_dialog, null);
		// The last argument makes the window focusable, so the EditText inside can take keyboard
		// input; the window fills the whole screen.
		popupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 显示PopupWindow
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		popupWindow.setFocusable(true);
		// 点击PopupWindow外部关闭PopupWindow
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// A translucent dark background replaces the empty bitmap set before showing and dims the
		// screen behind the dialog; update() applies the changed settings to the window that is
		// already showing.
		ColorDrawable cdw = new ColorDrawable(0xb0000000);
		popupWindow.setBackgroundDrawable(cdw);
		popupWindow.update();

		Button btnOk = (Button) layout.findViewById(R.id.update_id_ok);
		Button btnCancel = (Button) layout.findViewById(R.id.update_id_cancel);
		final EditText editDays = (EditText) layout.findViewById(R.id.edit_days);

		// Prefills the field with the current interval and puts the cursor after the last digit,
		// so the user can edit the number straight away.
		editDays.setText(String.valueOf(appContext.getAcceptMessageInterval()));
		editDays.requestFocus();
		editDays.setSelection(editDays.getText().length());
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clearing the field after dismissing means the next tap on the interval row
				// builds a new window.
				popupWindow.dismiss();
				popupWindow = null;
			}
		});

		btnOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String newdays = editDays.getText().toString();
				// An empty field is rejected first. Text that is no integer, or one out of int's
				// range, counts as 0 and gets the range message.
				if (newdays.equals("")) {
					UIHelper.ToastMessage(appContext, "请输入余额预警天数");
				} else if (StringUtils.toInt(newdays) < 1 || StringUtils.toInt(newdays) > 30) {
					UIHelper.ToastMessage(appContext, "预计消费天数范围为1-30天", 5000);
				} else {
					// On valid input, e.g. "7", the label shows "7天", AppContext stores 7, and the
					// matching user's warndays becomes 7 before the list is saved and the dialog
					// closes.
					mSetInterval.setText(newdays + "天");
					appContext.setAcceptMessageInterval(Integer.parseInt(newdays));
					//更新warndays
					mAllLoginUsers = (ArrayList<User>) appContext.readObject(UIHelper.STATIC_ALLUSER_KEY);
					if(mAllLoginUsers==null)mAllLoginUsers = new ArrayList<User>();
					for(User user: mAllLoginUsers){//对于已登陆的用户集合
			        	if (user.getUserId().equals(mLoginUser.getUserId())) {
			        		user.setWarndays(Integer.parseInt(newdays));
			        		break;
			        	}
			        }
			        appContext.saveObject(mAllLoginUsers, UIHelper.STATIC_ALLUSER_KEY);
					popupWindow.dismiss();
					popupWindow = null;
				}
			}

		});
	}
}
