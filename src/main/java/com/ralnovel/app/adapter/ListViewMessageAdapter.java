/*
 * Shows pushed messages as list rows, each with a title, a notification date and an image marking
 * unread messages. Each row is inflated once and reuses a holder stored in its tag. Each title
 * view carries its Message as a tag, because getItem returns null.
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
import com.ralnovel.app.bean.Message;

import java.util.List;

/**
 * 推送消息数据
 */
public class ListViewMessageAdapter extends BaseAdapter {

	private Context context;//运行上下文
	private List<Message> listItems;//数据集合
	private LayoutInflater listContainer;//视图容器
	private int itemViewResource;//自定义项视图源
	
	static class ListItemView{				//自定义控件集合  
        public TextView title;
        public TextView date;
        public ImageView status;
        }
	
	/**
	 * 实例化Adapter
	 * @param context
	 * @param data
	 * @param resource
	 */
	public ListViewMessageAdapter(Context context, List<Message> data, int resource) {
		// Keeps the list by reference, so changes to it appear after notifyDataSetChanged.
		this.context = context;			
		this.listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;

	}

	/**
	 * The row count is the list size; a null list throws here.
	 */
	public int getCount() {
		return listItems.size();
	}

	/**
	 * Always null; a row's message is its title view's tag.
	 */
	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}
	//获取position对应的itemView, 返回view
	public View getView(int position, View convertView, ViewGroup parent) 	{
		
		// 自定义视图
        ListItemView listItemView = null;
        // Only a new row is inflated and searched for its views; a recycled row brings its holder
        // along.
        if (convertView == null) {
			// 获取list_item布局文件的视图
        	convertView = listContainer.inflate(this.itemViewResource, null);

        	listItemView = new ListItemView();
            // 获取控件对象
            listItemView.title = (TextView)convertView
                    .findViewById(R.id.message_listitem_title);
            listItemView.date = (TextView)convertView
                    .findViewById(R.id.message_listitem_date);
            listItemView.status = (ImageView)convertView
            		.findViewById(R.id.message_listitem_status);

            // 设置控件集到convertView
            convertView.setTag(listItemView);
        }else {
            listItemView = (ListItemView)convertView.getTag();
        }

        // 设置文字和图片，初始化
        Message message = listItems.get(position);
        listItemView.title.setText(message.getTitle());
        // Tags the title with its message so that code holding the row view can reach it.
        listItemView.title.setTag(message);//保存值，结构集合
        // getNotiDate is shown exactly as given, with no formatting applied here.
        listItemView.date.setText(message.getNotiDate());
        // Status 0 (unread) shows the ic_new image; a read message clears it, also on a reused row.
        if (message.getStatus() == 0) {
			listItemView.status.setImageResource(R.drawable.ic_new);
		} else {
			listItemView.status.setImageDrawable(null);
		}
		return convertView;
	}

}
