/*
 * Serializable holder for one message as shown on the message screens. MessageListAty fills it
 * from a database row, and MessageAty receives it through the "ChatItem" intent extra. Plain
 * getters and setters only, with no checks on any value.
 */
package cn.lanroren.gsjk.message;

import java.io.Serializable;

public class ChatItem implements Serializable {

	// 类别
	private String category;
	// 附加参数
	private String params;
	// 发言人
	private String uid;
	// 内容
	private String content;
	// 发言时间
	private String time;
	// 消息类型
	private int type;
	// 是否已读
	private boolean read;
	// 消息id
	private int msgId;

	public String getUid() {
		return uid;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean getRead() {
		return read;
	}

	/**
	 * MessageAty treats type 1 as a system message: it shows the system sender name and photo and
	 * hides the gender icon.
	 */
	public int getType() {
		return type;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getParams() {
		return params;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}
}
