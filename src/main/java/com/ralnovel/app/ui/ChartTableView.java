/*
 * Shows a stored report as a table with fixed headers: it reads the series list saved in
 * appContext under the Intent's "key" extra, builds date labels for the DATEAREA days, and hands
 * both to ListViewTableAdapter. When nothing is stored under the key, it shows a toast and stops
 * before the close button or the table are set up.
 */
package com.ralnovel.app.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovel.app.AppConfig;
import com.ralnovel.app.AppContext;
import com.ralnovel.app.R;
import com.ralnovel.app.adapter.ListViewTableAdapter;
import com.ralnovel.app.common.CommonHelper;
import com.ralnovel.app.common.UIHelper;
import com.inqbarna.tablefixheaders.TableFixHeaders;

import java.util.ArrayList;

public class ChartTableView extends BaseActivity {
	private ArrayList<double[]> custRptAll;
	private static int DATEAREA = AppConfig.CONF_CHART_DATEAREA;
	private AppContext appContext;
	private TextView mBarTitle;
	private ImageView mImageClose;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.table);
		appContext = (AppContext) getApplication();
		Bundle b = getIntent().getExtras();
		// Missing extras do not throw here; a fallback key is looked up instead.
		String key = (b == null) ? "" : b.getString("key");
		
		custRptAll = (ArrayList<double[]>)appContext.readObject(key);
		
		// This early return happens before the close image gets its listener.
		if (custRptAll == null) {
			UIHelper.ToastMessage(appContext, "报表加载失败，请刷新重新加载");
			return;
		}
		
		mImageClose= (ImageView) findViewById(R.id.imageclose);
		mImageClose.setOnClickListener(UIHelper.finish(this));

		// Uses the same DATEAREA setting as the detail screen, so the table has the same number of
		// days as the chart.
		String[] dateArray = CommonHelper.getDateAreaArray(DATEAREA);
		
		TableFixHeaders tableFixHeaders = (TableFixHeaders) findViewById(R.id.table);
		tableFixHeaders.setAdapter(new ListViewTableAdapter(appContext,dateArray,custRptAll));
	}

}
