/*
 * Sub-account holder with an id, a name and a separately set access token.
 */
package com.ralnovel.app.bean;

/**
 * 
 * Class: SubAccount
 * Description: 子账户
 */
public class SubAccount extends Entity{

	private String subuid;
	
	private String subuname;
	
	/**
	 * Neither constructor sets it, so it is null until setAccess_token is called.
	 */
	private String access_token;
	
	public SubAccount() {
		
	}
	
	public SubAccount(String _subuid, String _subuname) {
		this.subuid = _subuid;
		this.subuname = _subuname;
	}
	
	/**
	 * These accessors are not final, so subclasses may override them.
	 */
	public String getSubuid() {
		return subuid;
	}
	public void setSubuid(String subuid) {
		this.subuid = subuid;
	}
	public String getSubuname() {
		return subuname;
	}
	public void setSubuname(String subuname) {
		this.subuname = subuname;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}
	
}
