/*
 * Binds campaigns to list rows. Each row shows the name, a status label and colour, impressions,
 * cost, clicks and daily budget, plus a checkbox for multi-selection. The checked and visibility
 * states live in static maps keyed by row position, and the selected campaigns live in a static
 * list, so every instance and every outside caller using the static accessors share them. The
 * constructor resets both maps for positions below total_record, and getView reads them. A
 * checkbox click toggles one position, rebuilds the selection from the map and pushes it to the
 * host CampaignFragment.
 */
package com.ralnovel.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralnovel.app.R;
import com.ralnovel.app.bean.Campaign;
import com.ralnovel.app.ui.CampaignFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Campaign UI编辑
 * ListView数据适配
 */
public class ListViewCampaignAdapter extends BaseAdapter {

	private Context context;//运行上下文
	private List<Campaign> listItems;//数据集合
	/**
	 * Receives the selected-campaign list on every bind and after every checkbox click.
	 */
	private CampaignFragment mHostFragment;
	private LayoutInflater listContainer;//视图容器
	private int itemViewResource;//自定义项视图源
	/**
	 * The number of positions the constructor initialises. getView unboxes map entries for each
	 * position, so this must be at least the list size, or binding a later row throws.
	 */
	private int totalItems;//总列表项

	/**
	 * The number of checked rows, recomputed on each checkbox click.
	 */
	private int checkNum = 0;//记录选中的checkbox
	/**
	 * Shared by all instances. This same list object, cleared and refilled in place, is what the
	 * fragment receives.
	 */
	public static List<Campaign> listSelectedItems = new ArrayList<Campaign>();
	/**
	 * Maps position to checked flag. Because it is static, a new adapter overwrites only the
	 * positions below its own total.
	 */
	private static HashMap<Integer,Boolean> isSelected = new HashMap<Integer,Boolean>();
	/**
	 * Maps position to checkbox visibility, holding View constants such as View.GONE.
	 */
	private static HashMap<Integer,Integer> isVisibility = new HashMap<Integer,Integer>();
	
	static class ListItemView{				//自定义控件集合  
        public TextView title;
        public TextView status;
        public TextView impression;
        public TextView cost;
        public TextView click;
        public TextView budget;
        public CheckBox selitem;
        }
	
	/**
	 * 实例化Adapter
	 * @param context
	 * @param data
	 * @param resource
	 */
	public ListViewCampaignAdapter(Context context, List<Campaign> data, int resource,CampaignFragment fragmentContext,int total_record) {
		this.context = context;			
		this.listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		this.mHostFragment = fragmentContext;
		this.totalItems = total_record;
		
		initCheckableData();
		initVisibleData();
       
	}

	/**
	 * Sets positions 0 to totalItems-1 to unchecked and empties the selection that goes with them;
	 * keys beyond that range are left as they are.
	 */
	private void initCheckableData() {
        //给checkbox初始化数据
        listSelectedItems.clear();
        for (int i = 0; i < totalItems; i++) {
            getIsSelected().put(i, false);
        }
	}

	/**
	 * Hides the checkbox for positions 0 to totalItems-1; all other keys keep their values.
	 */
	private void initVisibleData() {
		//给checkbox初始化数据
        for (int i = 0; i < totalItems; i++) {
            getIsVisibility().put(i, View.GONE);
        }
	}

	/**
	 * The row count follows the list size, not totalItems.
	 */
	public int getCount() {
		return listItems.size();
	}

