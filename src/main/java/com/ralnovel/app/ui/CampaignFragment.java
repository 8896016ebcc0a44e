/*
 * Shows the user's campaign list. It is first filled from the local cache, then loaded page by
 * page from the server by sort order, status filter and name search, and the user can pause or
 * enable checked campaigns in one batch. Every reload goes through GetCampaignTask, which reads
 * the shared query fields page_index, orderby_field, orderby_type, status and campaign_name. The
 * click handlers set those fields, and put an ACTION_LISTVIEW tag on the list view, before they
 * start the task. When the task returns, that tag decides whether the page replaces the rows and
 * is cached, or is appended. Edit mode shows checkboxes and gathers the checked ids into checkIds;
 * UpdateListCampaignStatusTask sends them and then reloads page one.
 */
package com.ralnovel.app.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovel.app.AppConfig;
import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppException;
import com.ralnovel.app.R;
import com.ralnovel.app.adapter.ListViewCampaignAdapter;
import com.ralnovel.app.adapter.ListViewCampaignFilterAdapter;
import com.ralnovel.app.adapter.ListViewCampaignSortAdapter;
import com.ralnovel.app.api.ApiClient;
import com.ralnovel.app.bean.Campaign;
import com.ralnovel.app.bean.CampaignFilter;
import com.ralnovel.app.bean.CampaignSort;
import com.ralnovel.app.bean.User;
import com.ralnovel.app.common.CommonHelper;
import com.ralnovel.app.common.StringUtils;
import com.ralnovel.app.common.UIHelper;
import com.ralnovel.app.common.UMEventHelper;
import com.ralnovel.app.widget.DropDownListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignFragment extends BaseFragment {
	public final static int OPTYPE_LIST_ORDER = 0x01;
	public final static int OPTYPE_LIST_FILTER = 0x02;
	public final static int OPTYPE_LIST_SEARCH = 0x03;
	
	/**
	 * Values stored in the list view's tag to record which action started a load;
	 * GetCampaignTask.onPostExecute replaces the rows for INIT and REFRESH and appends them for
	 * any other tag.
	 */
	private final static int ACTION_LISTVIEW_INIT = 1;
	private final static int ACTION_LISTVIEW_DROPDOWN = 2;
	private final static int ACTION_LISTVIEW_LOADMORE = 3; 
	private final static int ACTION_LISTVIEW_REFRESH = 4;
	/**
	 * Kept in current_batch_opt so that the reply to a batch request picks the enable or the pause
	 * wording for its message.
	 */
	private final static int BATCH_OPTYPE_START = 0x01;
	private final static int BATCH_OPTYPE_PAUSE = 0x02;
	
	/**
	 * Set by newInstance, and set again from the fragment manager when an item is opened, so at
	 * that point it is the instance registered under the "campaign" tag.
	 */
	private static CampaignFragment mCampaignFragment;
	private CampaignDetailFragment mCampaignDetailFragment;
	private FragmentTransaction mFragmentTransaction;
	
	/**
	 * Map from the last report download or from the cache: the key "campaigns" plus the six record
	 * counts. A full reload saves it back under STATIC_CAMPAIGN_KEY.
	 */
	private HashMap<String, Object> campaignMap = new HashMap<String, Object>();
	/**
	 * Backing list of the adapter. A load-more appends to it and notifies the adapter, so
	 * positions here match the positions used in the adapter's static selection and visibility
	 * maps.
	 */
	private ArrayList<Campaign> mCampaignList = new ArrayList<Campaign>(); 
	/**
	 * Holds the page just downloaded until onPostExecute copies it into mCampaignList.
	 */
	private ArrayList<Campaign> mCampaignListSwap = new ArrayList<Campaign>(); 
	private ArrayList<CampaignFilter> mCampaignFilterList = new ArrayList<CampaignFilter>();
	private ArrayList<CampaignSort> mCampaignSortList = new ArrayList<CampaignSort>();
	/**
	 * Cleared at the start of each task, so an error from an earlier load is not reported again.
	 */
	private HashMap<String, String> errorMap = new HashMap<String, String>();
	private View contentView;
	private DropDownListView lvCampaign;
	private ListViewCampaignFilterAdapter lvCampaignFilterAdapter;
	private ListViewCampaignSortAdapter lvCampaignSortAdapter;
	private ListViewCampaignAdapter lvCampaignAdapter;
	private TextView mBarTitle;
	private EditText mEditSearch;
	private TextView mRefreshTime;
	private ImageView mRefresh;
	private ProgressBar mLoading;
	private ImageView mImageFilter;
	private ImageView mImageSort;
	private Button mButtonEditList;
	private Button mButtonBatchPause;
	private Button mButtonBatchStart;
	private TextView mTextSelectedItems;
	private RelativeLayout mPanelLayout;
	private PopupWindow popupWindow;
	
	private boolean isEdit = false;
	/**
	 * One-based page number. Every action that starts a new query resets it to 1, and each
	 * load-more raises it by one.
	 */
	private int page_index = 1;
	/**
	 * Query parameters handed to the report download; the refresh button resets each of them to an
	 * empty string.
	 */
	private String orderby_field = "";
	private String orderby_type = "";
	private String status = "";
	private String campaign_name = "";
	
	private String user_name;
	private User mLoginUser;
    private String access_token;
    /**
     * Counts from the last report. The total_* counts feed the filter popup, and current_record is
     * compared with the adapter count to decide whether more pages remain.
     */
    private int total_record = 0;
    private int total_record_enable = 0;
    private int total_record_pause = 0;
    private int current_record = 0;
    private int current_record_enable = 0;
    private int current_record_pause = 0;
    /**
     * Number of checked campaigns; checkIds holds their ids joined by commas. Both are set by
     * setSelectedCampaignItems and read by the batch task.
     */
    private int checkNum;
    private String checkIds;
    private AppContext appContext;
    
    /**
     * Parsed from the batch status reply; succ_count and failed_count choose the message that is
     * shown.
     */
    private String strErrorMsg;
    private int succ_count = 0;
    private int failed_count = 0;
    private Boolean isError;
    private String updateMsg = "";
    private int current_batch_opt;
	
	/**
	 * Keeps the new instance in the static field as well as returning it.
	 */
	public static CampaignFragment newInstance(){
		mCampaignFragment = new CampaignFragment();
		return mCampaignFragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getActivity().getApplication();
		mLoginUser = appContext.getLoginUser();
		// Assumes a logged-in user here. A service account queries as its sub-user name, and any
		// other account as its user name.
		user_name = (mLoginUser.getIsService().booleanValue() ? mLoginUser.getSubUserName() : mLoginUser.getUserName());
        access_token = mLoginUser.getAccessToken();
    }

    @Override
   	public View onCreateView(LayoutInflater inflater, ViewGroup container,
   			Bundle savedInstanceState) {
   		// The view is inflated and wired only once and then kept, so the rows and query fields
   		// survive the fragment being detached and attached again when a campaign is opened.
   		if (contentView == null) {
   			contentView = inflater.inflate(R.layout.fragment_campaign, container,false);
   			initView(contentView, inflater);
    		initCampaignListView(contentView);
		}	
        // A view can have only one parent. The kept view is therefore taken out of the container
        // it was last in before being returned; adding it again while it still has a parent would
        // throw.
        ViewGroup parent = (ViewGroup) contentView.getParent();   
        if (parent != null) {   
            parent.removeView(contentView);   
        }  
   		return contentView;
   	}
	
    @Override  
    public void onResume() {  
        super.onResume();     
        MobclickAgent.onPageStart(UMEventHelper.UMENG_VISIT_PAGE_CAMPAIGN);
        MobclickAgent.onResume(appContext);
    }  
  
    @Override
    public void onPause() {  
        super.onPause();  
        MobclickAgent.onPageEnd(UMEventHelper.UMENG_VISIT_PAGE_CAMPAIGN);
        MobclickAgent.onPause(appContext);
    } 
    
	private void initView(View v, final LayoutInflater inflater) {
		mBarTitle = (TextView) v.findViewById(R.id.actionbar_title);
		mBarTitle.setText(getString(R.string.frame_campaign_title));
		
		mRefreshTime = (TextView) v.findViewById(R.id.refreshtime);
		// Shows the time written by saveLastRefreshTime(2) after the last successful full reload.
		mRefreshTime.setText(getString(R.string.global_refresh_tips) + appContext.getLastRefreshTime(2));
		
		mRefresh = (ImageView) v.findViewById(R.id.refresh);
		mLoading = (ProgressBar) v.findViewById(R.id.loading);

		mRefresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {	
				// Clears the search text, title, sort choice and every query field, then reloads
				// page one under the REFRESH tag so the result replaces the rows.
				if(!appContext.isNetworkConnected()) {
					UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
				} else {
					MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_CAMP_REFRESH);
					lvCampaign.setTag(ACTION_LISTVIEW_REFRESH);
					mEditSearch.setText("");
					mBarTitle.setText(getString(R.string.frame_campaign_title));
					initCampaignSortList();
					page_index = 1;
					orderby_field = "";
					orderby_type = "";
					status = "";
					campaign_name = "";
					new GetCampaignTask().execute();
				}
			}
		});
		
		mImageSort = (ImageView) v.findViewById(R.id.image_sort);
		mImageSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The tag is set before the popup opens, so a pick from the popup reloads with the
				// rows replaced.
				lvCampaign.setTag(ACTION_LISTVIEW_REFRESH);
				showPopupWindowSort(mImageSort, inflater, mCampaignSortList);
			}

		});
		
		mImageFilter = (ImageView) v.findViewById(R.id.image_filter);
		mImageFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				lvCampaign.setTag(ACTION_LISTVIEW_REFRESH);
				showPopupWindowFilter(mImageFilter, inflater, mCampaignFilterList);
			}

		});

		mEditSearch = (EditText) v.findViewById(R.id.text_search);
		mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Only the keyboard's search action reloads. Returning false leaves the editor's
				// default handling in place.
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					lvCampaign.setTag(ACTION_LISTVIEW_REFRESH);
					if(!appContext.isNetworkConnected()) {
						UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
					} else {
						MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_CAMP_NAME);
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
					    imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
					    // The trimmed text becomes the name filter, while the current sort and
					    // status stay as they are.
					    campaign_name = mEditSearch.getText().toString().trim();
					    page_index = 1;
						new GetCampaignTask().execute();
					}
					break;
				}
				return false;
			}
		});
		
		mButtonEditList = (Button) v.findViewById(R.id.button_batchedit);	
		mPanelLayout = (RelativeLayout) v.findViewById(R.id.editpanel);
		mButtonBatchPause = (Button) mPanelLayout.findViewById(R.id.batchpause);
		mButtonBatchStart = (Button) mPanelLayout.findViewById(R.id.batchstart);
		mTextSelectedItems = (TextView) mPanelLayout.findViewById(R.id.text_selitems);
		
		// setEditMode takes the current state and switches to the other one, so afterwards isEdit
		// already holds the new state. setCheckBoxVisibility then shows checkboxes on entering
		// edit mode and hides them on leaving it.
		mButtonEditList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setEditMode(isEdit);
				setCheckBoxVisibility(isEdit);
				lvCampaignAdapter.notifyDataSetChanged();
			}
		});
		
		// Needs at least one checked campaign; "pause" is sent as the new status for every id in
		// checkIds.
		mButtonBatchPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!appContext.isNetworkConnected()) {
					UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
				} else {
					if(checkNum == 0) {
						UIHelper.ToastMessage(appContext,"请先勾选计划");
					} else {
						MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_CAMP_BATCHSTAT);
						current_batch_opt = BATCH_OPTYPE_PAUSE;
						new UpdateListCampaignStatusTask().execute("pause");
					}
				}
			}
		});
		
		// Same as pause, but sends "enable" and records START so the reply picks the enable
		// wording.
		mButtonBatchStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!appContext.isNetworkConnected()) {
					UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
				} else {
					if(checkNum == 0) {
						UIHelper.ToastMessage(appContext,"请先勾选计划");
					} else {
						MobclickAgent.onEvent(appContext, UMEventHelper.UMENG_EVENT_CAMP_BATCHSTAT);
						current_batch_opt = BATCH_OPTYPE_START;
						new UpdateListCampaignStatusTask().execute("enable");
					}
				}
			}
		});
	}

	/**
	 * Writes one visibility for each position from 0 to size-1 into the adapter's static map. Rows
	 * added by a load-more get their entry when onPostExecute calls this again.
	 */
	private void setCheckBoxVisibility(boolean isEdit) {
		if(!isEdit) {	
			for (int i = 0; i < mCampaignList.size(); i++) {
				ListViewCampaignAdapter.getIsVisibility().put(i, View.GONE);
			}
		} else {
			for (int i = 0; i < mCampaignList.size(); i++) {
				ListViewCampaignAdapter.getIsVisibility().put(i, View.VISIBLE);
			}
		}
	}
	
	/**
	 * The argument is the state being left. false enters edit mode: cancel label, panel shown, and
	 * sort, filter and refresh hidden. true leaves edit mode and restores them.
	 */
	private void setEditMode(boolean isEdit) {
		if(!isEdit) {
			mButtonEditList.setText(getActivity().getString(R.string.frame_campaign_editcancel));
			if (mPanelLayout.getVisibility() == View.GONE) {
				mPanelLayout.setVisibility(View.VISIBLE);
			}
			mImageSort.setVisibility(View.INVISIBLE);
			mImageFilter.setVisibility(View.INVISIBLE);
			mRefresh.setVisibility(View.INVISIBLE);
			this.isEdit = true;
		} else {
			mButtonEditList.setText(getActivity().getString(R.string.frame_campaign_batchedit));
			if (mPanelLayout.getVisibility() == View.VISIBLE) {
				mPanelLayout.setVisibility(View.GONE);
			}
			mImageSort.setVisibility(View.VISIBLE);
			mImageFilter.setVisibility(View.VISIBLE);
			mRefresh.setVisibility(View.VISIBLE);
			this.isEdit = false;
		}
	}
	
	private void initCampaignListView(View v) {	
		lvCampaign = (DropDownListView) v.findViewById(R.id.campaign_listview);
		lvCampaign.setTag(ACTION_LISTVIEW_INIT);
		
		// The filter entries must exist before the cached counts are written into them by index
		// below.
		initCampaignFilterList();
		initCampaignSortList();
		
		mCampaignList.clear();
		
		// Cached data is shown straight away, before any request is made.
		campaignMap = (HashMap<String, Object>)appContext.readObject(UIHelper.STATIC_CAMPAIGN_KEY);
		// With nothing cached the list starts empty, and the refresh, load-more and item
		// listeners below are set all the same.
		if(campaignMap == null) {
			campaignMap = new HashMap<String, Object>();
		}
		if(campaignMap.get("campaigns") != null) {
			mCampaignList = (ArrayList<Campaign>)campaignMap.get("campaigns");
			// Counts are restored only when the cached list is non-empty; otherwise they keep
			// their current values.
			if(mCampaignList.size() != 0) {
				total_record = (Integer)campaignMap.get("total_record");
				total_record_enable = (Integer)campaignMap.get("total_record_enable");
				total_record_pause = (Integer)campaignMap.get("total_record_pause");
				current_record = (Integer)campaignMap.get("current_record");
				current_record_enable = (Integer)campaignMap.get("current_record_enable");
				current_record_pause = (Integer)campaignMap.get("current_record_pause");
				
				// Indexes 0, 1 and 2 are the all, enabled and paused entries, in the order
				// initCampaignFilterList adds them.
				mCampaignFilterList.get(0).setCamcount(total_record);
				mCampaignFilterList.get(1).setCamcount(total_record_enable);
				mCampaignFilterList.get(2).setCamcount(total_record_pause);
			}
		}

		lvCampaignAdapter = new ListViewCampaignAdapter(appContext, mCampaignList, R.layout.campaign_listitem, this, total_record);
		lvCampaign.setAdapter(lvCampaignAdapter);
		
		// More pages remain while fewer rows are loaded than the server reports. For example,
		// current_record 45 with 20 rows loaded sets hasMore; a count of 0 never does.
		if (lvCampaignAdapter.getCount() < current_record && current_record != 0) {
			lvCampaign.setHasMore(true);
		} else {
			lvCampaign.setHasMore(false);
		}
		// Called after every change of hasMore, both here and in GetCampaignTask.onPostExecute.
		lvCampaign.onBottomComplete();
			
		// 注册下拉刷新事件
		lvCampaign.setOnDropDownListener(new DropDownListView.OnDropDownListener() {	
			@Override
			public void onDropDown() {
				// Only records the pull-down gesture in the tag.
				lvCampaign.setTag(ACTION_LISTVIEW_DROPDOWN);
			}
		});

		lvCampaign.setOnBottomListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				lvCampaign.setTag(ACTION_LISTVIEW_LOADMORE);
				// Because the tag is LOADMORE, onPostExecute appends this page after the rows
				// already shown.
				page_index += 1;
				new GetCampaignTask().execute();
			}
		});

		lvCampaign.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A row id of -1 means there is no campaign item behind the row, so the click is
				// ignored.
				if (id == -1) {
					return;
				} else {
					Campaign campaign;
					// The campaign is kept as the tag of the row's title view, or of the row
					// itself when the row is a bare TextView.
					if (view instanceof TextView) {
						campaign = (Campaign)view.getTag();
					} else {
						TextView tv = (TextView) view.findViewById(R.id.campaign_listitem_title);              
						campaign = (Campaign)tv.getTag();
					}
					if (campaign != null){
						if(isEdit){
							//选中状态取反
							ListViewCampaignAdapter.getIsSelected().put(position,!ListViewCampaignAdapter.getIsSelected().get(position));
							// Rebuilt from scratch over every position, so it stays in list order.
							// setSelectedCampaignItems then sets checkNum to its size, which
							// replaces the count taken in this loop.
							ListViewCampaignAdapter.listSelectedItems.clear();
							for (int i = 0; i < mCampaignList.size(); i++) {					
								if (ListViewCampaignAdapter.getIsSelected().get(i)) {
									checkNum++;
									ListViewCampaignAdapter.listSelectedItems.add(mCampaignList.get(i));
								}
							}
							setSelectedCampaignItems(ListViewCampaignAdapter.listSelectedItems);
							lvCampaignAdapter.notifyDataSetChanged();
						} else {
							// Outside edit mode the list fragment is detached, not removed, and
							// the transaction goes on the back stack under "campaign", so Back
							// attaches it again with its kept view and data.
							mFragmentTransaction = getFragmentManager().beginTransaction();
							mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
							mCampaignFragment = (CampaignFragment) getFragmentManager().findFragmentByTag("campaign");
							mFragmentTransaction.detach(mCampaignFragment);
							mFragmentTransaction.addToBackStack("campaign");
							mCampaignDetailFragment = CampaignDetailFragment.newInstance(campaign,mCampaignFilterList);
							mFragmentTransaction.add(android.R.id.tabcontent, mCampaignDetailFragment,"campaigndetail");
							mFragmentTransaction.commit();
						}
					}
				}
			}
		});	
	}
	
	/**
	 * Joins the ids with a trailing comma, then drops the last character. For example, ids 11 and
	 * 12 give "11,12," and then "11,12". An empty list leaves checkIds empty and checkNum at 0.
	 */
	public void setSelectedCampaignItems(List<Campaign> lists) {	
		if (lists == null) {
			checkNum = 0;
		} else {
			checkNum = lists.size();
			checkIds = "";
			for (Campaign camp : lists) {
				checkIds = checkIds + camp.getCampaign_id();
				checkIds = checkIds + ",";
			}
		}
		
		if(checkIds.length() != 0) {
			checkIds = checkIds.substring(0, checkIds.length() - 1);
		} 
		
		// The string resource is a format that takes the count of checked campaigns.
		String checkTips = getString(R.string.frame_campaign_selecteditems);
		mTextSelectedItems.setText(String.format(checkTips, checkNum));
	}
	
	
	/**
	 * Each call builds a new adapter and popup over the shared filter list, whose counts come from
	 * the last report.
	 */
	public void showPopupWindowFilter(View parent, LayoutInflater inflater, ArrayList<CampaignFilter> camFilters) {
		View layout = inflater.inflate(R.layout.widget_campaign_suggest_popup, null);
		ListView listView = (ListView) layout.findViewById(R.id.lst_hist_campaigns);

		lvCampaignFilterAdapter = new ListViewCampaignFilterAdapter(appContext, camFilters, R.layout.campaign_filter_listitem); // 装配适配器
		listView.setAdapter(lvCampaignFilterAdapter);
		
		popupWindow = new PopupWindow(appContext);
		// The popup is half the screen width and a fixed 250 pixels high.
		int popWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth()/2;
		int popHeight = 250;
		initPopupWindow(popupWindow, parent, layout, popWidth, popHeight);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if (!appContext.isNetworkConnected()) {
					UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
				} else {
					CampaignFilter camfilter;
					if (view instanceof TextView) {
						camfilter = (CampaignFilter)view.getTag();
					} else {
						TextView tv = (TextView) view.findViewById(R.id.camfilter_listitem_status);              
						camfilter = (CampaignFilter)tv.getTag();
					}
					if (camfilter != null) {
						mBarTitle.setText(camfilter.getCamstatus());
						page_index = 1;
						
						String umengFilterEvent;
						// Filter id 2 selects enabled campaigns and id 3 paused ones; id 1, or any
						// other id, clears the status filter.
						if(Integer.parseInt(camfilter.getId()) == 2) {
							status = "enable";
							umengFilterEvent = UMEventHelper.UMENG_EVENT_CAMP_VALID;
						} else if(Integer.parseInt(camfilter.getId()) == 3) {
							status = "pause";
							umengFilterEvent = UMEventHelper.UMENG_EVENT_CAMP_PAUSE;
						} else {
							status = "";
							umengFilterEvent = UMEventHelper.UMENG_EVENT_CAMP_ALL;
						}
						MobclickAgent.onEvent(appContext, umengFilterEvent);
						new GetCampaignTask().execute();
						
						// The popup is dismissed after the task starts, and the field is cleared
						// so the next popup creates its own.
						popupWindow.dismiss();
						popupWindow = null;
					}
				}
			}
		});
	}

	public void showPopupWindowSort(View parent, LayoutInflater inflater, final ArrayList<CampaignSort> camSorts) {
		View layout = inflater.inflate(R.layout.widget_campaign_suggest_popup, null);
		ListView listView = (ListView) layout.findViewById(R.id.lst_hist_campaigns);

		lvCampaignSortAdapter = new ListViewCampaignSortAdapter(appContext, camSorts, R.layout.campaign_sort_listitem);// 装配适配器
		listView.setAdapter(lvCampaignSortAdapter);

		popupWindow = new PopupWindow(appContext);
		int popWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2;
		int popHeight = 350;
		initPopupWindow(popupWindow, parent, layout, popWidth, popHeight);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if (!appContext.isNetworkConnected()) {
					UIHelper.ToastMessage(appContext, "网络异常,请稍后再试...");
				} else {
					CampaignSort camsort;
					if (view instanceof TextView) {
						camsort = (CampaignSort) view.getTag();
					} else {
						TextView tv = (TextView) view.findViewById(R.id.camsort_listitem_sorttitle);
						camsort = (CampaignSort) tv.getTag();
					}
					if (camsort != null) {
						page_index = 1;
						String umengSortEvent;
						// Ids 2 to 4 order by click, cost and impression; the default entry sends
						// an empty field. The same id goes to both helpers, so the checked entry
						// and the entry whose direction flips always agree.
						if (Integer.parseInt(camsort.getId()) == 2) {
							orderby_field = "click";
							setCampaignSortCheckStatus(camSorts, 2);
							orderby_type = setCampaignSortOrderStatus(camSorts, 2);
							umengSortEvent = UMEventHelper.UMENG_EVENT_CAMP_CLICK;
						} else if (Integer.parseInt(camsort.getId()) == 3) {
							orderby_field = "cost";
							setCampaignSortCheckStatus(camSorts, 3);
							orderby_type = setCampaignSortOrderStatus(camSorts, 3);
							umengSortEvent = UMEventHelper.UMENG_EVENT_CAMP_COST;
						} else if (Integer.parseInt(camsort.getId()) == 4) {
							orderby_field = "impression";
							setCampaignSortCheckStatus(camSorts, 4);
							orderby_type = setCampaignSortOrderStatus(camSorts, 4);
							umengSortEvent = UMEventHelper.UMENG_EVENT_CAMP_IMP;
						} else {
							orderby_field = "";
							setCampaignSortCheckStatus(camSorts, 1);
							orderby_type = setCampaignSortOrderStatus(camSorts, 1);
							umengSortEvent = UMEventHelper.UMENG_EVENT_CAMP_DEFAULT;
						}
						MobclickAgent.onEvent(appContext, umengSortEvent);
						new GetCampaignTask().execute();
						popupWindow.dismiss();
						popupWindow = null;
					}
				}
			}
		});
	}
	
	/**
	 * Rebuilds the three filter entries with the current totals. Their fixed order (all, enabled,
	 * paused) is what the 0 to 2 indexes and the 1 to 3 ids used elsewhere depend on.
	 */
	private void initCampaignFilterList() {
		mCampaignFilterList.clear();
		
		CampaignFilter camfilter_01 = new CampaignFilter();
		camfilter_01.setId("1");
		camfilter_01.setCamstatus("所有计划");
		camfilter_01.setCamcount(total_record);
		
		CampaignFilter camfilter_02 = new CampaignFilter();
		camfilter_02.setId("2");
		camfilter_02.setCamstatus("有效计划");
		camfilter_02.setCamcount(total_record_enable);
		
		CampaignFilter camfilter_03 = new CampaignFilter();
		camfilter_03.setId("3");
		camfilter_03.setCamstatus("暂停计划");
		camfilter_03.setCamcount(total_record_pause);
		
	    mCampaignFilterList.add(camfilter_01); 
	    mCampaignFilterList.add(camfilter_02);
	    mCampaignFilterList.add(camfilter_03);
	}
	
	/**
	 * Makes the default sort the checked entry again. The default starts at "desc" and the others
	 * at "asc", and setCampaignSortOrderStatus flips them on each pick.
	 */
	private void initCampaignSortList() {
		mCampaignSortList.clear();
		
		CampaignSort camsort_01 = new CampaignSort();
		camsort_01.setId("1");
		camsort_01.setCamchecked(true);
		camsort_01.setCamsort("默认排序");
		camsort_01.setCamdirect("desc");
		
		CampaignSort camsort_02 = new CampaignSort();
		camsort_02.setId("2");
		camsort_02.setCamchecked(false);
		camsort_02.setCamsort("按点击排序");
		camsort_02.setCamdirect("asc");
		
		CampaignSort camsort_03 = new CampaignSort();
		camsort_03.setId("3");
		camsort_03.setCamchecked(false);
		camsort_03.setCamsort("按消费排序");
		camsort_03.setCamdirect("asc");
		
		CampaignSort camsort_04 = new CampaignSort();
		camsort_04.setId("4");
		camsort_04.setCamchecked(false);
		camsort_04.setCamsort("按展现排序");
		camsort_04.setCamdirect("asc");

	    mCampaignSortList.add(camsort_01); 
	    mCampaignSortList.add(camsort_02);
	    mCampaignSortList.add(camsort_03);
	    mCampaignSortList.add(camsort_04);
	}
	
	/**
	 * The single entry whose id equals chkid ends up checked and every other entry is unchecked;
	 * if no id matches, none is checked.
	 */
	private void setCampaignSortCheckStatus(ArrayList<CampaignSort> camSorts,int chkid) {
		for (CampaignSort insort : camSorts) {
			if (Integer.valueOf(insort.getId()) == chkid) {
				insort.setCamchecked(true);
			} else {
				insort.setCamchecked(false);
			}
		}
	}
	
	/**
	 * Flips the chosen entry's direction, returns the new direction and resets every other entry
	 * to asc. For example, the first click pick turns asc into desc and returns desc, and a second
	 * pick returns asc. Picking cost in between resets click to asc. Returns an empty string if no
	 * id matches.
	 */
	private String setCampaignSortOrderStatus(ArrayList<CampaignSort> camSorts, int chkid) {
		String orderStatus = "";
		for (CampaignSort insort : camSorts) {
			if (Integer.valueOf(insort.getId()) == chkid) {
				if (insort.getCamdirect().toLowerCase().equals("asc")) {
					insort.setCamdirect("desc");
					orderStatus = "desc";
				} else {
					insort.setCamdirect("asc");
					orderStatus = "asc";
				}
			} else {
				insort.setCamdirect("asc");
			}
		}
		return orderStatus;
	} 
	
	/**
	 * With a background drawable set, outside-touchable and focusable let a touch outside the
	 * popup or Back close it. The popup is shown 18 pixels below the anchor.
	 */
	private void initPopupWindow(PopupWindow popupwindow,
			View parent, View container, int width, int height) {
		popupwindow.setBackgroundDrawable(new BitmapDrawable());
		popupwindow.setWidth(width);
		popupwindow.setHeight(height);
		popupwindow.setOutsideTouchable(true);
		popupwindow.setFocusable(true);
		popupwindow.setContentView(container);
		popupwindow.showAsDropDown(parent, 0, 18);
	}
	
	/**
	 * Reads the query fields when it runs, and writes campaignMap and all six counts back into the
	 * fragment.
	 */
	public class GetCampaignTask extends AsyncTask<Object, Void, ArrayList<Campaign>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner replaces the refresh icon only outside edit mode, where that icon is
			// visible.
			if(!isEdit) {
				mRefresh.setVisibility(View.GONE);
				mLoading.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected ArrayList<Campaign> doInBackground(Object... params) {
			// The downloaded map replaces campaignMap. On a full reload that same map is cached, so
			// the cache holds only the first page and its totals. Each load is judged on its own
			// answer.
			errorMap.clear();
			campaignMap.clear();
			mCampaignListSwap.clear();
			campaignMap = CommonHelper.downloadCampaignsReport(appContext, user_name, mLoginUser.getAccessToken(), 
					page_index, AppConfig.CONF_PAGE_SIZE, orderby_field, orderby_type, status, campaign_name);	
			// Each count is unboxed from the map, so the returned map must hold all six keys.
			mCampaignListSwap = (ArrayList<Campaign>)campaignMap.get("campaigns");
			total_record = (Integer)campaignMap.get("total_record");
			total_record_enable = (Integer)campaignMap.get("total_record_enable");
			total_record_pause = (Integer)campaignMap.get("total_record_pause");
			current_record = (Integer)campaignMap.get("current_record");
			current_record_enable = (Integer)campaignMap.get("current_record_enable");
			current_record_pause = (Integer)campaignMap.get("current_record_pause");
			return mCampaignListSwap;
		}

		@Override
		protected void onPostExecute(ArrayList<Campaign> result) {
			super.onPostExecute(result);
			// The refresh icon comes back in every case, including after a load that was started
			// in edit mode.
			mRefresh.setVisibility(View.VISIBLE);
			mLoading.setVisibility(View.GONE);
			
			// an error is reported through the first entry of the result
			Iterator<Campaign> iterator = result.iterator();
			if (iterator.hasNext()) {
				Campaign camp = iterator.next();
				if (camp.getIs_error()) {
					errorMap.put("is_error", "true");
					errorMap.put("error_msg", camp.getError_msg().toString());
				}
			}
			
			// Boolean.valueOf gives false for a missing key, so only a flagged first entry counts
			// as an error; the rows then stay as they were.
			if (Boolean.valueOf(errorMap.get("is_error"))) {
				UIHelper.ToastMessage(appContext,getActivity().getString(R.string.global_error_system),5000);
			} else {
				// A full reload replaces the rows, builds a new adapter with the new total,
				// updates the filter counts, leaves edit mode, and saves the refresh time and the
				// map to the cache.
				if(StringUtils.toInt(lvCampaign.getTag()) == ACTION_LISTVIEW_INIT || StringUtils.toInt(lvCampaign.getTag()) == ACTION_LISTVIEW_REFRESH) {
					mCampaignList.clear();
					mCampaignList.addAll(result);
					lvCampaignAdapter = new ListViewCampaignAdapter(appContext, mCampaignList, R.layout.campaign_listitem, CampaignFragment.this, total_record);
			   		lvCampaign.setAdapter(lvCampaignAdapter);
			   		
					mCampaignFilterList.get(0).setCamcount(total_record);
					mCampaignFilterList.get(1).setCamcount(total_record_enable);
					mCampaignFilterList.get(2).setCamcount(total_record_pause);
			   		
				   	// Passing true always ends in the non-edit state, whatever the state was
				   	// before.
				   	setEditMode(true);		   		
					appContext.saveLastRefreshTime(2);
					mRefreshTime.setText(getString(R.string.global_refresh_tips) + appContext.getLastRefreshTime(2));
					appContext.saveObject(campaignMap,UIHelper.STATIC_CAMPAIGN_KEY);
					UIHelper.ToastMessage(getActivity().getBaseContext(), "计划列表已刷新");
				} else {
					// Any other tag appends the page and applies checkbox visibility again, so the
					// new rows match the current mode.
					mCampaignList.addAll(result);
					setCheckBoxVisibility(isEdit);
					lvCampaignAdapter.notifyDataSetChanged();
				}	
			
				// For example, current_record 45 with 40 rows loaded keeps load-more available;
				// once 45 rows are loaded it stops.
				if (lvCampaignAdapter.getCount() < current_record && current_record != 0) {
					lvCampaign.setHasMore(true);
				} else {
					lvCampaign.setHasMore(false);
				}
				lvCampaign.onBottomComplete();
			}
		}
	}
	
	/**
	 * Sends the checked ids and the new status in a single request; params[0] is "enable" or
	 * "pause".
	 */
	public class UpdateListCampaignStatusTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner is shown even in edit mode, where the refresh icon was already hidden.
			mRefresh.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(String... params) {	
			errorMap.clear();
			JSONObject updateObject = null;
			try {
				// A failed request leaves the result null, which onPostExecute reports.
				updateObject = ApiClient.updateCampaignLstStatus(appContext, mLoginUser.getAccessToken(),checkIds,params[0]);
			} catch (AppException e) {
				e.printStackTrace();
			}
			return updateObject;
		}

		@Override
		protected void onPostExecute(JSONObject results) {
			super.onPostExecute(results);
			// 请求失败(网络或服务出错)时没有应答：收起加载图标，仍在编辑状态
			if (results == null) {
				mRefresh.setVisibility(View.INVISIBLE);
				mLoading.setVisibility(View.GONE);
				UIHelper.ToastMessage(appContext, appContext.getString(R.string.global_error_system));
				return;
			}
			try {
				isError = results.getBoolean("is_error");
				strErrorMsg = results.getString("error_msg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// On success the counts choose the message: all succeeded, none succeeded (the
			// server's message is shown), or some failed. For example, 5 checked with 3 succeeded
			// and 2 failed gives the partial message naming 2.
			if (!isError) {
				try {
					JSONObject row = results.getJSONObject("data");
					succ_count = row.getInt("succ_count");
					failed_count = row.getInt("failed_count");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (current_batch_opt == BATCH_OPTYPE_START) {
					if (checkNum == succ_count) {
						updateMsg = "已启用所选计划。";
					}else if(succ_count == 0){
						updateMsg = strErrorMsg;
					} else if (checkNum != succ_count) {
						updateMsg = "有" + String.valueOf(failed_count) + "个计划启用失败，请稍后再试…";
					}
				} else {
					if (checkNum == succ_count) {
						updateMsg = "已暂停所选计划。";
					}else if(succ_count == 0){
						updateMsg = strErrorMsg;
					} else if (checkNum != succ_count) {
						updateMsg = "有" + String.valueOf(failed_count) + "个计划暂停失败，请稍后再试…";
					}
				}
				//刷新
				lvCampaign.setTag(ACTION_LISTVIEW_REFRESH);
				page_index = 1;
				new GetCampaignTask().execute();
				UIHelper.ToastMessage(appContext, updateMsg);
			} else {
				// When the reply is flagged as an error, only the server's message is shown; edit
				// mode and the checked ids stay as they were.
				UIHelper.ToastMessage(appContext, strErrorMsg);
			}
		}
	}
}
