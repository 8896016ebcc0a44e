/*
 * Filter value pairing a campaign status string with a count, set through either the two-argument
 * constructor or the final setters.
 */
package com.ralnovel.app.bean;

/**
 * 
 * Class: CampaignFilter
 * Description: 推广计划的列表的过滤器对象
 */
public class CampaignFilter extends Entity{

	private String camstatus;
	
	/**
	 * Defaults to 0 when built with the no-argument constructor.
	 */
	private int camcount;
	
	public CampaignFilter() { }
	
	public CampaignFilter(String _camstatus, int _camcount) {
		this.camstatus = _camstatus;
		this.camcount = _camcount;
	}

	public final String getCamstatus() {
		return camstatus;
	}

	public final void setCamstatus(String camstatus) {
		this.camstatus = camstatus;
	}

	public final int getCamcount() {
		return camcount;
	}

	public final void setCamcount(int camcount) {
		this.camcount = camcount;
	}
	
}