	/**
	 * Always null; the campaign is kept as the title view's tag.
	 */
	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}
	//获取position对应的itemView, 返回view
	public View getView(final int position, View convertView, ViewGroup parent) 	{
		
		// 自定义视图
        ListItemView listItemView = null;
        // Only a new row is inflated and searched for its child views; a recycled row reuses the
        // holder from its tag.
        if (convertView == null) {
			// 获取list_item布局文件的视图
        	convertView = listContainer.inflate(this.itemViewResource, null);

        	listItemView = new ListItemView();
            // 获取控件对象
            listItemView.title = (TextView) convertView
                    .findViewById(R.id.campaign_listitem_title);
            listItemView.status = (TextView) convertView
                    .findViewById(R.id.campaign_listitem_status);
            listItemView.impression = (TextView) convertView
            		.findViewById(R.id.campaign_listitem_imp);
            listItemView.cost= (TextView) convertView
            		.findViewById(R.id.campaign_listitem_cost);
            listItemView.click= (TextView) convertView
            		.findViewById(R.id.campaign_listitem_click);
            listItemView.budget= (TextView) convertView
            		.findViewById(R.id.campaign_listitem_budget);
            listItemView.selitem= (CheckBox) convertView
            		.findViewById(R.id.campaign_listitem_cb_edit);

            // 设置控件集到convertView
            convertView.setTag(listItemView);
        }else {
            listItemView = (ListItemView)convertView.getTag();
        }

        // 设置文字和图片，初始化
        Campaign campaign = listItems.get(position);
        listItemView.title.setText(campaign.getCampaign_name());
        listItemView.title.setTag(campaign);//保存值，结构集合

        // getStatus must not be null, since equals is called on it.
        String campaignStatus = campaign.getStatus(); 
        String status_zh = "";
        // Only these four values are mapped. For any other status the label is empty, and the text
        // colour stays whatever the recycled row last had.
        if (campaignStatus.equals("enable")) {
			status_zh = "推广中";
			listItemView.status.setTextColor(Color.GRAY);
		} 
        else if (campaignStatus.equals("pause")) {
			status_zh = "暂停";
			listItemView.status.setTextColor(Color.RED);
		}
        else if (campaignStatus.equals("pending")) {
			status_zh = "待审核";
			listItemView.status.setTextColor(Color.RED);
		}
        else if (campaignStatus.equals("reject")) {
			status_zh = "审核不通过";
			listItemView.status.setTextColor(Color.RED);
		}
        
        
        listItemView.status.setText(status_zh);
        listItemView.impression.setText("展现：" + campaign.getImpression());
        listItemView.cost.setText("消费：" + campaign.getCost());
        listItemView.click.setText("点击：" + campaign.getClick());
        // The budget string must parse as a double, or NumberFormatException is thrown. "0" or
        // "0.00" shows the unlimited label, while "50" shows the amount followed by the yuan unit.
        if (Double.parseDouble(campaign.getBudget()) == 0 ) {
			listItemView.budget.setText("每日预算：<不限定>");
		} else {
	        listItemView.budget.setText("每日预算：" + campaign.getBudget() + "元");
		}
        // The map must hold this position; a missing key unboxes null and throws.
        listItemView.selitem.setChecked(getIsSelected().get(position));
        //设置可见
        int show = getIsVisibility().get(position);
        // Visibility comes from the shared map, so changing an entry and rebinding shows or hides
        // that row's checkbox.
        listItemView.selitem.setVisibility(show);
        // Hands the shared selection to the fragment on every bind, even when nothing has changed.
        mHostFragment.setSelectedCampaignItems(listSelectedItems);//同步到Fragment中
        //为checkbox增加选择事件
        listItemView.selitem.setOnClickListener(new View.OnClickListener()
        {
			// Each bind sets a new listener that captures the current position, replacing the
			// listener a recycled checkbox had.
			@Override
			public void onClick(View v) {
				// The selection is rebuilt from the map rather than edited, and it keeps list
				// order. For example, with positions 0 and 2 checked, clicking position 1 gives
				// campaigns 0, 1 and 2, and checkNum becomes 3.
				checkNum = 0;
				listSelectedItems.clear();
				getIsSelected().put(position, !getIsSelected().get(position));//点击checkBox，取反
				
				// The scan covers only list positions, so map entries beyond the list size never
				// enter the selection.
				for (int i = 0; i < listItems.size(); i++) {
					if (getIsSelected().get(i)) {
						checkNum++;//累加
						listSelectedItems.add(listItems.get(i));
					}
				}

				mHostFragment.setSelectedCampaignItems(listSelectedItems);//同步到Fragment中
				
			}
        	
        });
		return convertView;
	}

	/**
	 * Callers can change entries here and rebind to show or hide checkboxes.
	 */
	public static HashMap<Integer,Integer> getIsVisibility() {
		return isVisibility;
	}
	/**
	 * Replacing the map swaps it for every instance, since the field is static.
	 */
	public static void setIsVisibility(HashMap<Integer, Integer> isVisibility) {
		ListViewCampaignAdapter.isVisibility = isVisibility;
	}


	public static HashMap<Integer,Boolean> getIsSelected() {
		return isSelected;
	}
	/**
	 * Replacing the map swaps it for every instance, since the field is static.
	 */
	public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
		ListViewCampaignAdapter.isSelected = isSelected;
	}

	
	
}
