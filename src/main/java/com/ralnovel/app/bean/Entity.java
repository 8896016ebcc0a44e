/*
 * Gives subclasses a text id with plain accessors.
 */
package com.ralnovel.app.bean;

/**
 * 实体类：带有本地记录id的数据对象
 */
public abstract class Entity extends Base {

	protected String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
