/*
 * Shows sub-accounts as rows with a title and a checkbox, recycling row views through a holder
 * kept in the view tag. The checked state lives in a static map keyed by row position. The
 * constructor resets that map to all false, outside code reads and changes it through
 * getIsSelected, and getView only copies it onto the checkbox. Each title view also stores its
 * SubAccount in its tag.
 */
package com.ralnovel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralnovel.app.R;
import com.ralnovel.app.bean.SubAccount;

import java.util.HashMap;
import java.util.List;

/**
 * 子账户选择列表适配器
 */
public class ListViewSubAccountAdapter extends BaseAdapter {
	private List<SubAccount> listItems;//数据集合
	private LayoutInflater listContainer;//视图容器
	private int itemViewResource;//自定义项视图源
	// 按位置记录勾选状态，所有实例共用
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

	static class ListItemView {//自定义控件集合
		public TextView title;
		public CheckBox check;
	}

	public ListViewSubAccountAdapter(Context context, List<SubAccount> data, int resource) {
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
		// 每个位置先置为未选中
		isSelected.clear();
		// Because the map is shared, building a new adapter wipes any selections made through an
		// earlier instance.
		for (int i = 0; i < data.size(); i++) {
			isSelected.put(i, false);
		}
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();
			listItemView.title = (TextView) convertView.findViewById(R.id.txt_title);
			listItemView.check = (CheckBox) convertView.findViewById(R.id.cb_subaccount);
			// 勾选由行点击处理，勾选框本身不抢焦点和点击
			listItemView.check.setFocusable(false);
			listItemView.check.setClickable(false);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		SubAccount subAccount = listItems.get(position);
		listItemView.title.setText(subAccount.getSubuname());
		listItemView.title.setTag(subAccount);//保存子账户
		// Boolean.TRUE.equals treats a missing position as unchecked, so a row added after
		// construction shows unchecked instead of failing on a null unbox.
		listItemView.check.setChecked(Boolean.TRUE.equals(isSelected.get(position)));
		return convertView;
	}
}
