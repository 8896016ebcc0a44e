/*
 * Lets the user pick one sub-account from a stored list. It writes the chosen token and sub-user
 * name to properties, then starts LoginProc, which reads them in onCreate. Selection lives in the
 * adapter's static getIsSelected map, indexed by row position and kept to at most one true entry.
 * mCurSubAccount holds the chosen account, or null when none is chosen. The first row is selected
 * when the list loads.
 */
package com.ralnovel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.R;
import com.ralnovel.app.adapter.ListViewSubAccountAdapter;
import com.ralnovel.app.bean.SubAccount;
import com.ralnovel.app.common.UIHelper;
import com.ralnovel.app.common.UMEventHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class LoginSec extends BaseActivity {
	
	private Button mButtonSubLogin;
	private ListView mListViewSubAccount;
	private ArrayList<SubAccount> listSubAccountData = new ArrayList<SubAccount>();
	private ListViewSubAccountAdapter lvSubAccountAdapter;
	
	/**
	 * Null means no sub-account is chosen; checkData then blocks the login and shows a toast.
	 */
	private SubAccount mCurSubAccount = null;
	private AppContext appContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		this.setContentView(R.layout.activity_login_02);
		appContext = (AppContext)getApplication();
		initView();
	}
	
	
	private void initView() {
		mButtonSubLogin = (Button) this.findViewById(R.id.btnsublogin);
		mButtonSubLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!appContext.isNetworkConnected()){
					UIHelper.ToastMessage(LoginSec.this,"网络异常,请稍后再试...");
				}else{
					//判断是否选择账户
					if(checkData()){
						String accessToken = mCurSubAccount.getAccess_token();
						String subuname = mCurSubAccount.getSubuname();
						// Only the token and sub-user name are written here; the user.is_service
						// and user.user_name values LoginProc reads come from elsewhere.
						appContext.setProperty("user.access_token", accessToken);
						appContext.setProperty("user.subuser_name", subuname);
						
						startActivity(new Intent(LoginSec.this,LoginProc.class));
						LoginSec.this.finish();
					}
				}
			}
		});
		
		
		// If nothing is stored, the list gets no adapter and mCurSubAccount stays null, so the
		// login button only shows the choose-an-account toast.
		listSubAccountData = (ArrayList<SubAccount>)appContext.readObject(UIHelper.STATIC_SUBACCOUNT_KEY);
		if(listSubAccountData!=null){
			//获取子账户列表ListView
			mListViewSubAccount = (ListView) this.findViewById(R.id.lst_sub_account);
			lvSubAccountAdapter = new ListViewSubAccountAdapter(appContext,listSubAccountData,
	                R.layout.widget_login_subaccount_item);
				
			mListViewSubAccount.setAdapter(lvSubAccountAdapter);
			
	        //默认第一个选中
	        ListViewSubAccountAdapter.getIsSelected().put(0,true);
	        mCurSubAccount=listSubAccountData.get(0);
	        
	        mListViewSubAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
	        	@Override  
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
		            //获取控件，改变勾选框  
		            // A row is either the TextView itself or a view holding txt_title. Either way,
		            // the SubAccount is read from the TextView's tag.
		            if (view instanceof TextView){
		            	mCurSubAccount = (SubAccount)view.getTag();
		            }else{
		            	TextView tv = (TextView)view.findViewById(R.id.txt_title);
		            	mCurSubAccount = (SubAccount)tv.getTag();
		            }
		            if(mCurSubAccount!=null){
		            	// 考虑CheckBox的选项互斥，当选中当前CheckBox，互斥其它
		                for (int i = 0; i < listSubAccountData.size(); i++) {   
		                    if (ListViewSubAccountAdapter.getIsSelected().get(i)) {  
		                    	if(i!=position){
		                    		ListViewSubAccountAdapter.getIsSelected().put(i, false);  
		                    	} 
		                    }  
		                }
		                //选中则取消选择，没选中则选择
		                ListViewSubAccountAdapter.getIsSelected().put(position, !ListViewSubAccountAdapter.getIsSelected().get(position)); 
		                // 取消勾选后没有选中的子账户
		                if (!ListViewSubAccountAdapter.getIsSelected().get(position)) {
		                	// Tapping the already selected row toggles it off, so the current
		                	// choice is cleared as well.
		                	mCurSubAccount = null;
		                }
		                // Redraws the rows so the checkboxes show the new selection map.
		                lvSubAccountAdapter.notifyDataSetChanged();
		            }
	            }
	        });
		}
		
	}
	
	
	private Boolean checkData(){
		Boolean result = true;
		if(mCurSubAccount==null){
			UIHelper.ToastMessage(this, "请选择子账户");
			result= false;
		}
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onEvent(this, UMEventHelper.UMENG_EVENT_LOGIN_SERVER);
	}
	@Override
	public void onPause() {
		super.onPause();
	}
}
