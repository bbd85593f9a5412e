/*
 * Holds two WeChat invite transaction prefixes, both built from invitePrefix, and two login tags,
 * one for QQ and one for WeChat.
 */
package cn.lanroren.share;

public class ShareConstants {
	public static String invitePrefix = "Invite";
	public static String inviteWxSession = invitePrefix + "WXSceneSession";
	public static String inviteWxTimeline = invitePrefix + "WXSceneTimeline";
	
	public static String qqLoginTag="QQLogin";
	public static String wxLoginTag="WXLogin";
	
}
