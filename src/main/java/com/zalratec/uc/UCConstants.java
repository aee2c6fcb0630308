/*
 * Holds the intent and bundle keys and type codes shared by the sign-in screens, and builds the
 * argument Bundle that UCActivity passes to its parent class.
 */
package com.zalratec.uc;

import android.os.Bundle;

import com.utils.config.AppConfig;

public class UCConstants {
	
	public static String userOpKey = "user_op";
	public static int typeLogin = 1;
	public static int typeRegister = 2;
	
	public static String initUserKey = "init_user";
	
	// 邮箱注册的方式
	public static String emailRegTypeKey = "email_reg_type";
	public static int emailTypeOne = 1;
	public static int emailTypeTwo = 2;
	public static int emailTypeThree = 3;
	
	public static String supportOverseaKey = "support_oversea";
	// 是否支持海外手机注册和修改
	public static boolean supportOverseaDefault = false;
	
	public static Bundle buildLoginBundle(int type, String initUser) {
    	// Email type and oversea support come from AppConfig, not from the constants here.
    	return buildBundle(type, AppConfig.defaultEmailRegType, initUser, AppConfig.supportOversea);
    }
	
	public static Bundle buildBundle(int type, int emailType,
			String initUser, boolean supportOversea) {
		Bundle args = new Bundle();
		
		// Only typeLogin gets add_type 255 and the "s" head icon size; typeRegister or any other
		// value gets 65280.
		if (type == typeLogin) {
			args.putInt("add_type", 255);
			args.putString("user_head_icon_size", "s");
		} else {
			args.putInt("add_type", 65280);
		}
		
		// Example: emailTypeOne sets both email keys to 255, emailTypeThree sets add_email_type
		// 255 and add_email 65280, and emailTypeTwo or any unknown value sets both to 65280.
		if (emailType == emailTypeOne) {
			args.putInt("add_email_type", 255);
			args.putInt("add_email", 255);
		} else if (emailType == emailTypeThree) {
			args.putInt("add_email_type", 255);
			args.putInt("add_email", 65280);
		} else {
			args.putInt("add_email_type", 65280);
			args.putInt("add_email", 65280);
		}
		args.putString("init_user", initUser);
		// 是否支持海外手机注册和修改, true表示支持
		args.putBoolean("support_oversea_type", supportOversea);
		args.putString("client_auth_from", "YOUR_CLIENT_AUTH_FROM");
		args.putString("client_auth_sign_key", "YOUR_SIGN_KEY");
		args.putString("client_auth_crypt_key", "YOUR_CRYPT_KEY");
		return args;
	}

}
