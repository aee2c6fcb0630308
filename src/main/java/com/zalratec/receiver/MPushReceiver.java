/*
 * Handles push-service callbacks: tapping a notification opens the loading screen. On a successful
 * registration the device key is set as the alias, and push is resumed or paused to match the
 * enable-push setting. Other command results are only logged, and pass-through and arrival
 * messages are ignored.
 */
package com.zalratec.receiver;

import android.content.Context;
import android.content.Intent;

import com.zalratec.activity.LoadingActivity;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.UserManager;
import com.utils.log.Log.Logger;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.List;

public class MPushReceiver extends PushMessageReceiver {

	private static final String LOG_TAG = MPushReceiver.class.getSimpleName();


	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {

	}

	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		Intent intent = new Intent(context, LoadingActivity.class);
		// Needed to start an activity from a receiver context, which is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {

	}

	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {

        Logger.info(LOG_TAG, "onReceiveRegisterResult is called. " + miPushCommandMessage.toString());

    }

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
        Logger.info(LOG_TAG, "onCommandResult is called. " + message.toString());

       String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// The first two command arguments, or null when absent; only the accept-time branch uses
		// them, in its log line.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
		if ("register".equals(command)) {
			// The success log is written only when getResultCode() returns 0; otherwise nothing happens.
			if (message.getResultCode() == 0) {
                // Sets the device key as this device's push alias; the set-alias branch below logs
                // that command's outcome.
                MiPushClient.setAlias(context, UserManager.getDeviceKey(), null);
                // Push counts as on when the enable-push setting has never been saved.
                boolean pushOn = ConfigManager.getBoolean2("enable-push", true);
                if (pushOn) {
                    MiPushClient.resumePush(context, null);
                } else {
                    MiPushClient.pausePush(context, (String) null);
                }

                Logger.info(LOG_TAG, "regiter succ");
			}
		} else if ("set-alias".equals(command)) {
			if (message.getResultCode() == 0) {
                Logger.info(LOG_TAG, "set alias succ");
			}
		} else if ("accept-time".equals(command)) {
			if (message.getResultCode() == 0) {
                Logger.info(LOG_TAG, "set time succ:" + cmdArg1 + " - " + cmdArg2);
			}
		}

	}
}
