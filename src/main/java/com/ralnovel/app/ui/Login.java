/*
 * Runs the login screen. On startup it fills the fields from the last saved username and
 * remembered password, and loads the stored history of usernames. It filters that history by the
 * selected login type and offers it in a dropdown popup. On a login click it checks the input,
 * updates the history and saved properties, then runs LoginTask off the UI thread. LoginTask calls
 * the manager or client login API depending on isService. A service login saves the returned
 * sub-accounts and opens LoginSec; any other successful login saves the access token and opens
 * LoginProc.
 */
package com.ralnovel.app.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppException;
import com.ralnovel.app.R;
import com.ralnovel.app.adapter.ListViewSuggestAdapter;
import com.ralnovel.app.api.ApiClient;
import com.ralnovel.app.bean.SubAccount;
import com.ralnovel.app.bean.Suggest;
import com.ralnovel.app.common.AESEncryptorUtils;
import com.ralnovel.app.common.UIHelper;
import com.ralnovel.app.common.UMEventHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseActivity {

	private AppContext appContext;
	private EditText mTxtUsername, mTxtPassword;
	private CheckBox mChkRememberMe;
	private Button mButtonLogin;
	/**
	 * Set from the fields on each login click, and written again by LoginTask's background thread
	 * from its parameters.
	 */
	private String uname, pwd;
	private RadioButton mRadioLoginType1, mRadioLoginType2;

	/**
	 * Every saved history entry of both login types, persisted under STATIC_SUGGEST_KEY;
	 * lvSuggestData holds only the entries matching the selected type.
	 */
	private ArrayList<Suggest> lvAllSuggestData = new ArrayList<Suggest>();

	private ArrayList<Suggest> lvSuggestData = new ArrayList<Suggest>();
	private ListViewSuggestAdapter lvSuggestAdapter;
	private PopupWindow popupWindow;
	private ListView mListViewSuggest;

	/**
	 * Only isService gets an initial value (false); isError stays null until a login reply is
	 * parsed.
	 */
	private Boolean isError, isService = false;
	private String strErrorMsg;
	private ImageButton mBtnUnameClean, mBtnPwdClean;

	private ImageButton mBtnSuggest;
	private ProgressBar loading;
	/**
	 * Holds the raw reply of the latest login request, or null when the request threw.
	 */
	private JSONObject loginObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the platform rejects window feature requests
		// once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.activity_login_01);
		// Turns off the analytics agent's automatic activity timing, so this screen is timed by
		// the onPageStart and onPageEnd calls in onResume and onPause.
		MobclickAgent.openActivityDurationTrack(false);
		appContext = (AppContext) getApplication();
		initView();
	}

	private void initView() {
		mTxtUsername = (EditText) findViewById(R.id.edit_user_name);
		mTxtPassword = (EditText) findViewById(R.id.edit_password);
		loading = (ProgressBar) findViewById(R.id.loading);

		mChkRememberMe = (CheckBox) findViewById(R.id.cb_remember_pwd);

		mBtnUnameClean = (ImageButton) findViewById(R.id.btn_uname_clean);
		mBtnPwdClean = (ImageButton) findViewById(R.id.btn_pwd_clean);
		// Clearing the username also clears the password, since a password only makes sense with
		// its account.
		mBtnUnameClean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTxtUsername.setText("");
				mTxtPassword.setText("");
				mBtnUnameClean.setVisibility(ImageButton.GONE);
			}
		});
		mBtnPwdClean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTxtPassword.setText("");
				mBtnPwdClean.setVisibility(ImageButton.GONE);
			}
		});
		
		// 读取记住的用户名和密码
		if (appContext.getProperty("user.login")!=null){
			// The saved values are restored before the text watchers below are registered;
			// otherwise the username watcher would fire here and wipe the password restored next.
			mTxtUsername.setText(appContext.getProperty("user.login"));
		}
		if (appContext.getProperty("user.password")!=null){
			try {
				// If decryption throws, the exception is only printed and the password field stays
				// empty.
				mTxtPassword.setText(AESEncryptorUtils.decrypt(UIHelper.AESSALT, appContext.getProperty("user.password")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// 根据焦点显示清除按钮
		mTxtUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Each focus listener hides the other field's clear button, so at most one clear
				// button shows at a time.
				mBtnPwdClean.setVisibility(ImageButton.GONE);
				if (hasFocus && !mTxtUsername.getText().toString().equals(""))
					mBtnUnameClean.setVisibility(ImageButton.VISIBLE);
				else
					mBtnUnameClean.setVisibility(ImageButton.GONE);
			}
		});
		mTxtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mBtnUnameClean.setVisibility(ImageButton.GONE);
				if (hasFocus && !mTxtPassword.getText().toString().equals(""))
					mBtnPwdClean.setVisibility(ImageButton.VISIBLE);
				else
					mBtnPwdClean.setVisibility(ImageButton.GONE);
			}
		});

		// 注册编辑框事件
		mTxtUsername.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty username change clears the password, including programmatic
				// setText calls, so a remembered password is never kept for a different account.
				if (s.length() != 0) {
					mBtnUnameClean.setVisibility(ImageButton.VISIBLE);
					mTxtPassword.setText("");
				} else {
					mBtnUnameClean.setVisibility(ImageButton.GONE);
				}
			}
		});
		mTxtPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() != 0)
					mBtnPwdClean.setVisibility(ImageButton.VISIBLE);
				else
					mBtnPwdClean.setVisibility(ImageButton.GONE);
			}
		});

		mButtonLogin = (Button) findViewById(R.id.btnlogin);
		mButtonLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				uname = mTxtUsername.getText().toString();
				pwd = mTxtPassword.getText().toString();
				// Offline clicks only show a toast; nothing is validated or saved.
				if (!appContext.isNetworkConnected())
				{
					UIHelper.ToastMessage(Login.this, "网络异常,请稍后再试...");
				}
				else
				{
					// History is re-read from storage on every click, and a missing store becomes
					// an empty list.
					lvAllSuggestData = (ArrayList<Suggest>) appContext
							.readObject(UIHelper.STATIC_SUGGEST_KEY);
					if (lvAllSuggestData == null)
					{
						lvAllSuggestData = new ArrayList<Suggest>();
					}
					if (checkData(uname, pwd))
					{
						// Example: a regular login with the checkbox ticked stores encrypt(pwd). A
						// service login, an unticked box, or a failed encryption each leave an
						// empty string.
						String rememberPwd = "";
						if (isService)
							rememberPwd = "";
						else
						{
							if (mChkRememberMe.isChecked())
							{
								try {
									rememberPwd = AESEncryptorUtils.encrypt(UIHelper.AESSALT, pwd);								
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}						
						if (uname.trim().length() != 0) {
							// Only new usernames are appended, matched exactly with equals. An
							// existing entry keeps its earlier saved password and type.
							if (!checkDuplicateUser(uname, lvAllSuggestData))
							{
								Suggest suggest = new Suggest(uname, rememberPwd, isService);
								lvAllSuggestData.add(suggest);
							}							
						}
						// These writes happen before the request returns, so they persist even
						// when the login then fails.
						appContext.saveObject(lvAllSuggestData, UIHelper.STATIC_SUGGEST_KEY);
						appContext.setProperty("user.login", uname);
						appContext.setProperty("user.user_name", uname);
						appContext.setProperty("user.password", rememberPwd);
						appContext.setProperty("user.is_service", String.valueOf(isService));
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						// Hides the soft keyboard before the progress bar appears.
						imm.hideSoftInputFromWindow(mBtnSuggest.getWindowToken(), 0);
						LoginTask mLoginTask = new LoginTask();
						mLoginTask.execute(uname, pwd);
					}
				}
			}
		});

		// 获取历史登录用户
		lvAllSuggestData = (ArrayList<Suggest>) appContext
				.readObject(UIHelper.STATIC_SUGGEST_KEY);
		if (lvAllSuggestData == null)
			lvAllSuggestData = new ArrayList<Suggest>();
		// Type 0 matches the regular login radio button, which is checked by default below.
		lvSuggestData = getSpecifiedSuggest(0, lvAllSuggestData);

		mBtnSuggest = (ImageButton) findViewById(R.id.btn_show_suggest);
		// The dropdown button shows only when there is history for the current login type.
		if (lvSuggestData == null || lvSuggestData.size() == 0) {
			mBtnSuggest.setVisibility(ImageButton.GONE);
		}
		
		// 账号Popup
		mBtnSuggest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mBtnSuggest.getWindowToken(), 0);
				showPopupWindow();
			}
		});

		// 初始化Radiobutton
		mRadioLoginType1 = (RadioButton) findViewById(R.id.logintype1);
		mRadioLoginType2 = (RadioButton) findViewById(R.id.logintype2);
		mRadioLoginType1.setChecked(true);
		mRadioLoginType1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lvSuggestData = getSpecifiedSuggest(0, lvAllSuggestData);
				if (lvSuggestData != null && lvSuggestData.size() != 0) {
					mBtnSuggest.setVisibility(ImageButton.VISIBLE);
				} else {
					mBtnSuggest.setVisibility(ImageButton.GONE);
				}
				// isService is read later by the login click handler, LoginTask and the popup item
				// click, so this flag decides which API and storage path they use.
				isService = false;
				mChkRememberMe.setVisibility(View.VISIBLE);

				Drawable drawable = getResources().getDrawable(
						R.drawable.ic_setting_account);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				mTxtUsername.setCompoundDrawables(drawable, null, null, null);
			}
		});
		mRadioLoginType2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lvSuggestData = getSpecifiedSuggest(1, lvAllSuggestData); // type:1
																			// 客服
				if (lvSuggestData != null && lvSuggestData.size() != 0) {
					mBtnSuggest.setVisibility(ImageButton.VISIBLE);
				} else {
					mBtnSuggest.setVisibility(ImageButton.GONE);
				}
				isService = true;
				// Service logins never save a password, because rememberPwd stays empty when
				// isService is true, so the checkbox is hidden.
				mChkRememberMe.setVisibility(View.GONE);

				Drawable drawable = getResources().getDrawable(
						R.drawable.ic_setting_account);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				mTxtUsername.setCompoundDrawables(drawable, null, null, null);
			}
		});

	}
	
	/**
	 * Type 0 keeps non-service entries, and any other value keeps service entries. It builds a new
	 * list that holds the same Suggest objects. Example: history [a (regular), b (service)] with
	 * type 1 gives [b].
	 */
	private ArrayList<Suggest> getSpecifiedSuggest(int type,
			ArrayList<Suggest> allsuggests) {
		ArrayList<Suggest> suggests = new ArrayList<Suggest>();
		if (type == 0) {
			// 获取非客服的登录账号
			for (Suggest sug : allsuggests) {
				if (!sug.getIsService())
					suggests.add(sug);
			}
		} else {
			// 获取客服的登录账号
			for (Suggest sug : allsuggests) {
				if (sug.getIsService())
					suggests.add(sug);
			}
		}
		return suggests;
	}

	/**
	 * Returns false for a null or empty list, and otherwise true on the first case-sensitive login
	 * name match.
	 */
	private Boolean checkDuplicateUser(String username, ArrayList<Suggest> lvdata){
		Boolean isDuplicate=false;
		if (lvdata == null || lvdata.size() == 0)
		{
			isDuplicate =false;
		}
		else
		{
			for (Suggest suggest : lvdata) {
				if (username.equals(suggest.getLoginName()))
				{
					isDuplicate = true;
					break;
				}
			}
		}
		return isDuplicate;
	}
	
	/**
	 * Runs one login request. The pre- and post-execute steps run on the UI thread, and the
	 * request runs in the background.
	 */
	public class LoginTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(String... userparams) {
			// These parameters overwrite the activity's fields from the background thread.
			uname = userparams[0];
			pwd = userparams[1];
			// 上一次登录的应答不能留给这一次
			loginObject = null;
			try {
				// isService is read when the task runs, so it follows the radio button selected at
				// that moment.
				if (isService)
					loginObject = ApiClient.getManagerLogin(appContext, uname,
							pwd);
				else
					loginObject = ApiClient.getClientLogin(appContext, uname,
							pwd);
				
			} catch (AppException e) {
				e.printStackTrace();
			}
			// Null here means the API call threw AppException; onPostExecute reports that as a
			// generic failure.
			return loginObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			loading.setVisibility(View.GONE);
			if (result == null) {
				UIHelper.ToastMessage(Login.this, "登录失败");
			} else {
				try {
					// Both keys must be present; a missing key throws JSONException, which is only
					// printed, so the user sees no message after the progress bar hides.
					isError = result.getBoolean("is_error");
					strErrorMsg = result.getString("error_msg");
					if (isError) {
						UIHelper.ToastMessage(Login.this, strErrorMsg);
					} else {
						JSONObject data = result.getJSONObject("data");
						if (data == null) {
							UIHelper.ToastMessage(Login.this, "登录失败");
						} else {
							if (isService)
							{
								// A service login returns sub-accounts. Each entry needs
								// access_token, online_user_id and user_name, or the whole reply
								// is dropped by the catch below.
								JSONArray subUserJsonArray = data.getJSONArray("sub_users");
								ArrayList<SubAccount> listSubAccountData = new ArrayList<SubAccount>();
								for (int k = 0; k < subUserJsonArray.length(); k++) {
									JSONObject object = subUserJsonArray.getJSONObject(k);
									SubAccount account = new SubAccount();
									account.setAccess_token(object
											.getString("access_token"));
									account.setSubuid(object
											.getString("online_user_id"));
									account.setSubuname(object
											.getString("user_name"));
									listSubAccountData.add(account);
								}
								// The list is stored under STATIC_SUBACCOUNT_KEY for the next
								// screen to read.
								appContext.saveObject(listSubAccountData,
										UIHelper.STATIC_SUBACCOUNT_KEY);
								
								startActivity (new Intent(Login.this, LoginSec.class));
								// finish removes the login screen from the back stack after moving
								// on.
								Login.this.finish();
								
							}
							else
							{
								// The server's user_name overwrites the typed name stored by the
								// click handler, and the sub-user name is reset to empty.
								appContext.setProperty("user.access_token", data.getString("access_token"));
								appContext.setProperty("user.user_name", data.getString("user_name"));
								appContext.setProperty("user.subuser_name", "");		    			    		
				    			startActivity (new Intent(Login.this, LoginProc.class));
				    			Login.this.finish();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	private Boolean checkData(String uname, String pwd) {
		Boolean result = true;

		// Only the first failing field gets a toast and focus. Example: username "  " with an
		// empty password only shows the account prompt, because whitespace-only input counts as
		// empty.
		if (uname.trim().length() == 0) {
			UIHelper.ToastMessage(Login.this, "请输入账户");
			mTxtUsername.requestFocus();
			result = false;
		} else if (pwd.trim().length() == 0) {
			UIHelper.ToastMessage(Login.this, "请输入密码");
			mTxtPassword.requestFocus();
			result = false;
		}
		return result;
	}
	
	// 显示下拉账号弹窗
	public void showPopupWindow() {
		if (lvSuggestData != null) {

			LinearLayout layout = (LinearLayout) LayoutInflater.from(Login.this)
					.inflate(R.layout.widget_account_suggest_popup, null);

			// A new popup is built on every call and dropped again after an item is picked.
			popupWindow = new PopupWindow(Login.this);
			// A background is set, which older platform versions need before outside touches
			// dismiss the popup.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			// The height is a fixed 300 pixels, and the width matches the username field's current
			// width.
			popupWindow.setHeight(300);
			popupWindow.setWidth(mTxtUsername.getWidth());
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow.setContentView(layout);
			popupWindow.showAtLocation((View) findViewById(R.id.btn_show_suggest),
					Gravity.BOTTOM|Gravity.RIGHT, 10, mBtnSuggest.getBottom());
			

			mListViewSuggest = (ListView) layout
					.findViewById(R.id.lst_hist_accounts);
			// The adapter also receives the popup and the dropdown button, so item views can act
			// on them.
			lvSuggestAdapter = new ListViewSuggestAdapter(Login.this.appContext,
					lvSuggestData,
					R.layout.widget_account_suggest_item, popupWindow, mBtnSuggest);
			mListViewSuggest.setAdapter(lvSuggestAdapter);
			mListViewSuggest
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// The row's Suggest comes from the tag of the row itself when it is a
							// TextView, and otherwise from the tag of its txt_loginname child.
							Suggest suggest = null;
							if (view instanceof TextView) {
								suggest = (Suggest) view.getTag();
							} else {
								TextView tv = (TextView) view
										.findViewById(R.id.txt_loginname);
								suggest = (Suggest) tv.getTag();
							}
							if (suggest != null) {
								// Order matters here: setting the username fires its watcher,
								// which clears the password, and only then is the decrypted
								// password written.
								mTxtUsername.setText(suggest
										.getLoginName());
								try {
									mTxtPassword.setText(AESEncryptorUtils.decrypt(UIHelper.AESSALT, suggest
														.getPassword()));
								} catch (Exception e) {
									e.printStackTrace();
								}
								mTxtPassword.requestFocus();	
								// Service entries never keep a password, so the field is cleared
								// whatever decryption produced.
								if (isService)
								{
									mTxtPassword.setText("");
								}
								
								// Focus has moved to the password field, so the username clear
								// button is hidden.
								mBtnUnameClean.setVisibility(ImageButton.GONE);								
								popupWindow.dismiss();
								// The reference is cleared, so the next dropdown click builds a
								// fresh popup.
								popupWindow = null;
							}
						}
					});
		}
	}

	

	@Override
	public void onResume() {
		super.onResume();

		// Starts page timing for this screen and records a login-screen visit event.
		MobclickAgent.onPageStart(UMEventHelper.UMENG_VISIT_PAGE_LOGIN);
		MobclickAgent.onResume(this);
		MobclickAgent.onEvent(this, UMEventHelper.UMENG_EVENT_LOGIN_USER);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Ends the page timing started in onResume, keeping the start and end calls paired.
		MobclickAgent.onPageEnd(UMEventHelper.UMENG_VISIT_PAGE_LOGIN);
		MobclickAgent.onPause(this);
	}

}
