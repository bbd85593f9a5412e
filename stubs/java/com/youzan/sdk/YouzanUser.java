/*
 * Stand-in for the Youzan shop SDK (not served by a registry): the user handed to
 * YouzanSDK.asyncRegisterUser, only the setters YouZhanWebViewAty calls.
 */
package com.youzan.sdk;

public class YouzanUser {
	private String userId;
	private int gender;
	private String nickName;
	private String userName;
	private String avatar;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
