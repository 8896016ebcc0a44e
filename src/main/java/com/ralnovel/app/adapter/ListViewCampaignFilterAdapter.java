/*
 * Shows campaign filter entries as list rows, each with a status name and its count in
 * parentheses; a count of 5 shows as (5). Child views are cached in a holder stored in the row's
 * tag. Each status view carries its CampaignFilter as a tag, because getItem returns null.
 */
package com.ralnovel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnovel.app.R;
import com.ralnovel.app.bean.CampaignFilter;

import java.util.ArrayList;

public class ListViewCampaignFilterAdapter extends BaseAdapter {
	
	private Context context;//运行上下文
	private ArrayList<CampaignFilter> listItems;//数据集合
	private LayoutInflater listContainer;//视图容器
	private int itemViewResource;//自定义项视图源
	
	static class ListItemView{				//自定义控件集合 
        public TextView camstatus;
        public TextView camcount;
        }
	
	/**
	 * Keeps the list by reference and inflates rows from the given layout resource.
	 */
	public ListViewCampaignFilterAdapter(Context context, ArrayList<CampaignFilter> data,int resource) {
		this.context = context;			
		this.listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
	}
	public int getCount() {
		return listItems.size();
	}

	/**
	 * Always null; read the bean from the status view's tag instead.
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
        // A new row looks up both text views once; a recycled row reuses its holder.
        if (convertView == null) {
			// 获取list_item布局文件的视图
        	convertView = listContainer.inflate(this.itemViewResource, null);

        	listItemView = new ListItemView();
            // 获取控件对象
            listItemView.camstatus = (TextView) convertView
                    .findViewById(R.id.camfilter_listitem_status);
            listItemView.camcount = (TextView) convertView
                    .findViewById(R.id.camfilter_listitem_count);

            // 设置控件集到convertView
            convertView.setTag(listItemView);
        }else {
            listItemView = (ListItemView)convertView.getTag();
        }

        // 设置文字，初始化
        CampaignFilter camfilter = listItems.get(position);
        
        listItemView.camstatus.setText(camfilter.getCamstatus());
        // The filter bean on the status view lets code holding the row view read the chosen
        // filter.
        listItemView.camstatus.setTag(camfilter);//保存值，结构集合
        listItemView.camcount.setText("(" + camfilter.getCamcount() + ")");
		return convertView;
	}

}
