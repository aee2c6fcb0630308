/*
 * Connects the push kernel to the app's modules. After a connect with the user's qid, raw JSON
 * messages arrive through OnMessageArrived. A message is dropped when the search switch is off,
 * when it cannot be parsed, or when PushMsgFilter has already seen its id. Otherwise its id is
 * recorded and its arrival is counted. The message is then routed by module name to the one
 * listener registered for that name and delivered on the main thread. A floating-ball message is
 * rerouted to the notify module when the floating ball is off. Connection callbacks are passed on
 * to an optional listener.
 */
package com.qihoo.haosou.service.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.qihoo.haosou._public.funccount.UrlCount;
import com.qihoo.haosou._public.push.PushConnectedListener;
import com.qihoo.haosou._public.push.PushMessage;
import com.qihoo.haosou._public.push.PushMessageListener;
import com.qihoo.haosou._public.push.PushResponseBase;
import com.qihoo.haosou.core.UiSetting;
import com.qihoo.haosou.msearchpublic.util.HashUtil;
import com.qihoo.haosou.msearchpublic.util.Logger;
import com.qihoo.haosou.push.MSearchPushKernel;

import java.util.HashMap;
import java.util.Map;

public class PushClient implements MSearchPushKernel.PushMsgListener {

	/**
	 * Product and host strings are handed to the kernel on every connect.
	 */
	private String push_Product = "csearch_app";
	private String push_Host = "push.service.example";
	private Context mContext;
	private MSearchPushKernel PushClient;
	/**
	 * Stays empty until the first successful HashUtil lookup. After that it is cached and also
	 * used when saving filter ids.
	 */
	private String mQid = "";
	/**
	 * Holds one listener per module name. Keys are compared with the module string, or the
	 * rerouted notify name.
	 */
	private Map<String, PushMessageListener> mMsgDisPatch = new HashMap<String, PushMessageListener>();
	private PushMsgFilter mMsgFilter;
	/**
	 * Bound to the main looper, so listeners run on the UI thread whatever thread the kernel calls
	 * back on.
	 */
	private Handler mMsgHandler;
	private UiSetting mUISetting;
    private PushConnectedListener mConnectedListener;

	public PushClient(Context context) {
		this.mContext = context;
		this.PushClient = new MSearchPushKernel(mContext, this);
		this.mMsgFilter = new PushMsgFilter(this.mContext);
		this.mMsgHandler = new Handler(Looper.getMainLooper());
		this.mUISetting = UiSetting.getInstance(mContext);
	}

	/**
	 * Returns false without contacting the kernel when no qid can be found. The filter is loaded
	 * before connecting, so duplicate checks already work for the first message.
	 */
	public boolean ConnectToPushServer() {
		if (TextUtils.isEmpty(this.mQid)) {
			this.mQid = HashUtil.getQid(mContext);
		}
		if (TextUtils.isEmpty(this.mQid)) {
			return false;
		}
		this.mMsgFilter.LoadMsgFilterFromFile(mQid);
		return PushClient.ConnectToPushServer(this.mQid, push_Product, push_Host);
	}

	public void DisConnectFromServer() {
		this.PushClient.DisConnectToServer();
	}

	/**
	 * The first registration wins. A second listener for the same module is refused with false and
	 * not stored.
	 */
	public boolean RegPushMsgListener(String module_type,
			PushMessageListener listener) {
		if (this.mMsgDisPatch.containsKey(module_type)) {
			return false;
		} else {
			this.mMsgDisPatch.put(module_type, listener);
			return true;
		}
	}
	
	/**
	 * The listener is compared by reference, so only the instance that was registered can remove
	 * itself.
	 */
	public boolean UnRegPushMsgListener(String module_type,
			PushMessageListener listener) {

		if (!this.mMsgDisPatch.containsKey(module_type)) {
			return false;
		} else {
			if (mMsgDisPatch.get(module_type) == listener) {
				mMsgDisPatch.remove(module_type);
				return true;
			}

			return false;
		}
	}

	@Override
	public void OnMessageArrived(long push_msg_id, String push_msg) {
		if(TextUtils.isEmpty(push_msg)){
			return;
		}

		// 检查Msearch海搜开关是否开启，如果没有打开直接拒绝推送消息
		if (this.mUISetting != null && !this.mUISetting.isMsearchEnabled()) {
			return;
		}

		Gson gson = new Gson();
		PushResponseBase base;
		try {
			// The TypeToken parses the text as a plain PushResponseBase. Module-specific payloads
			// are parsed again by each listener from the raw string.
			base = gson.fromJson(push_msg,
					new TypeToken<PushResponseBase>(){}.getType());
		} catch (JsonSyntaxException ex) {
			Logger.error("push","push receive error!!!"+ex.getMessage());
			return;
		}

		if (null == base) {
			return;
		}

		// 去重，过滤
		if (this.mMsgFilter.IsHasMsgId(base.getId())) {
			return;
		}

		Logger.debug("push", "base=" + base.toString());

		// The id is recorded before the module check, so a message without a module, or with no
		// listener, is still marked as seen.
		this.mMsgFilter.PutMsgId(base.getId(), mQid);

		final String module_name = base.getModule();
		if(TextUtils.isEmpty(module_name)){
			return;
		}
		//统计push消息达到
		UrlCount.sendPushArrived(base.getQuery(), module_name, base.getPushid());

		// 如果未开启悬浮球，将MFLOAT的module值强制转换为NOTIFY
		String moduleValue = null;
		// Example: a message whose module is the floating-ball module, arriving while the float
		// setting is off, is dispatched under MOD_MNOTIFY's name instead.
		if (PushMessage.module.GetModule(base.getModule()) == PushMessage.module.MOD_MFLOAT && !this.mUISetting.isFloatEnabled()) {
			moduleValue = PushMessage.module.MOD_MNOTIFY.getName();
			Logger.debug("push", "module->NOTIFY");
		}
		else {
			moduleValue = module_name;
		}

		// With no listener for the module, the message is dropped after being recorded and
		// counted.
		PushMessageListener pushlistener = mMsgDisPatch.get(moduleValue);
		if (null != pushlistener) {
			PushMsgRunAble RunTask = new PushMsgRunAble(base, push_msg, pushlistener);
			mMsgHandler.post(RunTask);
		}
	}

	@Override
	public void OnConnectedToServer() {
        if (mConnectedListener != null) {
            mConnectedListener.onConnected();
        }
	}

    public void setConnectedListener(PushConnectedListener listener) {
        mConnectedListener = listener;
    }

	/**
	 * Carries the parsed header and the raw text together, so the listener can run on the main
	 * thread with both.
	 */
	class PushMsgRunAble implements Runnable {

		private PushResponseBase base;
		private String push_msg;
		private PushMessageListener listener;
		
		public PushMsgRunAble(PushResponseBase base, String push_msg,
				PushMessageListener listener) {
			this.base = base;
			this.push_msg = push_msg;
			this.listener = listener;
		}

		@Override
		public void run() {
			listener.OnMessage(base, push_msg);
		}
		
	}
}
