/*
 * Adds two behaviors to a list: a pull-down gesture from the top, reported to an
 * OnDropDownListener, and a clickable footer that asks for more rows. The footer text follows
 * hasMore and isLoading. A click sets isLoading and calls the bottom listener, and the caller must
 * call onBottomComplete when loading ends; until then the footer ignores clicks.
 */
package com.ralnovel.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 支持下拉通知和底部“加载更多”的ListView
 */
public class DropDownListView extends ListView {
	private static final int DROP_DOWN_DISTANCE = 80;//触发下拉的最小距离(px)

	private TextView mFooter;//底部加载更多
	private boolean hasMore = true;
	private boolean isLoading = false;
	private OnDropDownListener mOnDropDownListener;
	private View.OnClickListener mOnBottomListener;
	private float mDownY = -1;//在顶部按下时的位置，-1为无

	public interface OnDropDownListener {
		void onDropDown();
	}

	public DropDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFooter = new TextView(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setPadding(0, 24, 0, 24);
		mFooter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasMore && !isLoading && mOnBottomListener != null) {
					// Set before the callback, so a second tap during the load is ignored.
					isLoading = true;
					updateFooter();
					mOnBottomListener.onClick(v);
				}
			}
		});
		addFooterView(mFooter);
		updateFooter();
	}

	public void setOnDropDownListener(OnDropDownListener listener) {
		mOnDropDownListener = listener;
	}

	public void setOnBottomListener(View.OnClickListener listener) {
		mOnBottomListener = listener;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
		updateFooter();
	}

	// 加载结束，底部回到空闲状态
	public void onBottomComplete() {
		isLoading = false;
		updateFooter();
	}

	private void updateFooter() {
		if (!hasMore) {
			mFooter.setText("已加载全部");
		} else if (isLoading) {
			mFooter.setText("加载中…");
		} else {
			mFooter.setText("加载更多");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press that does not start at the top is marked -1, so its release cannot trigger a
			// pull.
			mDownY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			// 在列表顶部向下拉过一定距离则通知下拉
			if (mDownY >= 0 && isAtTop() && ev.getY() - mDownY > DROP_DOWN_DISTANCE
					&& mOnDropDownListener != null) {
				mOnDropDownListener.onDropDown();
			}
			mDownY = -1;
			break;
		}
		// Every event still goes on to ListView, so scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	private boolean isAtTop() {
		// The first row counts as the top only when it sits fully below the top padding. A list
		// with no child views always counts as at the top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}
}
