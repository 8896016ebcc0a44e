/*
 * Lists campaign sort options. Each row shows the option's title, and when the option is checked,
 * a check mark and an up or down arrow for its direction. Child views are cached in a holder
 * stored in the row tag. Each title carries its CampaignSort bean as a tag, because getItem
 * returns null.
 */
package com.ralnovel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovel.app.R;
import com.ralnovel.app.bean.CampaignSort;

import java.util.ArrayList;

public class ListViewCampaignSortAdapter extends BaseAdapter {
	private Context context;//运行上下文
	private ArrayList<CampaignSort> listItems;//数据集合
	private LayoutInflater listContainer;//视图容器
	private int itemViewResource;//自定义项视图源
	
	static class ListItemView{				//自定义控件集合
        public ImageView camcheck;
        public TextView camsorttitle;
        public ImageView camdirect;
        }
	
	/**
	 * Keeps the list by reference, so changes to it appear after notifyDataSetChanged.
	 */
	public ListViewCampaignSortAdapter(Context context, ArrayList<CampaignSort> data,int resource) {
		this.context = context;			
		this.listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
	}
	public int getCount()
	{
		return listItems.size();
	}

	/**
	 * Always null; the bean is the title view's tag.
	 */
	public Object getItem(int arg0)
	{
		return null;
	}

	public long getItemId(int arg0)
	{
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		ListItemView listItemView = null;
		// Only a new row is inflated and searched for its views; a recycled row brings its holder
		// along.
		if (convertView == null) {
			convertView = listContainer.inflate(itemViewResource, null);
			listItemView = new ListItemView();
	        listItemView.camcheck = (ImageView)convertView.findViewById(R.id.camsort_listitem_check);
	        listItemView.camsorttitle = (TextView)convertView.findViewById(R.id.camsort_listitem_sorttitle);
	        listItemView.camdirect = (ImageView)convertView.findViewById(R.id.camsort_listitem_direct);
	        convertView.setTag(listItemView);
	      }else {
	          listItemView = (ListItemView)convertView.getTag();
	      }

		  CampaignSort camsort = listItems.get(position);
		  listItemView.camsorttitle.setText(camsort.getCamsort());
		  listItemView.camsorttitle.setTag(camsort);
		  // The direction is compared in lower case, so "ASC" and "asc" both show the up arrow,
		  // and getCamdirect must not be null. Any value other than asc or desc leaves the arrow
		  // image a recycled row already had.
		  if (camsort.getCamdirect().toLowerCase().equals("asc")) {
		       listItemView.camdirect.setImageResource(R.drawable.ic_search_up);
		  }
		  else if (camsort.getCamdirect().toLowerCase().equals("desc")) {
		       listItemView.camdirect.setImageResource(R.drawable.ic_search_down);
		  }
			// Unchecked rows hide both the check mark and the arrow, so a direction shows only on
			// the checked option.
			if (camsort.getCamchecked()) {
				listItemView.camcheck.setImageResource(R.drawable.ic_check_on);
				listItemView.camcheck.setVisibility(View.VISIBLE);
				listItemView.camdirect.setVisibility(View.VISIBLE);
			 } else {
				listItemView.camcheck.setVisibility(View.GONE);
				listItemView.camdirect.setVisibility(View.GONE);
			 }
		  return convertView;
	}

}
