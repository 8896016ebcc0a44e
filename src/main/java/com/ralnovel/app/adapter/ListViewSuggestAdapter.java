/*
 * Binds a list of Suggest entries to rows that each show a login name and a delete button. Rows
 * are built from the given layout resource and reuse their looked-up views through a holder kept
 * in the view's tag. Deleting a row edits the caller's own list in place and refreshes the list.
 * Once nothing is left it closes the popup and hides the suggest button. It then writes the
 * remaining list back through AppContext.saveObject.
 */
package com.ralnovel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.R;
import com.ralnovel.app.bean.Suggest;
import com.ralnovel.app.common.UIHelper;

import java.util.ArrayList;

/**
 * 自定义ListViewAdapter
 */
public class ListViewSuggestAdapter extends BaseAdapter {


	private ArrayList<Suggest> listItems;
	private LayoutInflater listContainer; // 视图容器
	private int itemViewResource;// 自定义项视图源
	private Context context;
	private PopupWindow popupWindow;
	private ImageButton mBtnSuggest;

	/**
	 * Holds the two child views of one row; they are looked up once per inflated view and reused
	 * on every rebind.
	 */
	static class ListItemView { // 自定义控件集合
		public TextView loginname;
		public ImageButton imagedel;
	}

	/**
	 * 实例化Adapter
	 * 
	 * @param context
	 *            上下文
	 */
	public ListViewSuggestAdapter(Context context, ArrayList<Suggest> data, int resource,PopupWindow pw,ImageButton btn){
		// The list is stored by reference, not copied, so deletions made here show up in whoever
		// passed it in; context must be an AppContext because the delete handler casts it to save
		// the list.
		this.context = context;
		this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		this.popupWindow = pw;
		this.mBtnSuggest = btn;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * ListView Item设置
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.loginname = (TextView) convertView
					.findViewById(R.id.txt_loginname);
			listItemView.imagedel = (ImageButton) convertView
					.findViewById(R.id.btn_del);
			convertView.setTag(listItemView);
		} else {
			// A recycled row already carries its holder, so no findViewById calls are needed.
			listItemView = (ListItemView) convertView.getTag();
		}

		Suggest suggest = listItems.get(position);
		// 设置文字和图片
		listItemView.loginname.setText(suggest.getLoginName());
		listItemView.loginname.setTag(suggest);
		// A new listener is set on every bind, so the button removes the position this row is
		// showing now.
		listItemView.imagedel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal shifts later entries down by one, and notifyDataSetChanged redraws them;
				// the shortened list is saved afterwards whether or not it became empty.
				listItems.remove(position);
				notifyDataSetChanged();
				// The popup closes only when the last entry is gone and it is still on screen; the
				// suggest button is hidden at the same point since nothing is left to suggest.
				if (listItems.size() == 0 && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
					mBtnSuggest.setVisibility(View.GONE);
				}
				
				((AppContext) context).saveObject(listItems, UIHelper.STATIC_SUGGEST_KEY);
			}
		});
		return convertView;
	}
}
