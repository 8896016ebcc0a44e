/*
 * Collects feedback text and an optional contact from the screen, builds a mail subject and body
 * from them, and sends the mail on a background task while a progress dialog is shown. The publish
 * listener checks that the content is not empty, then assembles the body from the app version, the
 * contact and the content, and hands the task its four strings. The task stores the dialog in the
 * activity's field and shows it before sending. When sending ends, it dismisses the dialog and
 * shows a success or failure toast based on the Boolean that doInBackground returns.
 */
package com.ralnovel.app.ui;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.R;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.StringUtils;
import com.ralnovel.app.common.UIHelper;
import com.ralnovel.app.common.UMEventHelper;
import com.ralnovel.app.widget.GMailSender;
import com.umeng.analytics.MobclickAgent;

public class FeedBack extends BaseActivity {
	private Button mBack;
	private Button mPublish;
	private TextView mBarTitle;
	private EditText mFeedbackContent;
	private EditText mFeedbackEmail;
	private ProgressDialog progressBar = null;
	private User mLoginUser;
	private AppContext appContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		appContext = (AppContext)getApplication() ;
		// The login user is read once, at creation, and its user name goes into the mail subject
		// when publish is clicked.
		mLoginUser = appContext.getLoginUser();
		
		initView();
	}
	
	public void onResume() {
		super.onResume();
		// Page start here pairs with page end in onPause, so each visit to this screen is timed as
		// one page view.
		MobclickAgent.onPageStart(UMEventHelper.UMENG_VISIT_PAGE_FEEDBACK);
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(UMEventHelper.UMENG_VISIT_PAGE_FEEDBACK);
		MobclickAgent.onPause(this);
	}
	
	private void initView(){
		mBarTitle = (TextView)findViewById(R.id.actionbar_title);
		mBarTitle.setText(getString(R.string.global_title_feedback));
		
		mBack = (Button)findViewById(R.id.button_back);
		
		mFeedbackContent = (EditText)findViewById(R.id.feedback_content);
		mFeedbackEmail = (EditText)findViewById(R.id.feedback_email);
		
		mBack.setOnClickListener(UIHelper.finish(FeedBack.this));
		
		mPublish = (Button)findViewById(R.id.feedback_publish);
		mPublish.setOnClickListener(publishClickListener);
		
	}
	
	private View.OnClickListener publishClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String content = mFeedbackContent.getText().toString();
			// Only the feedback content is required; the contact field may be left blank.
			if(StringUtils.isEmpty(content)){
				UIHelper.ToastMessage(v.getContext() , "反馈信息不能为空哦");
			}else{
				String to = "support@mail.example";
				String from = "sender@mail.example";
				String subject = "【来自"+getString(R.string.app_name)+"app】" + mLoginUser.getUserName() + "用户的意见反馈";
				
				String body = "";
				try {
					// If the version lookup fails, the error is logged and the body is sent
					// without the version line.
					PackageInfo pinfo = getPackageManager().getPackageInfo( getPackageName(), 0);
					body += "软件版本：v"+pinfo.versionName;
					body += "\n";
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
				// The check uses the trimmed text, so a whitespace-only contact is skipped, but a
				// non-blank contact is appended untrimmed.
				if (mFeedbackEmail.getText().toString().trim().length() != 0) {
					body += "用户联系方式："+mFeedbackEmail.getText().toString();
					body += "\n";
				}
				
				body += "意见反馈：" + content;
				body += "\n";
				
				GMailSenderTask mGMailSenderTask = new GMailSenderTask();
				// The argument order must match the params indices read in doInBackground: 0
				// subject, 1 body, 2 sender, 3 recipient.
				mGMailSenderTask.execute(subject, body, from, to);
			}
		}
	};

	public class GMailSenderTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() { //运行在主线程
			super.onPreExecute();
			
			// The dialog is kept in the activity field so that onPostExecute can dismiss it later
			// on the main thread.
			progressBar = ProgressDialog.show(FeedBack.this, null, "正在发送意见反馈...");
		}
		@Override
		protected Boolean doInBackground(String... params) { //运行在子线程
			try {
				// 发件账户的密码由运行环境的设置给出，不写在应用里
				GMailSender mailSender = new GMailSender("sender@mail.example", System.getProperty("gmailsender.password"));
				mailSender.sendMail(params[0], params[1],params[2],params[3]);
			} catch (Exception e) {
				// Any exception from building the sender or sending becomes false, which leads to
				// the failure toast.
				Log.e("SendMail", e.getMessage(), e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean results) { //运行在主线程
			// The dialog is dismissed only if it is still showing, and the field is cleared so a
			// later send starts from null.
			if (progressBar != null && progressBar.isShowing()) {
				progressBar.dismiss();
				progressBar = null;
			}
			
			if(results){
				UIHelper.ToastMessage(FeedBack.this, "意见反馈邮件已发送");
			}else{
				UIHelper.ToastMessage(FeedBack.this, "意见反馈邮件发送失败");
			}
		}
	}
}
