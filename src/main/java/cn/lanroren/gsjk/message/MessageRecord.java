/*
 * Serializable record of one message: id, sender uid, type, send time, title, content, params and
 * an int status. Each field has a plain getter and setter with no checks. Compared with ChatItem,
 * it adds a title and a numeric status and has no read flag or category.
 */
package cn.lanroren.gsjk.message;

import java.io.Serializable;

public class MessageRecord implements Serializable {

	private int msgId;
	private String uid;
	private int type;
	private String sendTime;
	private String title;
	private String content;
	private String params;
	private int status;

	public String getUid() {
		return uid;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getParams() {
		return params;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public int getMsgId() {
		return msgId;
	}

	public int getStatus() {
		return status;
	}
}
