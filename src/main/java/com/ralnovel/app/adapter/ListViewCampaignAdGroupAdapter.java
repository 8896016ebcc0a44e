/*
 * Binds a list of ad group beans to list rows. Each row shows the group's avatar through the
 * Universal Image Loader, its title, its default price and an online or paused status. Each row is
 * inflated once, and its child views are cached in a holder set as the view's tag, so recycled
 * rows are rebound without new lookups. Each title view carries its bean as a tag, because getItem
 * returns null and getItemId returns 0.
 */
package com.ralnovel.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovel.app.R;
import com.ralnovel.app.bean.CampaignAdGroup;
import com.ralnovel.app.common.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * Campaign AdGroup UI编辑
 * ListView数据适配
 */
public class ListViewCampaignAdGroupAdapter extends BaseAdapter {

	/**
	 * ImageLoader.getInstance returns the library's single shared loader, which must be
	 * initialised before displayImage is used.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private Context context;//运行上下文
	private List<CampaignAdGroup> listItems;//数据集合
	private LayoutInflater listContainer;//视图容器
	private int itemViewResource;//自定义项视图源
	
	/**
	 * Holds a row's child views. It is stored as the row's tag so that findViewById runs only when
	 * a row is first inflated.
	 */
	static class ListItemView{				//自定义控件集合
		public ImageView itemavatar;
	    public TextView title;
	    public TextView price;
	    public TextView status;
	}
	
	/**
	 * 实例化Adapter
	 * @param context
	 * @param data
	 * @param resource
	 */
	public ListViewCampaignAdGroupAdapter(Context context, List<CampaignAdGroup> data,int resource) {
		// The list is kept by reference, so changes to it appear after notifyDataSetChanged.
		this.context = context;			
		this.listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
	}

	/**
	 * The row count follows the list size; a null list throws here.
	 */
	public int getCount() {
		return listItems.size();
	}

	/**
	 * Always null; a row's bean is read from its title view's tag instead.
	 */
	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) 	{
		
    	// A new options object is built every time a row is bound.
    	@SuppressWarnings("deprecation")
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_avatar)				//设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.ic_avatar)			//设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.ic_avatar)				//设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory()									//设置下载的图片是否缓存在内存中
		.cacheOnDisc()										//设置下载的图片是否缓存在SD卡中
		.displayer(new RoundedBitmapDisplayer(20))			//设置成圆角图片
		.build();	
    	
    	// 自定义视图
        ListItemView listItemView = null;
        // A null convertView means there is no row to recycle, so a new one is inflated without a
        // parent and its holder is filled.
        if (convertView == null) {
			// 获取list_item布局文件的视图
        	convertView = listContainer.inflate(this.itemViewResource, null);

        	listItemView = new ListItemView();
            // 获取控件对象
            listItemView.itemavatar = (ImageView) convertView
                    .findViewById(R.id.campaigngroup_listitem_face);
            listItemView.title = (TextView) convertView
                    .findViewById(R.id.campaigngroup_listitem_title);
            listItemView.price = (TextView) convertView
                    .findViewById(R.id.campaigngroup_listitem_price);
            listItemView.status = (TextView) convertView
                    .findViewById(R.id.campaigngroup_listitem_status);

            // 设置控件集到convertView
            convertView.setTag(listItemView);
        }else {
            // A recycled row already carries the holder it was given when inflated.
            listItemView = (ListItemView)convertView.getTag();
        }

        // 设置文字和图片，初始化
        CampaignAdGroup campaignadgroup = listItems.get(position);
        String avatarURL = campaignadgroup.getAdgroup_avatar();
		// The image loader is only called for a non-empty avatar URL; otherwise a reused row shows
		// the default avatar again.
		if (!StringUtils.isEmpty(avatarURL)) {
			imageLoader.displayImage(avatarURL, listItemView.itemavatar, options);
		} else {
			listItemView.itemavatar.setImageResource(R.drawable.ic_avatar);
		}

        listItemView.title.setText(campaignadgroup.getAdgroup_title());
        // Tags the title with its bean so that code holding the view can reach the ad group.
        listItemView.title.setTag(campaignadgroup);
        // The price is formatted by StringUtils.toPriceString with 100.0 as the second argument,
        // then wrapped in the default-price label and the yuan unit.
        listItemView.price.setText("默认出价：" + StringUtils.toPriceString(campaignadgroup.getDefault_price(),100.0) + "元");
        // Any status other than the offline constant, compared ignoring case, counts as online;
        // this includes a null status.
        boolean online = !CampaignAdGroup.CAMPAIGNGROUP_STATUS_OFFLINE.equalsIgnoreCase(campaignadgroup.getOnline_status());
        listItemView.status.setText(online ? "推广中" : "暂停");
        // Both the text and the colour are set on every bind, so a recycled row never keeps the
        // previous group's status styling.
        listItemView.status.setTextColor(online ? Color.GRAY : Color.RED);
		return convertView;
	}

}
