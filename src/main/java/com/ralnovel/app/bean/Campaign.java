/*
 * Carries one campaign's settings and report figures as text, plus an error flag and message for
 * failed entries. getId returns campaign_id as the identifier.
 */
package com.ralnovel.app.bean;

/**
 * 
 * Class: Campaign
 * Description: 推广计划及其报表数据（数值以文本保存；出错时只带is_error与error_msg）
 */
public class Campaign extends Base {

	private String report_date;

	private String campaign_id;

	private String campaign_name;

	private String budget;

	private String status;

	/**
	 * Impression, click and cost are kept as text exactly as received, and nothing in this class
	 * parses them into numbers.
	 */
	private String impression;

	private String click;

	private String cost;

	/**
	 * A Boolean object rather than a primitive, so it reads null, not false, until it is set.
	 */
	private Boolean is_error;

	private String error_msg;

	/**
	 * 计划以campaign_id为标识
	 */
	public String getId() {
		return campaign_id;
	}

	public void setReport_date(String report_date) {
		this.report_date = report_date;
	}

	public String getCampaign_id() {
		return campaign_id;
	}

	public void setCampaign_id(String campaign_id) {
		this.campaign_id = campaign_id;
	}

	public String getCampaign_name() {
		return campaign_name;
	}

	public void setCampaign_name(String campaign_name) {
		this.campaign_name = campaign_name;
	}

	public String getBudget() {
		return budget;
	}

	public void setBudget(String budget) {
		this.budget = budget;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getImpression() {
		return impression;
	}

	public void setImpression(String impression) {
		this.impression = impression;
	}

	public String getClick() {
		return click;
	}

	public void setClick(String click) {
		this.click = click;
	}

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public Boolean getIs_error() {
		return is_error;
	}

	public void setIs_error(Boolean is_error) {
		this.is_error = is_error;
	}

	public String getError_msg() {
		return error_msg;
	}

	public void setError_msg(String error_msg) {
		this.error_msg = error_msg;
	}
}
