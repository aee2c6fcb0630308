package com.zalratec.utils;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

/**
 * 获取系统信息的工具类
 *
 */
public class PhoneInfo {
    private TelephonyManager mTeleManager;

    private static PhoneInfo phoneInfo = null;

    /**
     * Lazy singleton. Only the first caller's context is used; later contexts are ignored.
     */
    public static PhoneInfo getInstance(Context context) {
        if (phoneInfo == null) {
            phoneInfo = new PhoneInfo(context);
        }
        return phoneInfo;
    }

    private PhoneInfo(Context context) {
        // Only the TelephonyManager is kept, not the context.
        mTeleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    // 唯一的设备ID：
    // GSM手机的 IMEI 和 CDMA手机的 MEID.
    public String getDeviceId() {
        // Reading the device ID or line number needs the phone-state permission, otherwise the
        // platform throws SecurityException. The line number may be null or empty.
        return mTeleManager.getDeviceId();
    }

    // 本机号码
    public String getLine1Number() {
        // May be null or empty when the SIM does not expose it.
        return mTeleManager.getLine1Number();
    }

    // 当前使用的网络类型：
    // 例如： NETWORK_TYPE_UNKNOWN 网络类型未知 0
    // NETWORK_TYPE_GPRS GPRS网络 1
    // NETWORK_TYPE_EDGE EDGE网络 2
    // NETWORK_TYPE_UMTS UMTS网络 3
    // NETWORK_TYPE_HSDPA HSDPA网络 8
    // NETWORK_TYPE_HSUPA HSUPA网络 9
    // NETWORK_TYPE_HSPA HSPA网络 10
    // NETWORK_TYPE_CDMA CDMA网络,IS95A 或 IS95B.
    // NETWORK_TYPE_EVDO_0 EVDO网络, revision 0.
    // NETWORK_TYPE_EVDO_A EVDO网络, revision A.
    // NETWORK_TYPE_1xRTT 1xRTT网络
    public int GetNewWorkType() {
        return mTeleManager.getNetworkType();
    }

    // 手机类型
    // 例如： PHONE_TYPE_NONE 无信号
    // PHONE_TYPE_GSM GSM信号
    // PHONE_TYPE_CDMA CDMA信号
    public int getPoneType() {
        return mTeleManager.getPhoneType();
    }

    // 服务商名称：
    // 例如：中国移动、联通
    // SIM卡的状态必须是 SIM_STATE_READY(使用getSimState()判断).
    public String getSimOperatorName() {
        return mTeleManager.getSimOperatorName();
    }

    // 通话状态
    public int getCallState() {
        return mTeleManager.getCallState();
    }

    // 返回当前移动终端的位置
    // 返回值 CdmaCellLocation 或 GsmCellLocation
    // 如果该信息不可用将返回一个空值 NULL
    public CellLocation getCellLocation() {
        return mTeleManager.getCellLocation();
    }

    // 设备软件版本号
    public String getDeviceSoftwareVersion() {
        return mTeleManager.getDeviceSoftwareVersion();
    }

}
