package com.ralnovel.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.R;
import com.ralnovel.app.bean.Message;
import com.ralnovel.app.common.UMEventHelper;
import com.umeng.analytics.MobclickAgent;

public class MessageDetailFragment extends Fragment{
	
	private View contentView;
	private TextView mBarTitle;
	private TextView mMsgTitle,mMsgNotiDate,mMsgContent ;
	private Button mBack;
	private static Message mMessage; 
    private static MessageDetailFragment mMessageDetailFragment;	
    
	private AppContext appContext;
    
	
	private View.OnClickListener fragmentBackClickListener = new View.OnClickListener() {

		// Pops the top entry of the fragment manager's back stack.
		@Override
		public void onClick(View v) {
			// back button on the action bar
			getFragmentManager().popBackStack();
		}
	};

	/**
	 * The message is kept in a static field, so the most recent newInstance call decides what
	 * every instance displays.
	 */
	public static MessageDetailFragment newInstance(Message message) {
		mMessageDetailFragment = new MessageDetailFragment();
		mMessage = message;		
		return mMessageDetailFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = ((AppContext) getActivity().getApplication());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The view is inflated once per fragment instance and reused when the fragment's view is
		// recreated.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.fragment_messagedetail, container, false);
			initView(contentView);		

		}
		
		// A reused view may still belong to the previous container. A view can have only one
		// parent, so it is removed before being returned.
		ViewGroup parent = (ViewGroup) contentView.getParent();
		if (parent != null) {
		   parent.removeView(contentView);
		}
		return contentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(UMEventHelper.UMENG_VISIT_PAGE_MESSAGEDETAIL);
		MobclickAgent.onResume(appContext);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(UMEventHelper.UMENG_VISIT_PAGE_MESSAGEDETAIL);
		MobclickAgent.onPause(appContext);
	}

	
	 
	private void initView(View v) {
		mBarTitle = (TextView) v.findViewById(R.id.actionbar_title);
		mBarTitle.setText(getString(R.string.global_title_message));
		
		mBack = (Button) v.findViewById(R.id.button_back);
		mBack.setOnClickListener(fragmentBackClickListener);
		
		mMsgTitle = (TextView) v.findViewById(R.id.message_title);
		mMsgNotiDate = (TextView) v.findViewById(R.id.message_notidate);
		mMsgContent = (TextView) v.findViewById(R.id.msg_content);
		
		// With no message the fields keep their layout defaults.
		if (mMessage != null){
			mMsgTitle.setText(mMessage.getTitle());
			mMsgNotiDate.setText(mMessage.getNotiDate());
			mMsgContent.setText(mMessage.getContent());
		}
		

	}
}
