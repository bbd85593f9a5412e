/*
 * Stand-in for the QQ SDK: the QQ session that Tencent hands to UserInfo and QQShare.
 */
package com.tencent.connect.auth;

public class QQToken {
}
