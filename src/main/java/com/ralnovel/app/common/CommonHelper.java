/*
 * Wraps ApiClient calls for the account, campaign, ad group, balance-warning and software-info
 * endpoints, and turns each JSON reply into maps, beans or arrays that screens can read without
 * catching exceptions. Every download method reads the reply's is_error flag. On success it copies
 * fields out of data; on failure it passes on the server's error_msg or an empty result, and
 * several report a null reply as a network error. Daily report arrays from the download methods go
 * through parseCustRpt. That method lines them up against a window of DATEAREA days ending
 * yesterday and derives click-through rate and cost per click. Date-window helpers and small
 * message utilities complete the class.
 */
package com.ralnovel.app.common;

import com.ralnovel.app.AppConfig;
import com.ralnovel.app.AppContext;
import com.ralnovel.app.AppException;
import com.ralnovel.app.api.ApiClient;
import com.ralnovel.app.bean.Campaign;
import com.ralnovel.app.bean.CampaignAdGroup;
import com.ralnovel.app.bean.Message;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonHelper {
	//错误标志
	public static final String IGNORE_ERROR_RPT = "error_rpt";//获取报表.
	public static final String IGNORE_ERROR_LIST = "error_list";//获取列表.
	public static final String IGNORE_ERROR_SAVE = "error_save";//保存设置.
	public static final String IGNORE_ERROR_SINGLE = "error_single";
	public static final String IGNORE_ERROR_CAMPAIGN = "error_campaign";//获取计划.
	public static final String IGNORE_ERROR_CHART = "error_chart";//获取图表.
	public static final String IGNORE_ERROR_USERINFO = "error_userinfo";//获取用户信息.
	public static final String IGNORE_ERROR_SUMMARY1 = "error_summary1";//获取天数据.
	public static final String IGNORE_ERROR_SUMMARY7 = "error_summary7";//获取7天数据.
	public static final String IGNORE_ERROR_SUMMARY30 = "error_summary30";//获取30天数据.
	public static final String IGNORE_ERROR_MESSAGE = "error_message";//获取消息列表.
	
	//菜单操作跳转定义.
	public static final int OPTYPE_INIT_PAGE = 1;//初始化页面.
	public static final int OPTYPE_REFRESH_PAGE = 2;//刷新页面.
	public static final int OPTYPE_MORE_PAGE = 3;//添加分页内容.
	
	public static final int PROC_SATELLITE_LOGIN = 1;//自动登录处理.
	public static final int PROC_SATELLITE_IGNORE = 2;//忽略错误继续处理.
	public static final int PROC_SATELLITE_NORMAL = 0;//正常处理.
	
	/**
	 * Length of every day array built by formatRptData and parseCustRpt, and the window size given
	 * to getDateAreaArray; it is read from AppConfig once, when the class loads.
	 */
	private static int DATEAREA = AppConfig.CONF_CHART_DATEAREA;//取30天数据.
	
	private static ArrayList<Campaign> campaigns = new ArrayList<Campaign>();//当前广告计划列表.
	private static ArrayList<Message> messages = new ArrayList<Message>();//当前消息列表.
	private static ArrayList<CampaignAdGroup> campaigngroups = new ArrayList<CampaignAdGroup>();//当前广告组列表.
	/**
	 * Selectors passed to formatRptData to pick which JSON field gets summed; CTR and COSTR have
	 * no branch there, because parseCustRpt computes those two from the other arrays.
	 */
	private static int FETCH_DATATYPE_IMPR = 1;//获取数据类型-展现数.
	private static int FETCH_DATATYPE_CLICK = 2;//获取数据类型-点击数.
	private static int FETCH_DATATYPE_CTR = 3;//获取数据类型-点击率.
	private static int FETCH_DATATYPE_COST = 4;//获取数据类型-花费总额.
	private static int FETCH_DATATYPE_COSTR = 5;//获取数据类型-点击单价.

	public static final String CAMPAIGN_STATUS_PROC = "推广中";
	
	
	//下载软件信息
	public static HashMap<String,Object> downloadSoftInfo(AppContext appContext , String access_token)
	{
		// On success the map gets appid and url from data.soft_info plus is_error false. An
		// AppException or JSONException is only printed, so the caller can get an empty map or one
		// filled up to the field that failed.
		HashMap<String,Object> infoMap = new HashMap<String,Object>();
		try {
			JSONObject infoObject = ApiClient.getSoftInfo(appContext, access_token);
			if(infoObject == null){
				infoMap.put("is_error", true);
				infoMap.put("error_msg", "网络异常");
				return infoMap;
			}
			// getBoolean and getString throw JSONException when a key is missing, and the catch
			// below then returns whatever the map already holds.
			Boolean is_error = infoObject.getBoolean("is_error");
			String error_msg = infoObject.getString("error_msg");
			if(!is_error)
			{
				JSONObject data =  infoObject.getJSONObject("data");
				JSONObject softinfo = data.getJSONObject("soft_info");
				infoMap.put("appid", softinfo.getString("appid"));
				infoMap.put("url", softinfo.getString("url"));
				infoMap.put("is_error", false);
				infoMap.put("error_msg", "");
			}
			else
			{
				infoMap.put("is_error", is_error);
				infoMap.put("error_msg", error_msg);
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		return infoMap;
	}
	
	//下载客户报表摘要
	public static HashMap<String,Object> downloadAccountSummary(AppContext appContext , String user_name , String access_token , int days)
	{
		// Unlike the other map-returning downloads, an AppException here fills impression, click
		// and cost with "-1" and sets is_error with a fixed message, so callers get placeholder
		// values instead of absent keys.
		HashMap<String,Object> summaryMap = new HashMap<String,Object>();
		try {
			JSONObject summaryObject = ApiClient.getUserReportSum(appContext, user_name ,access_token, days);
			if(summaryObject == null){
				summaryMap.put("is_error", true);
				summaryMap.put("error_msg", "网络异常");
				return summaryMap;
			}
			
			Boolean is_error = summaryObject.getBoolean("is_error");
			String error_msg = summaryObject.getString("error_msg");
			if(!is_error)
			{
				JSONObject data =  summaryObject.getJSONObject("data");
				// Values stay as the strings the server sent; no numeric parsing happens here.
				summaryMap.put("impression", data.getString("impression"));
				summaryMap.put("click", data.getString("click"));
				summaryMap.put("cost", data.getString("cost"));
				summaryMap.put("is_error", false);
				summaryMap.put("error_msg", "");
			}
			else
			{
				summaryMap.put("is_error", is_error);
				summaryMap.put("error_msg", error_msg);
			}
		} catch (AppException e) {
			summaryMap.put("impression", "-1");
			summaryMap.put("click", "-1");
			summaryMap.put("cost", "-1");
			summaryMap.put("is_error", true);
			summaryMap.put("error_msg", "Too many connections");
			e.printStackTrace();
		}
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		return summaryMap;
	}
	
	//下载客户信息
	public static HashMap<String,Object> downloadUserInfo(AppContext appContext , String access_token)
	{
		// On success copies five fields from data.user_info as strings; the null-reply and
		// exception paths behave as in downloadSoftInfo.
		HashMap<String,Object> infoMap = new HashMap<String,Object>();
		try {
			JSONObject infoObject = ApiClient.getUserInfo(appContext, access_token);
			if(infoObject == null){
				infoMap.put("is_error", true);
				infoMap.put("error_msg", "网络异常");
				return infoMap;
			}
			
			Boolean is_error = infoObject.getBoolean("is_error");
			String error_msg = infoObject.getString("error_msg");
			if(!is_error)
			{
				JSONObject data =  infoObject.getJSONObject("data");
				JSONObject userinfo = data.getJSONObject("user_info");
				infoMap.put("online_user_id", userinfo.getString("online_user_id"));
				infoMap.put("user_name", userinfo.getString("user_name"));
				infoMap.put("balance", userinfo.getString("balance"));
				infoMap.put("budget", userinfo.getString("budget"));
				infoMap.put("remain_days", userinfo.getString("remain_days"));
				infoMap.put("is_error", false);
				infoMap.put("error_msg", "");
			}
			else
			{
				infoMap.put("is_error", is_error);
				infoMap.put("error_msg", error_msg);
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		return infoMap;
	}
	
	//下载客户级别报表.
	public static JSONArray downloadAccountCustRpt(AppContext appContext , String user_name , String access_token , int days) throws AppException
	{
		// Always returns a JSONArray: the data array on success, and an empty array for a null
		// reply, a server error or a caught exception, so parseAccountCustRpt gets no null from
		// this path.
		try {
			JSONObject reportObject = ApiClient.getUserReportDetail(appContext, user_name, access_token, days);
			if(reportObject == null){return new JSONArray();}
			Boolean is_error = reportObject.getBoolean("is_error");
			String error_msg = reportObject.getString("error_msg");
			if(!is_error)
			{
				return reportObject.getJSONArray("data");
			}
			else
			{
				return new JSONArray();
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		return new JSONArray();
	}
	
	//解析客户级别报表.
	public static ArrayList<double[]> parseAccountCustRpt(JSONArray rptJson)
	{
		// Account and campaign reports go through the same parser and give the same five-array
		// result.
		return parseCustRpt(rptJson);
	}
	
	//下载计划级别报表.
	public static HashMap<String,Object> downloadCampaignsReport(AppContext appContext , String user_name , String access_token , int page_index , int page_size , String orderby_field , String orderby_type , String status , String campaign_name)
	{
		// The counters start at zero so that every exit returns a map with the same seven keys.
		// Errors travel as a single Campaign with is_error set, not as a map flag. After a caught
		// exception the list may be empty or hold only the campaigns parsed before the failure.
		int total_record = 0;
		int total_record_enable = 0;
		int total_record_pause = 0;
		int current_record = 0;
		int current_record_enable = 0;
		int current_record_pause = 0;
		ArrayList<Campaign> campaignLists = new ArrayList<Campaign>();
		try {
			JSONObject reportObject = ApiClient.getCampaignReport(appContext, user_name, access_token, page_index, page_size, orderby_field, orderby_type, status, campaign_name);
			if(reportObject == null){
				Campaign campaign = new Campaign();
				campaign.setIs_error(true);
				campaign.setError_msg("网络异常");
				campaignLists.add(campaign);
				HashMap<String,Object> campaignMap = new HashMap<String,Object>();
				campaignMap.put("campaigns", campaignLists);
				campaignMap.put("total_record", total_record);
				campaignMap.put("total_record_enable", total_record_enable);
				campaignMap.put("total_record_pause", total_record_pause);
				campaignMap.put("current_record", current_record);
				campaignMap.put("current_record_enable", current_record_enable);
				campaignMap.put("current_record_pause", current_record_pause);
				return campaignMap;
			}
			
			Boolean is_error = reportObject.getBoolean("is_error");
			String strErrorMsg = reportObject.getString("error_msg");
			if(!is_error)
			{
				JSONObject data =  reportObject.getJSONObject("data");
				total_record = data.getInt("total_record");
				total_record_enable = data.getInt("total_record_enable");
				total_record_pause = data.getInt("total_record_pause");
				current_record = data.getInt("current_record");
				current_record_enable = data.getInt("current_record_enable");
				current_record_pause = data.getInt("current_record_pause");
				JSONArray campaignJsonArray = data.getJSONArray("report_data");;
				// One Campaign per report_data row; all fields stay strings, and report_date keeps
				// the raw str_report_date value rather than the reformatted form that
				// formatRptData compares.
				for(int k=0;k<campaignJsonArray.length();k++)
				{
					JSONObject object = campaignJsonArray.getJSONObject(k);
					Campaign campaign = new Campaign();
					campaign.setReport_date(object.getString("str_report_date"));//客户汇总日报表的日期
					campaign.setCampaign_id(object.getString("campaign_id"));//计划的Id
					campaign.setCampaign_name(object.getString("campaign_name"));//计划的名称
					campaign.setBudget(object.getString("budget"));//计划当前的预算
					campaign.setStatus(object.getString("status"));
					campaign.setImpression(object.getString("impression"));
					campaign.setClick(object.getString("click"));
					campaign.setCost(object.getString("cost"));
					campaign.setIs_error(false);
					campaign.setError_msg("");
					campaignLists.add(campaign);
				}
			}
			else
			{
				Campaign campaign = new Campaign();
				campaign.setIs_error(is_error);
				campaign.setError_msg(strErrorMsg);
				campaignLists.add(campaign);
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		HashMap<String,Object> campaignMap = new HashMap<String,Object>();
		campaignMap.put("campaigns", campaignLists);
		campaignMap.put("total_record", total_record);
		campaignMap.put("total_record_enable", total_record_enable);
		campaignMap.put("total_record_pause", total_record_pause);
		campaignMap.put("current_record", current_record);
		campaignMap.put("current_record_enable", current_record_enable);
		campaignMap.put("current_record_pause", current_record_pause);
		return campaignMap;
	}
	
	//下载计划级别详细报表
	public static JSONArray downloadCampaignCustRpt(AppContext appContext , String user_name , String access_token , long campaign_id , int days) throws AppException
	{
		// Returns the data array on success, and an empty array on a server error or a caught
		// AppException or JSONException.
		try {
			JSONObject reportObject = ApiClient.getCampaignReportDetail(appContext, user_name, access_token, campaign_id , days);
			Boolean is_error = reportObject.getBoolean("is_error");
			String error_msg = reportObject.getString("error_msg");
			if(!is_error)
			{
				return reportObject.getJSONArray("data");
			}
			else
			{
				return new JSONArray();
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		return new JSONArray();
	}
	
	//下载计划级别当天报表.
	public static JSONObject downloadCampaignCustTodayRpt(AppContext appContext , String user_name , String access_token , long campaign_id , int days) throws AppException
	{
		try {
			// Calls the same endpoint as downloadCampaignCustRpt but reads data as a JSONObject;
			// if data is an array, getJSONObject throws and the method returns an empty
			// JSONObject.
			JSONObject reportObject = ApiClient.getCampaignReportDetail(appContext, user_name, access_token, campaign_id , days);
			Boolean is_error = reportObject.getBoolean("is_error");
			String error_msg = reportObject.getString("error_msg");
			if(!is_error)
			{
				return reportObject.getJSONObject("data");
			}
			else
			{
				return new JSONObject();
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		return new JSONObject();
	}
	
	//解析计划级别详细报表
	public static ArrayList<double[]> parseCampaignCustRpt(JSONArray rptJson)
	{
		return parseCustRpt(rptJson);
	}
	
	//下载推广组列表，失败时返回null；每个推广组带上计划的推广组总数.
	public static ArrayList<CampaignAdGroup> downloadCampaignAdGroups(AppContext appContext , String access_token , long campaign_id , int page_index , int page_size)
	{
		try {
			JSONObject groupObject = ApiClient.getCampaignAdGroupList(appContext, access_token, campaign_id, page_index, page_size);
			// A null reply or a server error gives null, the same value as a caught exception, so
			// callers can't tell these causes apart; an empty adgroups array gives an empty list,
			// not null.
			if(groupObject == null || groupObject.getBoolean("is_error")){return null;}
			JSONObject data =  groupObject.getJSONObject("data");
			JSONArray groupJsonArray = data.getJSONArray("adgroups");
			ArrayList<CampaignAdGroup> groupLists = new ArrayList<CampaignAdGroup>();
			for(int k=0;k<groupJsonArray.length();k++)
			{
				JSONObject object = groupJsonArray.getJSONObject(k);
				CampaignAdGroup group = new CampaignAdGroup();
				group.setAdgroup_id(object.getString("adgroup_id"));
				group.setAdgroup_title(object.getString("adgroup_title"));
				group.setAdgroup_avatar(object.getString("adgroup_avatar"));
				group.setDefault_price(object.getString("default_price"));//默认出价(分)
				group.setOnline_status(object.getString("online_status"));
				group.setTotalgroups(data.getInt("total_record"));
				groupLists.add(group);
			}
			return groupLists;
		} catch (AppException e) {
			e.printStackTrace();
		}
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	//下载推广组每日报表，失败时返回null.
	public static JSONArray downloadCampaignAdGroupCustRpt(AppContext appContext , String access_token , long adgroup_id , String start_date , String end_date)
	{
		try {
			JSONObject reportObject = ApiClient.getAdGroupReportDetail(appContext, access_token, adgroup_id, start_date, end_date);
			// start_date and end_date go straight to ApiClient; parseCampaignAdGroupCustRpt later
			// aligns the returned rows to the DATEAREA window whatever dates were asked for.
			if(reportObject == null || reportObject.getBoolean("is_error")){return null;}
			return reportObject.getJSONArray("data");
		} catch (AppException e) {
			e.printStackTrace();
		}
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	//解析推广组每日报表，顺序与推广组详情的图表标签一致：展现、点击率、花费、点击单价、点击.
	public static ArrayList<double[]> parseCampaignAdGroupCustRpt(JSONArray rptJson)
	{
		ArrayList<double[]> custRpts = parseCustRpt(rptJson);
		// parseCustRpt returns impressions, click, ctr, cost, costr; removing index 1 and
		// appending it gives impressions, ctr, cost, costr, click.
		custRpts.add(custRpts.remove(1));
		return custRpts;
	}
	
	//下载计划
	public static HashMap<String,Object> downloadCampaignInfo(AppContext appContext , String user_name , String access_token , long campaign_id)
	{
		// On success copies campaign_id, campaign_name, budget and status from data.campaign_info;
		// the null-reply and exception paths match downloadSoftInfo.
		HashMap<String,Object> infoMap = new HashMap<String,Object>();
		try {
			JSONObject custCampaignInfoObject = ApiClient.getCampaignInfo(appContext, user_name, access_token, campaign_id);
			if(custCampaignInfoObject == null){
				infoMap.put("is_error", true);
				infoMap.put("error_msg","网络异常");
				return infoMap;
			}
			Boolean is_error = custCampaignInfoObject.getBoolean("is_error");
			String error_msg = custCampaignInfoObject.getString("error_msg");
			if(!is_error)
			{
				JSONObject data =  custCampaignInfoObject.getJSONObject("data");
				JSONObject campaigninfo = data.getJSONObject("campaign_info");
				infoMap.put("campaign_id", campaigninfo.getString("campaign_id"));
				infoMap.put("campaign_name",campaigninfo.getString("campaign_name"));
				infoMap.put("budget", campaigninfo.getString("budget"));
				infoMap.put("status", campaigninfo.getString("status"));
				infoMap.put("is_error", false);
				infoMap.put("error_msg","");
			}
			else
			{
				infoMap.put("is_error", true);
				infoMap.put("error_msg",error_msg);
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		return infoMap;
	}
	
	
	//下载账户消息.
	public static Message downloadAccountMessages(AppContext appContext , String user_id , String user_name , String access_token , long days)
	{
		// Returns null unless the server reports is_warn true; a warning becomes a Message of type
		// 1 with status 0 and delstatus 0, stamped with the current time.
		Calendar calendar = Calendar.getInstance();
		Message message = null;
		try {
			JSONObject messageObject = ApiClient.getBalanceWarning(appContext, user_name, access_token, days);
			if(messageObject != null){
				Boolean is_error = messageObject.getBoolean("is_error");
				String error_msg = messageObject.getString("error_msg");
				if(!is_error) {
					JSONObject data = messageObject.getJSONObject("data");
					Boolean is_warn = data.getBoolean("is_warn");
					if(is_warn){
						message = new Message();
						// The id is the first int from a generator seeded with the current time,
						// stored as its decimal string, so it may be negative.
						Random rdm=new Random(System.currentTimeMillis());
						message.setType(1);//类型 1表述账户消息类型.
						message.setId(String.valueOf(rdm.nextInt()));
						message.setTitle("推广账户余额预警");
						message.setContent(data.getString("balance_warn_msg"));
						message.setNotiDate(StringUtils.toDateString(calendar.getTime()));
						message.setStatus(0);
						message.setDelstatus(0);//未删除.
						message.setUserid(user_id);
					}
				}
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}	
	
	
	/**
	 * True when any message in the list has the given type; a null or empty list gives false.
	 */
	private static Boolean isMessageExist(int type , ArrayList<Message> oldmessages)
	{
		Boolean isexist = false;
		if(oldmessages == null || oldmessages.size() == 0){return isexist;}
		for(Message msg : oldmessages)
		{
			if(type == msg.getType()){isexist = true;break;}
		}
		return isexist;
	}
	
	/**
	 * Returns the first message with the given type, or a new empty Message when none matches or
	 * the list is null or empty, so the result is never null.
	 */
	private static Message getExistMessage(int type , ArrayList<Message> oldmessages)
	{
		Message newmessage = new Message();
		if(oldmessages == null || oldmessages.size() == 0){return newmessage;}
		for(Message msg : oldmessages)
		{
			if(type == msg.getType()){newmessage=msg;break;}
		}
		return newmessage;
	}
	
	//解析计划级别报表和客户级别报表
	private static ArrayList<double[]> parseCustRpt(JSONArray rptJson)
	{
		// Returns five arrays of DATEAREA days in the order impressions, click, ctr, cost, costr;
		// impressions, click and cost come from formatRptData, and ctr and costr are derived day
		// by day.
		ArrayList<double[]> custRptAll = new ArrayList<double[]>();
		double[] impressions = new double[DATEAREA];//展现
		double[] click = new double[DATEAREA];//点击
		double[] ctr = new double[DATEAREA];//点击率
		double[] cost = new double[DATEAREA];//花费
		double[] costr = new double[DATEAREA];//点击单价
		
		
		impressions = CommonHelper.formatRptData(rptJson, FETCH_DATATYPE_IMPR);
		click = CommonHelper.formatRptData(rptJson, FETCH_DATATYPE_CLICK);
		cost = CommonHelper.formatRptData(rptJson, FETCH_DATATYPE_COST);
		//点击率
		if(impressions.length == click.length)
		{
			for(int k=0;k<impressions.length;k++)
			{
				// CTR in percent, rounded half up to two places: 3 clicks over 400 impressions
				// gives 0.0075, then 0.75; zero clicks gives 0 without dividing.
				double d = (click[k] == 0) ? 0 : (click[k] / impressions[k]);
				//比例换成百分比计算
				ctr[k] = new BigDecimal(100 * d).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
			}
		}
		else
		{
			for(int k=0;k<cost.length;k++)
			{
				ctr[k] = 0;
			}
		}
		
		//点击单价(花费/点击数)
		if(cost.length == click.length)
		{
			for(int k=0;k<cost.length;k++)
			{
				// Cost per click: cost 12.5 over 4 clicks gives 3.125, which rounds half up to
				// 3.13; zero cost gives 0 without dividing.
				double d = (cost[k] == 0) ? 0 : (cost[k] / click[k]);
				costr[k] = new BigDecimal(d).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
			}
		}
		else
		{
			for(int k=0;k<cost.length;k++)
			{
				costr[k] = 0;
			}
		}
		
		custRptAll.add(impressions);
		custRptAll.add(click);
		custRptAll.add(ctr);
		custRptAll.add(cost);
		custRptAll.add(costr);
		
		return custRptAll;
	}
	
	

	
	//格式化报表数据.
	private static double[] formatRptData(JSONArray rptJsonArray , int fetchtype)
	{
		// For each date in the window, scans every row and sums the chosen field over rows whose
		// date matches, so rows sharing a day add up and days with no row stay 0; a null array
		// gives all zeros.
		double[] formatDate = new double[DATEAREA];
		String[] dateArray = CommonHelper.getDateAreaArray(DATEAREA);
		if(rptJsonArray == null){for(int i=0;i<DATEAREA;i++){formatDate[i]=0;};}//如果报表为空.
		else
		{
			for(int j=0; j<dateArray.length ; j++)
			{
				formatDate[j] = 0;
				String date = dateArray[j];
				for(int k=0; k<rptJsonArray.length();k++)
				{
					JSONObject object;
					try {
						object = rptJsonArray.getJSONObject(k);
						String objectdate = object.getString("str_report_date");
						// str_report_date arrives as yyyyMMdd and is rewritten to yyyy-MM-dd, so
						// the match depends on StringUtils.toStatisticDateString producing that
						// same form.
						String formatobjectdate = new StringBuilder().append(objectdate.substring(0,4)).append("-").append(objectdate.substring(4,6)).append("-").append(objectdate.substring(6,8)).toString();
						if(formatobjectdate.equals(date))
						{
							if(fetchtype == FETCH_DATATYPE_IMPR){formatDate[j] += Double.parseDouble(object.getString("impression"));}//展现
							else if(fetchtype == FETCH_DATATYPE_CLICK){formatDate[j] += Double.parseDouble(object.getString("click"));}//点击
							else if(fetchtype == FETCH_DATATYPE_COST){formatDate[j] += Double.parseDouble(object.getString("cost"));}//花费
						}
					} catch (JSONException e) {
						// A JSONException skips only the current row; the other rows and days are
						// still summed.
						e.printStackTrace();
					}		
				}
			}
		}
		return formatDate;
	}
	
	public static String getEndDate()
	{
		// Yesterday in the statistic date format, the same day as the last entry of
		// getDateAreaArray.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE , -1);
		return StringUtils.toStatisticDateString(cal.getTime());
	}
	
	
	public static String getStartDate(int datearea)
	{
		// The day datearea days before today; with datearea 30 it equals the first entry of
		// getDateAreaArray(30).
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -datearea);
		return StringUtils.toStatisticDateString(cal.getTime());
	}
	
	public static String[] getDateAreaArray(int datearea)
	{
		String[] dates = new String[datearea];
		// Oldest first: index 0 is datearea days back and the last index is yesterday, so today is
		// never included; for datearea 3 the entries are 3, 2 and 1 days back.
		for(int i=datearea;i>=1;i--){
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE , -i);
			dates[datearea-i] = StringUtils.toStatisticDateString(cal.getTime());
		}
		return dates;
	}

	public static int getMessageUnreadCount(ArrayList<Message> messages)
	{
		// Counts messages with status 0, the status downloadAccountMessages gives new warnings;
		// the list must not be null, because the for-each loop dereferences it.
		int count = 0;
		for(Message msg : messages)
		{
			if(msg.getStatus() == 0){count++;}
		}
		return count;
	}

	//生成新的消息ID.
	private static int getNewRandomMessageId(int range)
	{
		// Returns a value in [0, range); range must be positive or nextInt throws
		// IllegalArgumentException.
		Random random = new Random(System.currentTimeMillis());
		return random.nextInt(range);
	}

	//获取友好的价格.
	public static String getFriendlyPrice(String price)
	{
		// Null becomes "-"; any other value gets the yuan suffix appended as is, with no numeric
		// formatting or rounding.
		String s = "-";
		try
		{
			s = (price == null) ? s : String.valueOf(price)+"元";
		}
		catch (Exception e) {}
		return s;
	}
}
