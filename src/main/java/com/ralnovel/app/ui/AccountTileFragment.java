/*
 * Fills one page of the account summary pager. Page 0 shows today's impressions, clicks and cost
 * next to yesterday's values, with a comparison tip for each. Pages 1 and 2 show the 7-day and
 * 30-day figures. Every figure comes from the summary list cached under STATIC_SUMMARY_KEY, which
 * is read again each time the view is created, so a page built after a refresh shows the new data.
 * The page number is the only state kept when the fragment is recreated.
 */
package com.ralnovel.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnovel.app.AppContext;
import com.ralnovel.app.R;
import com.ralnovel.app.common.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 账户概要分页
 */
public final class AccountTileFragment extends Fragment {
    /**
     * Bundle key under which the page number is saved.
     */
    private static final String KEY_CONTENT = "AccountPieceFragment:Content";
    private int curposition;

    // page title
    private TextView mTextTitleAccountEpx;
    private TextView mTextTitleAccountClick;
    private TextView mTextTitleAccountPay;

    // page content - current
    private TextView mTextAccountEpx;
    private TextView mTextAccountClick;
    private TextView mTextAccountPay;

    // page content - yesterday
    private TextView mTextAccountEpxY;
    private TextView mTextAccountClickY;
    private TextView mTextAccountPayY;

    private HashMap<String, Object> map0 = new HashMap<String, Object>();
    private HashMap<String, Object> map1 = new HashMap<String, Object>();
    private HashMap<String, Object> map7 = new HashMap<String, Object>();
    private HashMap<String, Object> map30 = new HashMap<String, Object>();

    private AppContext appContext;


    // Factory method for this fragment class. Constructs a new fragment for the given page number.
    public static AccountTileFragment newInstance(String content, int position) {
        // content is not used. The position is kept only in this field, which is why
        // onSaveInstanceState has to write it out.
        AccountTileFragment fragment = new AccountTileFragment();
        fragment.curposition = position;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 重建时(如旋转屏幕)取回保存的页号，否则每页都显示今日
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
            curposition = savedInstanceState.getInt(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (AppContext) getActivity().getApplication();
        View contentView = inflater.inflate(R.layout.fragment_account_tiles, container, false);
        // Entries are read by index in the order the refresh task saved them: today, yesterday, 7
        // days, 30 days.
        ArrayList<HashMap<String, Object>> summaryList =
                (ArrayList<HashMap<String, Object>>) appContext.readObject(UIHelper.STATIC_SUMMARY_KEY);

        map0 = summaryList.get(0);
        map1 = summaryList.get(1);
        map7 = summaryList.get(2);
        map30 = summaryList.get(3);

        mTextTitleAccountEpx = (TextView) contentView.findViewById(R.id.title_account_epx);
        mTextTitleAccountClick = (TextView) contentView.findViewById(R.id.title_account_click);
        mTextTitleAccountPay = (TextView) contentView.findViewById(R.id.title_account_pay);

        mTextAccountEpx = (TextView) contentView.findViewById(R.id.txt_account_epx);
        mTextAccountClick = (TextView) contentView.findViewById(R.id.txt_account_click);
        mTextAccountPay = (TextView) contentView.findViewById(R.id.txt_account_pay);

        mTextAccountEpxY = (TextView) contentView.findViewById(R.id.txt_accounty_epx);
        mTextAccountClickY = (TextView) contentView.findViewById(R.id.txt_accounty_click);
        mTextAccountPayY = (TextView) contentView.findViewById(R.id.txt_accounty_pay);

        // Page 0 compares today with yesterday. Pages 1 and 2 pass no yesterday map, so their
        // yesterday labels keep the layout text.
        if (curposition == 0) {
            renderPageData(map0, map1, true);
        } else if (curposition == 1) {
            renderPageData(map7, null, false);
        } else if (curposition == 2) {
            renderPageData(map30, null, false);
        }

        return contentView;
    }

    private void renderPageData(HashMap<String, Object> map, HashMap<String, Object> ymap, boolean yesterday) {
        // A failed summary shows dashes for the three values and leaves the titles with their
        // layout text.
        if (!(Boolean) map.get("is_error")) {
            String order_exp = "";
            String order_click = "";
            String order_pay = "";
            // Each tip comes from UIHelper.setOrderTips applied to today's and yesterday's value
            // of the same metric, and is appended to the title as HTML.
            if (yesterday && ymap != null) {
                // Values are converted through toString and Double.valueOf, so the cached map may
                // hold any type whose text is a number.
                order_exp = UIHelper.setOrderTips(Double.valueOf(map.get("impression").toString()), Double.valueOf(ymap.get("impression").toString()));
                order_click = UIHelper.setOrderTips(Double.valueOf(map.get("click").toString()), Double.valueOf(ymap.get("click").toString()));
                order_pay = UIHelper.setOrderTips(Double.valueOf(map.get("cost").toString()), Double.valueOf(ymap.get("cost").toString()));
            }

            mTextTitleAccountEpx.setText(Html.fromHtml(getActivity().getResources().getString(R.string.frame_account_epx) + order_exp));
            mTextTitleAccountClick.setText(Html.fromHtml(getActivity().getResources().getString(R.string.frame_account_click) + order_click));
            mTextTitleAccountPay.setText(Html.fromHtml(getActivity().getResources().getString(R.string.frame_account_pay) + order_pay));

            mTextAccountEpx.setText(map.get("impression").toString());
            mTextAccountClick.setText(map.get("click").toString());
            mTextAccountPay.setText(map.get("cost").toString());
        } else {
            mTextAccountEpx.setText("-");
            mTextAccountClick.setText("-");
            mTextAccountPay.setText("-");
        }

        // The yesterday line is handled independently of today's result. Yesterday can therefore
        // show values while today shows dashes, and the other way round.
        if (yesterday && ymap != null) {
            if (!(Boolean) ymap.get("is_error")) {
                mTextAccountEpxY.setText("昨日:" + ymap.get("impression").toString());
                mTextAccountClickY.setText("昨日:" + ymap.get("click").toString());
                mTextAccountPayY.setText("昨日:" + ymap.get("cost").toString());
            } else {
                mTextAccountEpxY.setText("-");
                mTextAccountClickY.setText("-");
                mTextAccountPayY.setText("-");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the page number so onCreate can restore it when the fragment is recreated.
        outState.putInt(KEY_CONTENT, curposition);
    }
}
