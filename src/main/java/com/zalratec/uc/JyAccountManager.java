/*
 * Sends profile edits (avatar as Base64, nickname) to a modify endpoint and, on success, copies
 * the returned account data into the shared PersonalInfo held by UserManager. Each public update
 * builds a one-field map. postUpdate adds the session fields u and s plus business and token. The
 * wrapping HttpCallback parses the reply before forwarding success or failure to the caller's
 * callback.
 */
package com.zalratec.uc;

import android.content.Context;

import com.google.gson.Gson;
import com.zalratec.control.UserManager;
import com.zalratec.uc.jingyu.Rot13UrlDecoder;
import com.zalratec.uc.jingyu.UserInfoImpl;
import com.zalratec.uc.jingyu.UserInfoManager;
import com.zalratec.uc.jingyu.UserInforUBean;
import com.zalratec.util.Base64Utils;
import com.utils.HttpClient;
import com.utils.log.Log.LogUtils;
import com.utils.config.AppConfig;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JyAccountManager {

	/**
	 * Created lazily by getInstance, so the first call also runs the constructor's UserInfoManager
	 * setup.
	 */
	private static JyAccountManager instance;
	
	/**
	 * The endpoint is chosen once, when the class loads, by AppConfig.isDebug.
	 */
	public static final String modifyUrl = AppConfig.isDebug ? "http://203.0.113.10:8081/modify" : "https://uc.example/modify";

	public static JyAccountManager getInstance() {
        if (instance == null) {
            instance = new JyAccountManager();
        }
        return instance;
    }
	
	private JyAccountManager() {
		UserInfoManager.getInstance().setUserInfo(new UserInfoImpl());
	}
	
	public void updateHeadPic(Context context, String headBase64, HttpClient.HttpCallback callback) {
		HashMap<String, String> params = new HashMap<>();
		params.put("picbase64", headBase64);
		postUpdate(context, params, callback);
	}
	
	public void updateNickname(Context context, String nickname, HttpClient.HttpCallback callback) {
		HashMap<String, String> params = new HashMap<>();
		params.put("nickname", nickname);
		postUpdate(context, params, callback);
	}
	
	/**
	 * addCommonParams changes the caller's map in place, so the same map also carries u, s,
	 * business and token.
	 */
	private void postUpdate(Context context, HashMap<String, String> params, HttpClient.HttpCallback callback) {
		addCommonParams(params);
		HttpClient.getInstance().post(context, modifyUrl, params, new HttpClient.HttpCallback() {
			
			@Override
			public void onSuccess(String response) {
				LogUtils.Logger.info("JyAccountManager", "updateInfo success");
				try {
					JSONObject json = new JSONObject(response);
					// A nonzero errno is routed through this wrapper's own onFailure, so it is
					// logged and reaches the caller as (errno, msg).
					if(json.getInt("errno") != 0){
						onFailure(json.getInt("errno"), json.getString("msg"));
					}else{
						UserManager.getInstance().getPersonalInfo();
						String u = "";
						String s = "";
						u = json.getJSONObject("data").getString("u");
						s = json.getJSONObject("data").getString("s");
						// The raw u and s are stored before decoding, so they replace the session
						// values sent with the next request even if decoding later fails.
						UserManager.getInstance().getPersonalInfo().setU(u);
						UserManager.getInstance().getPersonalInfo().setS(s);
						try {
							// If decoding fails, u keeps the raw value and Gson parses that
							// instead.
							u = new String(Base64Utils.decode(u), "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						} 
						Gson gson = new Gson();
						UserInforUBean userInforUserBean =gson.fromJson(u, UserInforUBean.class);
						if(userInforUserBean!=null){
							UserManager.getInstance().getPersonalInfo().setNickName(Rot13UrlDecoder.decodeUrl(userInforUserBean.userName));
							UserManager.getInstance().getPersonalInfo().setHeadImg(userInforUserBean.avatarUrl);
							LogUtils.Logger.info("JyAccountManager", "updateInfo: name:" + Rot13UrlDecoder.decodeUrl(userInforUserBean.userName) + "  head:" + userInforUserBean.avatarUrl);
						}
						if (callback!=null) {
							// The caller gets the literal "suc", not the response body; the new
							// values are read back from PersonalInfo.
							callback.onSuccess("suc");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A missing key or a malformed body is reported as code 1.
					onFailure(1, "json parse error");
				}
			}
			
			@Override
			public void onFailure(int code, String message) {
				LogUtils.Logger.info("JyAccountManager", "updateInfo fail:" + message);
				if (callback != null) {
					callback.onFailure(code, message);
				}
				
			}
		});
	}
	
	private HashMap<String, String> addCommonParams(HashMap<String, String> params) {
		params.put("u", UserManager.getInstance().getPersonalInfo().getU());
		params.put("s", UserManager.getInstance().getPersonalInfo().getS());
		params.put("business", "example_business");
		params.put("token", "YOUR_TOKEN");
		return params;
	}
}
