/*
 * Stores one earlier login (name, password text and service flag), fixed at construction and
 * exposed through getters only.
 */
package com.ralnovel.app.bean;

/**
 * 
 * Class: Suggest
 * Description: 历史登录账号（密码为加密后的文本，未记住时为空）
 */
public class Suggest extends Base {

	private String loginName;

	/**
	 * AESEncryptorUtils.decrypt turns the empty text stored for an unremembered password into an
	 * empty string.
	 */
	private String password;

	private Boolean isService;

	public Suggest(String loginName, String password, Boolean isService) {
		this.loginName = loginName;
		this.password = password;
		this.isService = isService;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getPassword() {
		return password;
	}

	public Boolean getIsService() {
		return isService;
	}
}
