package com.ralnovel.app.ui;

import static com.ralnovel.app.AppTestSupport.lastToast;
import static com.ralnovel.app.AppTestSupport.type;
import static com.ralnovel.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovel.app.AppTestSupport;
import com.ralnovel.app.R;
import com.ralnovel.app.bean.Campaign;
import com.ralnovel.app.bean.CampaignAdGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ad-group screens: nothing in the app opens them or fetches groups, so each is started with
 * the intent that the list gives its rows (extras "camopaign" and "campaigngroup").
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignAdGroupTest {

	private Intent intent;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startHost();
		Campaign campaign = new Campaign();
		campaign.setCampaign_id("300101");
		campaign.setCampaign_name("品牌词推广");
		campaign.setBudget("200.00");
		campaign.setStatus("enable");
		CampaignAdGroup group = new CampaignAdGroup();
		group.setAdgroup_title("春装连衣裙");
		group.setDefault_price("50");
		group.setOnline_status("online");
		intent = new Intent().putExtra("camopaign", campaign).putExtra("campaigngroup", group);
	}

	@Test
	public void groupListShowsItsCampaign() throws Exception {
		CampaignAdGroupActivity list = AppTestSupport.start(intent.setClass(RuntimeEnvironment.getApplication(), CampaignAdGroupActivity.class));
		waitFor(() -> list.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertEquals("推广组", text(list, R.id.actionbar_title));
		assertEquals("品牌词推广", text(list, R.id.campaign_title));
		// 没有推广组可取：列表只有底部栏
		assertEquals(1, ((ListView) list.findViewById(R.id.campaigngroup_listview)).getCount());
		assertEquals("已全部加载", text(list, R.id.listview_foot_more));
		list.findViewById(R.id.button_back).performClick();
		assertTrue(list.isFinishing());
	}

	@Test
	public void groupDetailShowsTheGroupSwitchesStatusAndChecksThePrice() throws Exception {
		CampaignAdGroupDetailActivity detail = AppTestSupport.start(intent.setClass(RuntimeEnvironment.getApplication(), CampaignAdGroupDetailActivity.class));
		waitLoaded(detail);
		assertEquals("品牌词推广", text(detail, R.id.campaign_title));
		assertEquals("春装连衣裙", text(detail, R.id.campaigngroup_item_title));
		assertEquals("0.50元", text(detail, R.id.campaigngroup_item_price));

		detail.findViewById(R.id.edit_status).performClick();
		waitLoaded(detail);
		assertEquals("宝贝已暂停推广", lastToast());
		assertEquals("暂停", text(detail, R.id.campaigngroup_item_status));
		assertEquals(R.drawable.btn_switch_close, shadowOf(((ImageView) detail.findViewById(R.id.edit_status)).getDrawable()).getCreatedFromResId());
		detail.findViewById(R.id.edit_status).performClick();
		waitLoaded(detail);
		assertEquals("宝贝推广中", lastToast());
		assertEquals("推广中", text(detail, R.id.campaigngroup_item_status));

		detail.findViewById(R.id.campaigngroup_item_edit).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.editpanel).getVisibility());
		detail.findViewById(R.id.edit_button).performClick();
		assertEquals("请输入默认出价", lastToast());
		type(detail, R.id.edit_price, "0.04");
		detail.findViewById(R.id.edit_button).performClick();
		assertEquals("日限额不能低于5分", lastToast());
		type(detail, R.id.edit_price, "0.05");
		detail.findViewById(R.id.edit_button).performClick();
		waitLoaded(detail);
		assertEquals("默认出价已更新为0.05元", lastToast());
		assertEquals("0.05元", text(detail, R.id.campaigngroup_item_price));
		assertEquals(View.GONE, detail.findViewById(R.id.editpanel).getVisibility());
	}

	private static void waitLoaded(Activity a) {
		waitFor(() -> a.findViewById(R.id.loading).getVisibility() == View.GONE);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
