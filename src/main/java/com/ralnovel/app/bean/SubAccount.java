package com.ralnovel.app.bean;

/**
 * 
 * Class: SubAccount
 * Description: 子账户
 */
public class SubAccount extends Entity{

	private String subuid;
	
	private String subuname;
	
	private String access_token;
	
	public SubAccount() {
		
	}
	
	/**
	 * The second argument becomes subuname; access_token stays null until setAccess_token is
	 * called.
	 */
	public SubAccount(String _subid, String _title) {
		this.subuid = _subid;
		this.subuname = _title;
	}
	
	public String getSubuid() {
		return subuid;
	}
	public void setSubuid(String subid) {
		this.subuid = subid;
	}
	public String getSubuname() {
		return subuname;
	}
	public void setSubuname(String title) {
		this.subuname = title;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}
	
}
