/*
 * Sort setting holding a sort key, a direction string and a nullable checked flag, each exposed
 * through final accessors.
 */
package com.ralnovel.app.bean;

/**
 * 
 * Class: CampaignSort
 * Description: 排序数据对象
 */
public class CampaignSort extends Entity{

	private String camsort; 
	
	private String camdirect;
	
	/**
	 * Boxed flag that stays null until setCamchecked runs, even after the two-argument
	 * constructor; unboxing it to boolean then throws NullPointerException.
	 */
	private Boolean camchecked;
	
	public CampaignSort() {
	
	}
		
	public CampaignSort(String _camsort, String _camdirect){
		this.camsort = _camsort;
		this.camdirect = _camdirect;
	}

	public final String getCamsort() {
		return camsort;
	}

	public final void setCamsort(String camsort) {
		this.camsort = camsort;
	}

	public final String getCamdirect() {
		return camdirect;
	}

	public final void setCamdirect(String camdirect) {
		this.camdirect = camdirect;
	}

	public final Boolean getCamchecked() {
		return camchecked;
	}

	public final void setCamchecked(Boolean camchecked) {
		this.camchecked = camchecked;
	}

	
	
}
