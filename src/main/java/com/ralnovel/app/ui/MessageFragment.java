/*
 * Shows the locally stored list of balance-warning messages and lets the user open one into a
 * detail fragment, delete one after confirming, or refresh the list. The list lives in app storage
 * under UIHelper.STATIC_MESSAGE_KEY. Every change is written back there, and the unread count is
 * then recomputed, stored as the "user.initmsgcount" property and pushed to the host activity
 * through hostMsgActivityListener. The refresh button starts RefreshMessageTask only when the
 * stored login message stamp is at least one day old. The task appends any downloaded message to
 * storage off the main thread, and on success initMessageListView rebuilds the adapter from
 * storage.
 */
package com.ralnovel.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.R;
import com.ralnovel.app.adapter.ListViewMessageAdapter;
import com.ralnovel.app.bean.Message;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.CommonHelper;
import com.ralnovel.app.common.StringUtils;
import com.ralnovel.app.common.UIHelper;
import com.ralnovel.app.common.UMEventHelper;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class MessageFragment extends BaseFragment {

	/**
	 * Set by newInstance, and overwritten in the item-click handler with the fragment found under
	 * the tag "message", which is the instance detached before the detail view is shown.
	 */
	private static MessageFragment mMessageFragment;
	private User mLoginUser;
	private AppContext appContext;
	private String access_token;
	private String user_name;
	private String user_id;
	private String user_msgstamp;
	private View contentView;

	private ListView lvMessage;
	private TextView mEmptyView;
	private ArrayList<Message> mMessageList = new ArrayList<Message>();
	private ListViewMessageAdapter lvMessageAdapter;
	/**
	 * Written only by RefreshMessageTask.doInBackground when it fails and read in onPostExecute;
	 * an empty map after the task means the refresh succeeded.
	 */
	private HashMap<String, String> errorMap = new HashMap<String, String>();
	private TextView mBarTitle;
	private TextView mRefreshTime;
	private ProgressBar mLoading;
	private ImageView mRefresh;
	/**
	 * Acceptance interval read just before each download and passed to it unchanged.
	 */
	private long warningdays;

	private hostMsgActivityListener hostListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement hostMsgActivityListener, or this cast throws
		// ClassCastException when the fragment attaches.
		hostListener = (hostMsgActivityListener) activity;
	}

	public static MessageFragment newInstance() {
		MessageFragment f = new MessageFragment();
		mMessageFragment = f;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getActivity().getApplication();
		mLoginUser = appContext.getLoginUser();
		access_token = appContext.getProperty("user.access_token");
		// For a login user flagged as a service account, the sub-user name is sent instead of the
		// user name.
		user_name = mLoginUser.getIsService() ? mLoginUser.getSubUserName()
				: mLoginUser.getUserName();
		user_id = mLoginUser.getUserId();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_message, container,
				false);
		initView(contentView);
		initMessageListView(contentView);
		return contentView;
	}

	@Override
	public void onResume() {

		super.onResume();
		MobclickAgent.onPageStart(UMEventHelper.UMENG_VISIT_PAGE_MESSAGE);
		MobclickAgent.onResume(appContext);
	}

	@Override
	public void onPause() {

		super.onPause();
		MobclickAgent.onPageEnd(UMEventHelper.UMENG_VISIT_PAGE_MESSAGE);
		MobclickAgent.onPause(appContext);
	}

	private void initView(View cv) {
		mBarTitle = (TextView) cv.findViewById(R.id.actionbar_title);
		mBarTitle.setText(getString(R.string.global_title_message));
		mRefreshTime = (TextView) cv.findViewById(R.id.refreshtime);
		// Slot 6 is the same one onPostExecute saves after a successful refresh, so this label and
		// the one set there read the same value.
		mRefreshTime.setText(getString(R.string.global_refresh_tips)
				+ appContext.getLastRefreshTime(6));
		mRefresh = (ImageView) cv.findViewById(R.id.refresh);
		mLoading = (ProgressBar) cv.findViewById(R.id.loading);
		mRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network connection the click only shows a toast; no task starts and
				// the tag is not set.
				if (!appContext.isNetworkConnected()) {
					UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
					return;
				}

				// Both the stored stamp and today are reduced to midnight in this format, so the
				// difference below counts whole calendar days.
				SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");

				try {
					Date stamp1 = myFormatter
							.parse(appContext.loginMsgStamp);
					Date stamp2 = myFormatter.parse(myFormatter
							.format(new Date()));
					// If the stamp is the day before today, the difference is 86400000 ms, and
					// 86400000 / 86400000 = 1, so the refresh runs; a stamp equal to today gives 0
					// and the "no new messages" toast.
					long diff = (stamp2.getTime() - stamp1.getTime())
							/ (1000 * 60 * 60 * 24);
					if (diff >= 1) {

						RefreshMessageTask mRefreshMessageTask = new RefreshMessageTask();
						mRefreshMessageTask.execute();
						// The tag is set after execute(), but onPostExecute also runs on the main
						// thread and so cannot read the tag before this line has run.
						mLoading.setTag(CommonHelper.OPTYPE_REFRESH_PAGE);
					} else {
						UIHelper.ToastMessage(getActivity().getBaseContext(),
								"没有新的余额预警消息");
					}

				} catch (ParseException e) {
					// A stamp that does not parse ends the click with no refresh and no message to
					// the user.
					e.printStackTrace();
				}

			}
		});
	}

	private void initMessageListView(View v) {
		lvMessage = (ListView) v.findViewById(R.id.message_listview);
		mEmptyView = (TextView) contentView.findViewById(R.id.empty);

		// 读取本地保存的消息列表
		if (mMessageList != null)
			mMessageList.clear();
		// readObject returns null when nothing is stored; the check below treats null like an
		// empty list and shows the empty text instead of the list.
		mMessageList = (ArrayList<Message>) appContext
				.readObject(UIHelper.STATIC_MESSAGE_KEY);
		// The adapter and both listeners are created only in this branch, so later calls from
		// onPostExecute replace them along with the list.
		if (mMessageList != null && mMessageList.size() != 0) {
			lvMessage.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
			mEmptyView.setText("");
			lvMessageAdapter = new ListViewMessageAdapter(appContext,
					mMessageList, R.layout.message_listitem);

			lvMessage.setAdapter(lvMessageAdapter);
			lvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					Message message;
					// The row is either a bare TextView that carries the Message as its tag, or a
					// layout whose title TextView carries it.
					if (view instanceof TextView)
						message = (Message) view.getTag();
					else {
						TextView tv = (TextView) view
								.findViewById(R.id.message_listitem_title);
						message = (Message) tv.getTag();
					}
					if (message != null) {
						// Sets status 1 on the tapped message when an entry in the list has the
						// same id; the adapter is then told to redraw.
						Iterator<Message> sListIterator = mMessageList
								.iterator();
						while (sListIterator.hasNext()) {

							Message msg = sListIterator.next();
							// 找到相同的消息
							if (msg.getId() == message.getId()) {
								message.setStatus(1);
							}
						}
						lvMessageAdapter.notifyDataSetChanged();

						// 保存
						appContext.saveObject(mMessageList,
								UIHelper.STATIC_MESSAGE_KEY);

						// 设置最新消息条数
						int unreadcount = CommonHelper
								.getMessageUnreadCount(mMessageList);
						// The unread count is both stored as a property and sent to the host, so
						// the stored value and the badge agree.
						appContext.setProperty("user.initmsgcount",
								String.valueOf(unreadcount));
						hostListener.setNewMessageCount(unreadcount);
						// 打开阅读消息
						FragmentTransaction mFragmentTransaction = getFragmentManager()
								.beginTransaction();
						mFragmentTransaction
								.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

						// Detaching the list fragment and putting the transaction on the back
						// stack lets Back undo the add and show the list again.
						mMessageFragment = (MessageFragment) getFragmentManager()
								.findFragmentByTag("message");
						mFragmentTransaction.detach(mMessageFragment);
						mFragmentTransaction.addToBackStack("message");

						MessageDetailFragment mMessageDetailFragment = MessageDetailFragment
								.newInstance(message);
						// The detail fragment goes into the tab host's content area, the container
						// that tabbed screens share.
						mFragmentTransaction.add(android.R.id.tabcontent,
								mMessageDetailFragment);
						mFragmentTransaction.commit();
					}
				}
			});
			lvMessage
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								final View view, int position, long id) {

							// The dialog cannot be dismissed by Back or by touching outside it, so
							// only the two buttons close it.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setMessage(R.string.global_popwin_remove)
									.setCancelable(false)
									.setPositiveButton(
											getString(R.string.global_popwin_logout_yes),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {

													Message message;
													if (view instanceof TextView)
														message = (Message) view
																.getTag();
													else {
														TextView tv = (TextView) view
																.findViewById(R.id.message_listitem_title);
														message = (Message) tv
																.getTag();
													}

													if (message != null) {

														Iterator<Message> sListIterator = mMessageList
																.iterator();
														while (sListIterator
																.hasNext()) {
															Message msg = sListIterator
																	.next();
															// 找到相同的消息
															if (msg.getId() == message
																	.getId()) {

																// Removing through the iterator avoids
																// ConcurrentModificationException, and every entry
																// with the matching id is removed, not only the
																// first.
																sListIterator
																		.remove();
															}
														}
														lvMessageAdapter.notifyDataSetChanged();
														// Switches between the list and the empty text, as
														// initMessageListView does, because removing the
														// last entry leaves nothing to show.
														if (mMessageList != null
																&& mMessageList
																		.size() != 0) {
															lvMessage
																	.setVisibility(View.VISIBLE);
															mEmptyView
																	.setVisibility(View.GONE);
															mEmptyView
																	.setText("");
														} else {
															lvMessage
																	.setVisibility(View.GONE);
															mEmptyView
																	.setVisibility(View.VISIBLE);
															mEmptyView
																	.setText("您还没有任何消息哦~");
														}

														MobclickAgent
																.onEvent(
																		appContext,
																		UMEventHelper.UMENG_EVENT_MSG_DEL);

														appContext
																.saveObject(
																		mMessageList,
																		UIHelper.STATIC_MESSAGE_KEY);
														// Same count, property and host update as in the
														// click handler, so the badge drops when an unread
														// message is deleted.
														int unreadcount = CommonHelper
																.getMessageUnreadCount(mMessageList);
														appContext
																.setProperty(
																		"user.initmsgcount",
																		String.valueOf(unreadcount));
														hostListener
																.setNewMessageCount(unreadcount);
														UIHelper.ToastMessage(
																appContext,
																"消息已删除");
													}
												}
											})
									.setNegativeButton(
											getString(R.string.global_popwin_logout_no),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// The negative button closes the dialog and changes
													// nothing.
													dialog.cancel();
												}
											});
							AlertDialog alert = builder.create();
							alert.show();
							// 长按已处理，不再当作点击打开消息
							return true;
						}
					});
		} else {
			lvMessage.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
			mEmptyView.setText("您还没有任何消息哦~");
		}
	}

	/**
	 * Implemented by the hosting activity; receives the unread count after each open or delete.
	 */
	public interface hostMsgActivityListener {
		public void setNewMessageCount(int msgcount);
	}

	/**
	 * Refreshes the stored list on a worker thread and updates the screen afterwards; the click
	 * handler creates a new instance for each refresh, since one AsyncTask can run only once.
	 */
	public class RefreshMessageTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the refresh button while the task runs; onPostExecute shows it again whatever
			// the result.
			mRefresh.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... param) {

			// Cleared first, so an error from an earlier run does not mark this one as failed.
			errorMap.clear();
			try {

				// Runs off the main thread on a list of its own, so the list that the adapter
				// shows is not swapped under it. The adapter is rebuilt from storage only in
				// onPostExecute.
				ArrayList<Message> messageList = (ArrayList<Message>) appContext
						.readObject(UIHelper.STATIC_MESSAGE_KEY);

				if (messageList == null) {
					messageList = new ArrayList<Message>();
				}
				warningdays = appContext.getAcceptMessageInterval();
				Message message = CommonHelper.downloadAccountMessages(
						appContext, user_id, user_name, access_token,
						warningdays);
				// A null download means there is nothing new; the stored list is still saved back
				// unchanged.
				if (message != null) {
					messageList.add(message);
				}

				appContext.saveObject(messageList, UIHelper.STATIC_MESSAGE_KEY);
			} catch (Exception e) {
				// onPostExecute reports the failure instead of success.
				errorMap.put(CommonHelper.IGNORE_ERROR_MESSAGE, "消息更新失败");
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			super.onPostExecute(results);

			mRefresh.setVisibility(View.VISIBLE);
			mLoading.setVisibility(View.GONE);

			// The UI is updated only when the click handler has tagged the progress bar with the
			// refresh-page op type.
			if (StringUtils.toInt(mLoading.getTag()) == CommonHelper.OPTYPE_REFRESH_PAGE) {

				if (errorMap.size() == 0) {
					// Reloads from storage the list that doInBackground saved, so the new message
					// appears with a new adapter.
					initMessageListView(contentView);
					// 已刷新
					appContext.saveLastRefreshTime(6);
					mRefreshTime.setText(getString(R.string.global_refresh_tips)
							+ appContext.getLastRefreshTime(6));
					UIHelper.ToastMessage(getActivity().getBaseContext(),
							"消息已更新");
				} else {
					// The third argument of 5000 is passed as the toast's display time.
					UIHelper.ToastMessage(appContext,
							getString(R.string.global_error_system), 5000);

				}
			}
		}
	}

}
