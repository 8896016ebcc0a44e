/*
 * Feeds a fixed-header table of daily statistics: one header row of metric names, one fixed column
 * of dates, and a body of metric values. The constructor reverses the date array and each metric
 * series, and turns each series into strings, so that row r of every column refers to the same
 * date. The table asks getItemViewType for each cell; row -1 gets a header cell and other rows a
 * body cell. Column -1 holds the date, which is why the header array is one longer than
 * getColumnCount.
 */
package com.ralnovel.app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnovel.app.R;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 数据统计列表
 * 
 */
public class ListViewTableAdapter extends BaseTableAdapter {

	private final int width;// header和bodyitem的宽度
	private final int height;// header和bodyitem的高度
	/**
	 * The first entry titles the date column at column -1; the other five title metric columns 0
	 * to 4.
	 */
	private String[] tableHeaders = { "日期", "展现\n量", "点击", "点击\n率", "消费",
			"平均点\n击价格" };

	/**
	 * One string array per metric, in the order the series were passed, each indexed by row.
	 */
	private ArrayList<String[]> listItems;
	private LayoutInflater listContainer; // 视图容器
	private int itemViewResource;// 自定义项视图源
	private Context context;
	private String[] listDates;

	/**
	 * 实例化Adapter
	 * 
	 * @param context
	 *            上下文
	 */
	public ListViewTableAdapter(Context context, String[] dates,
			ArrayList<double[]> datas) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文

		// 数组颠倒
		String[] dates1 = (String[]) reverse(dates);
		// The reverse call just above works in place, so dates1 is the caller's own array, now
		// reversed.
		ArrayList<String[]> swapdatas = new ArrayList<String[]>();
		int daindex = 0;
		// 因为接口返回的数据是竖的，需要把数据表从竖的变成横的
		for (double[] da : datas) {

			// Sized by the date count, so a series shorter than the dates leaves trailing nulls,
			// which reversal then moves to the front.
			String[] la = new String[dates1.length];
			for (int i = 0; i < da.length; i++) {
				// The first two series are truncated to whole numbers, e.g. 12.0 becomes "12"; the
				// rest keep Double.toString, e.g. 0.35 stays "0.35".
				if (daindex == 0 || daindex == 1) {
					// 展现量，点击量
					la[i] = String.valueOf((int) da[i]);
				} else {
					// 点击率,消费,平均点击价格
					la[i] = Double.toString(da[i]);
				}
			}
			// 数组颠倒
			la = (String[]) reverse(la);
			// 结果数组
			swapdatas.add(la);
			daindex++;
		}

		// For dates [d0, d1, d2] and a first series [5.0, 7.0, 9.0], listDates becomes [d2, d1,
		// d0] and listItems.get(0) becomes ["9", "7", "5"], so row 0 pairs d2 with 9.
		this.listDates = dates1;
		this.listItems = swapdatas;

		Resources resources = context.getResources();
		width = resources.getDimensionPixelSize(R.dimen.table_width);
		height = resources.getDimensionPixelSize(R.dimen.table_height);

	}

	@Override
	public int getRowCount() {
		return listDates.length;
	}

	@Override
	public int getColumnCount() {
		return tableHeaders.length - 1;
	}

	@Override
	public int getWidth(int column) {
		return width;
	}

	@Override
	public int getHeight(int row) {
		return height;
	}

	@SuppressWarnings("incomplete-switch")
	public View getView(int row, int column, View convertView, ViewGroup parent) {

		final View view;
		// Type 0 is the header row and 1 the body; getItemViewType returns no other value.
		switch (getItemViewType(row, column)) {
		case 0:
			view = getHeaderView(row, column, convertView, parent);
			break;
		case 1:
			view = getBodyView(row, column, convertView, parent);
			break;
		default:
			throw new RuntimeException("wtf?");
		}
		return view;
	}

	private View getHeaderView(int row, int column, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.table_item_header,
					parent, false);
		}

		((TextView) convertView.findViewById(R.id.header))
				.setText(tableHeaders[column + 1]);

		return convertView;
	}

	private View getBodyView(int row, int column, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.table_item_body,
					parent, false);
		}

		// 因为view会重用，所以背景要在此重置
		convertView
				.setBackgroundResource(row % 2 == 0 ? R.drawable.bg_table_color1
						: R.drawable.bg_table_color2);
		TextView item = ((TextView) convertView.findViewById(R.id.bodyitem));
		// Column -1 shows the date without its first five characters, e.g. a yyyy-MM-dd value
		// becomes MM-dd; a date shorter than five characters would make substring throw.
		if (column < 0) {
			String indate = listDates[row];
			item.setText(indate.substring(5, indate.length()));
		} else if (column < tableHeaders.length - 1) {
			// Metric arrays are picked by column first and then read by row.
			String[] invals = listItems.get(column);
			item.setText(invals[row]);
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int row, int column) {
		return row < 0 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two values getItemViewType returns.
		return 2;
	}

	/**
	 * 数组颠倒
	 * 
	 * @param arr
	 * @return
	 */
	public static Object[] reverse(Object[] arr) {
		// Arrays.asList is a view over arr, so Collections.reverse reverses arr itself, and
		// toArray(arr) copies into that same array and returns it.
		List<Object> list = Arrays.asList(arr);
		Collections.reverse(list);
		// 按原数组类型返回：toArray()在Java 9起总是Object[]，转成String[]会出错
		return list.toArray(arr);
	}

}
