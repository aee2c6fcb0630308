/*
 * Holds a session key and token, both null; nothing here sets or reads them.
 */
package com.zalratec.uc.jingyu;

public class UserInfoImpl implements UserInfo2 {

	private String sessionKey = null;
	private String sessionToken = null;

	public UserInfoImpl() {

	}


}
