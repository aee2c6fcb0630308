/*
 * Process-wide singleton, created on first use with double-checked locking on the class. It keeps
 * one user-info reference, replaced by each setUserInfo call.
 */
package com.zalratec.uc.jingyu;

public class UserInfoManager implements UserInfo2 {

	private static UserInfoManager instance = null;

	private UserInfo2 userInfo = null;

	public static UserInfoManager getInstance() {
		if (instance == null) {
			synchronized (UserInfoManager.class) {
				if (instance == null) {
					instance = new UserInfoManager();
				}
			}
		}
		return instance;
	}

	private UserInfoManager() {

	}

	public void setUserInfo( UserInfo2 userInfo) {
		this.userInfo = userInfo;
	}

}
