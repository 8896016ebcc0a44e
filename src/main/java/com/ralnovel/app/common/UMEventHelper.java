/*
 * Holds the string constants passed to analytics tracking: Chinese page names for page-visit
 * tracking, and ASCII event IDs for user actions grouped by screen module. The fields are public
 * and static, so they are read straight from the class without an instance. Nothing here calls the
 * tracking code itself; callers pass these values when a page opens or an action runs, and a
 * changed value is recorded under a new name.
 */
package com.ralnovel.app.common;

public class UMEventHelper {
	
	//页面跟踪.
	public static String UMENG_VISIT_PAGE_LOGIN ="登录";//登录
	public static String UMENG_VISIT_PAGE_DOWNLOAD ="下载";//下载
	
	public static String UMENG_VISIT_PAGE_ACCOUNT ="概况";//主页
	public static String UMENG_VISIT_PAGE_CAMPAIGN ="计划列表";//计划页
	public static String UMENG_VISIT_PAGE_CAMPAIGNDETAIL ="计划详情";//计划详细页
	public static String UMENG_VISIT_PAGE_MESSAGE = "消息列表";//消息页
	public static String UMENG_VISIT_PAGE_MESSAGEDETAIL ="消息详情";//消息详细页
	public static String UMENG_VISIT_PAGE_MINE ="我的";//我的
	public static String UMENG_VISIT_PAGE_MORE ="更多";//更多
	public static String UMENG_VISIT_PAGE_FEEDBACK ="意见反馈";//意见反馈
	public static String UMENG_VISIT_PAGE_ABOUT ="关于";//关于
	
	//事件跟踪
	//1.1 登录模块.
	public static String UMENG_EVENT_LOGIN_USER = "CustLogin";//普通用户登录
	public static String UMENG_EVENT_LOGIN_SERVER = "CustServerLogin";//平台用户登录
	//1.2 概况模块.
	public static String UMENG_EVENT_ACCOUNT_D7 = "Dashboard7Days";//查看7日封面数据
	public static String UMENG_EVENT_ACCOUNT_D30 = "Dashboard30Days";//查看30日封面数据
	public static String UMENG_EVENT_ACCOUNT_REFRESH = "RefreDashboard";//刷新封面数据
	/**
	 * The account and campaign report-list events use separate IDs, so opening the detailed report
	 * list is counted per module.
	 */
	public static String UMENG_EVENT_ACCOUNT_REPORTLIST = "DashReportList";//詳細報表列表
	//1.3 计划列表模块.
	public static String UMENG_EVENT_CAMP_CLICK = "SortByClick";//按点击排序
	public static String UMENG_EVENT_CAMP_COST = "SortByCost";//按花费排序
	public static String UMENG_EVENT_CAMP_IMP = "SortByImpress";//按展现排序
	public static String UMENG_EVENT_CAMP_DEFAULT = "SortDefault";//默认按名称排序
	public static String UMENG_EVENT_CAMP_VALID = "SelValidCamp";//查看有效计划
	public static String UMENG_EVENT_CAMP_PAUSE = "SelPauseCamp";//查看暂停计划
	public static String UMENG_EVENT_CAMP_ALL = "SelAllCamp";//查看所有计划
	public static String UMENG_EVENT_CAMP_NAME = "SelCampByName";//按计划名称搜索计划
	public static String UMENG_EVENT_CAMP_REFRESH = "RefreshCamList";//刷新计划列表
	public static String UMENG_EVENT_CAMP_REPORTLIST = "CamReportList";//詳細報表列表
	public static String UMENG_EVENT_CAMP_BATCHSTAT = "ModSomeCamsStat";//批量更新計劃狀態
	//1.4 计划详情模块
	public static String UMENG_EVENT_CAMPDETAIL_STATUS = "ModifyCamStatus";//修改计划状态
	public static String UMENG_EVENT_CAMPDETAIL_BUDGET = "ModifyCamBudget";//修改计划预算
	public static String UMENG_EVENT_CAMPDETAIL_REFRESH = "RefreCamp";//刷新计划
	//1.5 消息模块
	public static String UMENG_EVENT_MSG_DEL = "DeleteNews";//删除消息
	//1.6 我的模块
	public static String UMENG_EVENT_MINE_LOGOUT = "Logout";//注销
	/**
	 * This budget event belongs to the mine module and is separate from CAMPDETAIL_BUDGET, which
	 * tracks changes to a single campaign's budget.
	 */
	public static String UMENG_EVENT_MINE_BUDGET = "ModifyBudget";//修改预算
	public static String UMENG_EVENT_MINE_REFRESH = "RefreshAccount";//刷新账户
	//1.7 更多模块
	public static String UMENG_EVENT_MORE_NEWS = "CloseNews";//关闭消息
	public static String UMENG_EVENT_MORE_DAYS = "ModifyNumOfDays";//修改报表天数


}
