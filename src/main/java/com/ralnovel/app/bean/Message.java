/*
 * Holds one notice: its kind, read state and delete state as ints, and its time as text.
 */
package com.ralnovel.app.bean;

/**
 * 
 * Class: Message
 * Description: 通知消息（type 0 系统消息、1 账户消息；status 0 未读、1 已读；delstatus 0 未删除）
 */
public class Message extends Base {

	/**
	 * An int defaults to 0, so a message whose type was never set reads as a system message.
	 */
	private int type;

	private String id;

	private String title;

	private String content;

	private String notiDate;

	/**
	 * An unset status is 0, which reads as unread.
	 */
	private int status;

	private int delstatus;

	private String userid;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getNotiDate() {
		return notiDate;
	}

	public void setNotiDate(String notiDate) {
		this.notiDate = notiDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setDelstatus(int delstatus) {
		this.delstatus = delstatus;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}
}
