/*
 * Shows the logged-in account's profile screen: display name, agent name, balance, budget and id,
 * with actions to refresh the data, change the budget and log out. All values come from the User
 * cached in AppContext, read once in onCreate; renderUserInfo copies that object into the text
 * views and runs again after each successful background task. Refresh runs RefreshUserInfoTask,
 * which downloads the account data, overwrites and saves the User, then re-renders. The budget row
 * opens a full-screen popup whose OK button validates the input and runs UpdateBudgetTask. Both
 * tasks hide the refresh icon and show the progress bar while they run.
 */
package com.ralnovel.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppException;
import com.ralnovel.app.R;
import com.ralnovel.app.api.ApiClient;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.CommonHelper;
import com.ralnovel.app.common.UIHelper;
import com.ralnovel.app.common.UMEventHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends BaseFragment{
    private AppContext appContext;
    private TextView mBarTitle;
    private ImageView mRefresh;
    private ProgressBar mLoading;
    private TextView mRefreshTime;
    private TextView mTextUserName,mTextSubUserName,mTextBalance,mTextId,mTextBudget;
    private User mLoginUser;
    private String access_token,user_name;
    private Button mButtonLogout;
    /**
     * Filled only by RefreshUserInfoTask, under the key "error_msg"; cleared at the start of each
     * task so an empty map after a refresh means success.
     */
    private HashMap<String,String> errorMap = new HashMap<String, String>();
    private View contentView;
    /**
     * The currently open budget popup; nulled on every dismissal so UpdateBudgetTask can tell
     * whether one is still showing.
     */
    private PopupWindow popupWindow;
    /**
     * The last budget accepted by the OK button, read back by UpdateBudgetTask on success instead
     * of the value passed to execute.
     */
    private double newbudget;

    /**
     * Set from the update response in UpdateBudgetTask.onPostExecute.
     */
    private   Boolean isError;
    private  String strErrorMsg;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so appContext and mLoginUser are ready when initView
        // and renderUserInfo use them.
        appContext = (AppContext) getActivity().getApplication();
        mLoginUser = appContext.getLoginUser();
        // For a service (agent) account the sub-user name is the user's own name.
        user_name = mLoginUser.getIsService() ? mLoginUser.getSubUserName() : mLoginUser.getUserName();
        access_token = mLoginUser.getAccessToken();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contentView = inflater.inflate(R.layout.fragment_mine, container, false);
        // initView also reads the contentView field when it finds the budget row, so the field
        // must be assigned before this call.
        initView(contentView,inflater);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(UMEventHelper.UMENG_VISIT_PAGE_MINE); // 统计页面
        // Paired with the onPageEnd and onPause calls in onPause, so page visits and time spent
        // are tracked per resume.
        MobclickAgent.onResume(appContext); // 统计时长
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(UMEventHelper.UMENG_VISIT_PAGE_MINE);
        MobclickAgent.onPause(appContext);
    }

    /**
     * The inflater is kept by the budget row's listener so the popup layout can be inflated later.
     */
    private void initView(View v,final LayoutInflater inflater){
        mBarTitle = (TextView) v.findViewById(R.id.actionbar_title);
        mBarTitle.setText(getString(R.string.global_title_mine));

        mRefreshTime = (TextView) v.findViewById(R.id.refreshtime);
        mRefreshTime.setText(getString(R.string.global_refresh_tips) + appContext.getLastRefreshTime(7));

        mRefresh = (ImageView) v.findViewById(R.id.refresh);
        mLoading = (ProgressBar) v.findViewById(R.id.loading);
        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断网络是否可用
                if (!appContext.isNetworkConnected()) {
                    UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
                    return;
                }
                MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_MINE_REFRESH);
                // A new task is created on each click because an AsyncTask instance can be
                // executed only once.
                RefreshUserInfoTask mRefreshUserInfoTask=new RefreshUserInfoTask();
                mRefreshUserInfoTask.execute();
            }
        });
        mTextUserName=(TextView) v.findViewById(R.id.text_user_name);
        mTextSubUserName=(TextView) v.findViewById(R.id.text_subuser_name);
        mTextBalance=(TextView) v.findViewById(R.id.text_balance);
        mTextBudget=(TextView) v.findViewById(R.id.text_budget);
        mTextId=(TextView) v.findViewById(R.id.text_id);
        // Must run after all five text views above are found, since it writes to each of them.
        renderUserInfo();
        mButtonLogout=(Button) v.findViewById(R.id.button_logout);
        mButtonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_MINE_LOGOUT);
                // Login is started before the host activity finishes, and the stored login is
                // cleared last.
                Intent login=new Intent(getActivity().getBaseContext(), Login.class);
                startActivity(login);
                getActivity().finish();
                appContext.Logout();
            }
        });
        RelativeLayout rl_budget = (RelativeLayout) contentView.findViewById(R.id.set_budget);
        rl_budget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断网络是否可用
                if (!appContext.isNetworkConnected()) {
                    UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
                    return;
                }
                MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_MINE_BUDGET);
                showPopupWindow(v, inflater);
            }
        });
    }

    private void renderUserInfo(){
        // Service accounts show the sub-user as the main name and the owning account in brackets
        // as agent; for other accounts mTextUserName keeps its layout text.
        if (mLoginUser.getIsService()) {
            mTextSubUserName.setText(mLoginUser.getSubUserName());
            mTextUserName.setText("(代理：" + mLoginUser.getUserName() + ")");
        } else {
            mTextSubUserName.setText(mLoginUser.getUserName());
        }
        mTextBalance.setText("账户余额：" + mLoginUser.getBalance() + "元");
        // A budget of zero means no limit: "0.0" shows "<不限定>", while "150.0" shows "150.0元".
        if(Double.parseDouble(mLoginUser.getBudget().trim()) == 0){
            mTextBudget.setText("<不限定>");
        }else{
            mTextBudget.setText(mLoginUser.getBudget() + "元");
        }
        mTextId.setText(mLoginUser.getUserId());
    }
    public void showPopupWindow(View parent, LayoutInflater inflater) {
        // 一个自定义的布局，作为显示的内容
        final View layout = inflater.inflate(R.layout.popup_update_mybudget_dialog,null);
        // The focusable flag lets the budget EditText receive keyboard input; the window fills the
        // whole screen.
        popupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, true);
        // 设置背景图片，可以在通过点击返回键和PopupWindow范围外是否关闭PopupWindow。
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // This drawable replaces the BitmapDrawable set before showing, giving the full-screen
        // window a tinted backdrop behind the dialog.
        ColorDrawable cdw = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        popupWindow.setBackgroundDrawable(cdw);
        // Applies the focus, touch and background settings changed after showAtLocation.
        popupWindow.update();
        // 布局内部控件
        Button btnOk = (Button) layout.findViewById(R.id.update_id_ok);
        Button btnCancel = (Button) layout.findViewById(R.id.update_id_cancel);
        final EditText editBudget = (EditText) layout.findViewById(R.id.edit_budget);
        // The stored budget is cut to a whole number for editing, so "150.0" is shown as "150".
        int cbudget = (int) Double.parseDouble(mLoginUser.getBudget());
        editBudget.setText(String.valueOf(cbudget));
        editBudget.requestFocus();
        // Puts the caret after the prefilled number.
        editBudget.setSelection(editBudget.getText().length());
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Nulled so a later UpdateBudgetTask success does not dismiss it again.
                popupWindow = null;
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 判断网络是否可用
                if (!appContext.isNetworkConnected()) {
                    UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
                    return;
                }
                String inputbudget = editBudget.getText().toString();
                if(inputbudget.trim().equals("")){
                    UIHelper.ToastMessage(appContext, "请输入预算");
                }else{
                    newbudget = Double.parseDouble(editBudget.getText().toString());
                    // Accepts 0 (no limit) or multiples of 10 from 10 to 1,000,000: 0, 10 and
                    // 1,000,000 pass, while 5, 25 and 1,000,010 show the hint.
                    if(newbudget<0 || (newbudget > 0 && newbudget<10) || newbudget>1000000 || newbudget%10!=0){
                        UIHelper.ToastMessage(appContext, getActivity().getString(R.string.frame_mine_budget_hintu));
                    }else{
                        UpdateBudgetTask mUpdateBudgetTask = new UpdateBudgetTask();
                        // newbudget is also kept in the field, where onPostExecute reads it.
                        mUpdateBudgetTask.execute(newbudget);
                    }
                }
            }
        });
    }

    public class UpdateBudgetTask extends AsyncTask<Double, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mRefresh.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Double... params) {
            errorMap.clear();
            JSONObject updateObject = null;
            try {
                // An AppException is only logged, so the task returns null and onPostExecute shows
                // the system error toast.
                updateObject =  ApiClient.updateUserBudget(appContext, mLoginUser.getAccessToken(), params[0]);
            } catch (AppException e) {
                e.printStackTrace();
            }
            return updateObject;
        }

        @Override
        protected void onPostExecute(JSONObject results) {
            super.onPostExecute(results);
            mRefresh.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
            // A null result comes from a failed request (network or server error). The popup then
            // stays open and the failure is shown.
            if (results!= null) {
                try{
                    // The response carries is_error and error_msg; on success the message is read
                    // but not shown.
                    isError = results.getBoolean("is_error");
                    strErrorMsg = results.getString("error_msg");
                }catch(JSONException e){
                    e.printStackTrace();
                }
                if(!isError){
                    // Stored as the double's text, so 150 becomes "150.0" and renders as "150.0元";
                    // saving keeps it for later launches.
                    mLoginUser.setBudget(String.valueOf(newbudget));
                    appContext.saveLoginUser(mLoginUser);
                    renderUserInfo();
                    // 请求期间弹窗可能已被取消，或已由先前的确认关闭
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    UIHelper.ToastMessage(appContext, "预算更新成功");
                }else{
                    UIHelper.ToastMessage(appContext, strErrorMsg);
                }
            } else {
                UIHelper.ToastMessage(appContext, appContext.getString(R.string.global_error_system));
            }
        }
    }

    public class RefreshUserInfoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mRefresh.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            errorMap.clear();
            // Runs off the UI thread; the returned map always holds "is_error", plus "error_msg"
            // on failure or the account fields on success.
            HashMap<String,Object> mapUserInfo = CommonHelper.downloadUserInfo(appContext,mLoginUser.getAccessToken());
            if((Boolean) mapUserInfo.get("is_error")){
                errorMap.put("error_msg",mapUserInfo.get("error_msg").toString());
            }else{
                // The downloaded user_name fills the sub-user name, and online_user_id fills the
                // id.
                mLoginUser.setSubUserName(String.valueOf(mapUserInfo.get("user_name")));
                mLoginUser.setUserId(String.valueOf(mapUserInfo.get("online_user_id")));
                mLoginUser.setBalance(String.valueOf(mapUserInfo.get("balance")));
                mLoginUser.setBudget(String.valueOf(mapUserInfo.get("budget")));
                // mLoginUser is the same object the fragment renders, so saving it here also
                // persists the new values.
                appContext.saveLoginUser(mLoginUser);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);
            mRefresh.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
            // The refresh time is recorded and shown even when the download failed.
            appContext.saveLastRefreshTime(7);
            // appContext, not the fragment: the screen may have been closed while the task ran
            mRefreshTime.setText(appContext.getString(R.string.global_refresh_tips) + appContext.getLastRefreshTime(7));
            if(errorMap.size()==0){
                // On failure renderUserInfo is skipped, so the views keep their previous values
                // and only the error message is shown.
                renderUserInfo();
                UIHelper.ToastMessage(appContext,"我的信息已刷新");
            }else{
                UIHelper.ToastMessage(appContext, errorMap.get("error_msg"), 5000);
            }
        }
    }
}
