package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

/**
 * Small replacement of the TableFixHeaders library: a table whose header row (row -1) and first
 * column (column -1) stay fixed while the other cells scroll by touch or scrollBy.
 */
public class TableFixHeaders extends ViewGroup {
	private BaseTableAdapter adapter;
	private View[][] cells = new View[0][0];//[row + 1][column + 1]
	private int scrollX;
	private int scrollY;
	private float lastX;
	private float lastY;

	public TableFixHeaders(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(BaseTableAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		scrollX = 0;
		scrollY = 0;
		int rows = adapter.getRowCount(), columns = adapter.getColumnCount();
		cells = new View[rows + 1][columns + 1];
		// Added body first, then the fixed first column, the header row and the corner, so the
		// fixed cells are drawn over the scrolled ones.
		for (int pass = 0; pass < 4; pass++) {
			for (int r = -1; r < rows; r++) {
				for (int c = -1; c < columns; c++) {
					if (pass == (r < 0 ? 2 : 0) + (c < 0 ? 1 : 0)) {
						View cell = adapter.getView(r, c, null, this);
						cells[r + 1][c + 1] = cell;
						addView(cell);
					}
				}
			}
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0, height = 0;
		if (adapter != null) {
			for (int r = -1; r < adapter.getRowCount(); r++) {
				for (int c = -1; c < adapter.getColumnCount(); c++) {
					cells[r + 1][c + 1].measure(MeasureSpec.makeMeasureSpec(adapter.getWidth(c), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(adapter.getHeight(r), MeasureSpec.EXACTLY));
				}
			}
			width = sumWidths();
			height = sumHeights();
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutCells();
	}

	// Places the cells: the header row and first column fixed, the others moved by the scroll.
	private void layoutCells() {
		if (adapter == null) {
			return;
		}
		clampScroll();
		int y = 0;
		for (int row = -1; row < adapter.getRowCount(); row++) {
			int top = row < 0 ? 0 : y - scrollY;
			int x = 0;
			for (int column = -1; column < adapter.getColumnCount(); column++) {
				int left = column < 0 ? 0 : x - scrollX;
				cells[row + 1][column + 1].layout(left, top, left + adapter.getWidth(column), top + adapter.getHeight(row));
				x += adapter.getWidth(column);
			}
			y += adapter.getHeight(row);
		}
	}

	@Override
	public void scrollBy(int x, int y) {
		scrollX += x;
		scrollY += y;
		layoutCells();
		invalidate();
	}

	// Keeps the scrolled cells within the table.
	private void clampScroll() {
		scrollX = Math.max(0, Math.min(scrollX, sumWidths() - getWidth()));
		scrollY = Math.max(0, Math.min(scrollY, sumHeights() - getHeight()));
	}

	private int sumWidths() {
		int sum = 0;
		for (int c = -1; c < adapter.getColumnCount(); c++) {
			sum += adapter.getWidth(c);
		}
		return sum;
	}

	private int sumHeights() {
		int sum = 0;
		for (int r = -1; r < adapter.getRowCount(); r++) {
			sum += adapter.getHeight(r);
		}
		return sum;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy((int) (lastX - event.getX()), (int) (lastY - event.getY()));
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		return true;
	}
}
