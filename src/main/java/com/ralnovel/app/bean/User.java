/*
 * Mutable user record holding identity, token, money and warning fields; most accessors use
 * camelCase names that differ from the underscored field names, such as getUserId reading user_id.
 */
package com.ralnovel.app.bean;

public class User extends Entity{

	private String user_name;
	
	private String access_date;
	
	private String user_id;
	
	private String subuser_name;
	
	/**
	 * Boxed flags is_service and haswarn are null until set, so unboxing the results of
	 * getIsService or getHaswarn to boolean throws NullPointerException.
	 */
	private Boolean is_service;
	
	/**
	 * Budget, balance and remainDays are strings, so no numeric parsing or range checks happen
	 * here.
	 */
	private String budget; 
	
	private String accessToken;
	
	private String balance;
	
	private Boolean haswarn; 

	/**
	 * Primitive count that reads 0 when never set.
	 */
	private int warndays;
	
	private String remainDays;
	
	public final String getRemainDays() {
		return remainDays;
	}

	public final void setRemainDays(String remainDays) {
		this.remainDays = remainDays;
	}

	public final Boolean getHaswarn() {
		return haswarn;
	}

	public final void setHaswarn(Boolean haswarn) {
		this.haswarn = haswarn;
	}

	public final int getWarndays() {
		return warndays;
	}

	public final void setWarndays(int warndays) {
		this.warndays = warndays;
	}
	
	/**
	 * Budget, token and balance accessors are not final, so subclasses may override them, while
	 * the rest are final.
	 */
	public String getBudget() {
		return budget;
	}
	public void setBudget(String budget) {
		this.budget = budget;
	}
	
	public final Boolean getIsService() {
		return is_service;
	}
	public final void setIsService(Boolean is_service) {
		this.is_service = is_service;
	}
	public final String getSubUserName() {
		return subuser_name;
	}
	public final void setSubUserName(String subuser_name) {
		this.subuser_name = subuser_name;
	}
	
	public final String getUserId() {
		return user_id;
	}

	public final void setUserId(String user_id) {
		this.user_id = user_id;
	}

	public final String getAccessDate() {
		return access_date;
	}

	public final void setAccessDate(String access_date) {
		this.access_date = access_date;
	}

	public final String getUserName() {
		return user_name;
	}

	public final void setUserName(String user_name) {
		this.user_name = user_name;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	public String getBalance() {
		return balance;
	}
	public void setBalance(String balance) {
		this.balance = balance;
	}
	
}
