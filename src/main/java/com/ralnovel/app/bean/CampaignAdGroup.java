/*
 * Mutable holder for one ad group's fields, kept as strings except the int group total; each
 * private field has a final getter and setter that store and return the value unchanged, with no
 * parsing or checks.
 */
package com.ralnovel.app.bean;

public class CampaignAdGroup extends Entity {

	/**
	 * Public status literals, online and offline, that callers can compare with
	 * getOnline_status(); the setter itself accepts any string.
	 */
	public static final String CAMPAIGNGROUP_STATUS_ONLINE = "online";
	public static final String CAMPAIGNGROUP_STATUS_OFFLINE = "offline";

	private String adgroup_avatar;

	private String adgroup_title;

	private String adgroup_id;

	private String campaign_id;

	/**
	 * Category ids share one string field, so splitting them into separate ids is left to the
	 * caller.
	 */
	private String category_ids;

	/**
	 * Prices are kept as text, so the holder does no numeric parsing or range checking; callers
	 * must convert before comparing or summing values.
	 */
	private String default_price;

	/**
	 * Flag stored as a string rather than a boolean, so its accepted values are whatever the
	 * caller sets.
	 */
	private String is_nonsearch_default_price;

	/**
	 * Timestamps here and in create_time are plain strings with no format enforced.
	 */
	private String modified_time;

	private String nick;

	private String nonsearch_max_price;

	private String nonsearch_status;

	private String create_time;

	private String num_iid;

	private String offline_type;

	private String online_status;
	
	/**
	 * Only numeric field: it reads 0 when never set, so 0 cannot be told apart from an unset
	 * total.
	 */
	private int totalgroups;

	/**
	 * Accessors are final, so a subclass cannot override them to add conversion or validation.
	 */
	public final String getAdgroup_avatar() {
		return adgroup_avatar;
	}
	public final void setAdgroup_avatar(String adgroup_avatar) {
		this.adgroup_avatar = adgroup_avatar;
	}
	public final String getAdgroup_title() {
		return adgroup_title;
	}
	public final void setAdgroup_title(String adgroup_title) {
		this.adgroup_title = adgroup_title;
	}
	public final String getAdgroup_id() {
		return adgroup_id;
	}
	public final void setAdgroup_id(String adgroup_id) {
		this.adgroup_id = adgroup_id;
	}
	public final String getCampaign_id() {
		return campaign_id;
	}
	public final void setCampaign_id(String campaign_id) {
		this.campaign_id = campaign_id;
	}
	public final String getCategory_ids() {
		return category_ids;
	}
	public final void setCategory_ids(String category_ids) {
		this.category_ids = category_ids;
	}
	public final String getDefault_price() {
		return default_price;
	}
	public final void setDefault_price(String default_price) {
		this.default_price = default_price;
	}
	public final String getIs_nonsearch_default_price() {
		return is_nonsearch_default_price;
	}
	public final void setIs_nonsearch_default_price(
			String is_nonsearch_default_price) {
		this.is_nonsearch_default_price = is_nonsearch_default_price;
	}
	public final String getModified_time() {
		return modified_time;
	}
	public final void setModified_time(String modified_time) {
		this.modified_time = modified_time;
	}
	public final String getNick() {
		return nick;
	}
	public final void setNick(String nick) {
		this.nick = nick;
	}
	public final String getNonsearch_max_price() {
		return nonsearch_max_price;
	}
	public final void setNonsearch_max_price(String nonsearch_max_price) {
		this.nonsearch_max_price = nonsearch_max_price;
	}
	public final String getNonsearch_status() {
		return nonsearch_status;
	}
	public final void setNonsearch_status(String nonsearch_status) {
		this.nonsearch_status = nonsearch_status;
	}
	public final String getCreate_time() {
		return create_time;
	}
	public final void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
	public final String getNum_iid() {
		return num_iid;
	}
	public final void setNum_iid(String num_iid) {
		this.num_iid = num_iid;
	}
	public final String getOffline_type() {
		return offline_type;
	}
	public final void setOffline_type(String offline_type) {
		this.offline_type = offline_type;
	}
	public final String getOnline_status() {
		return online_status;
	}
	public final void setOnline_status(String online_status) {
		this.online_status = online_status;
	}
	public final int getTotalgroups() {
		return totalgroups;
	}
	public final void setTotalgroups(int totalgroups) {
		this.totalgroups = totalgroups;
	}

}
