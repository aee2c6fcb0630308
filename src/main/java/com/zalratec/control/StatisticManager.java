/*
 * Reports each app start to the STATISTIC_REPORT_URL endpoint through ComDataGetter, marked
 * first_install for the first report after a fresh install and open for the rest.
 */
package com.zalratec.control;

import com.zalratec.ReaderApplication;
import com.utils.DeviceUtil;
import com.utils.NetUtils;
import com.utils.config.Config;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log;

public class StatisticManager {

    private static StatisticManager mInstance = null;

    private StatisticManager() {
    }

    public static StatisticManager getInstance() {
        if (mInstance == null) {
            mInstance = new StatisticManager();
        }
        return mInstance;
    }

    // 上报运行状态
    public void reportAppRun() {
        // The global flag is cleared once read, so within this process only the first call reports
        // first_install.
        String action = Config.gIsFirstInstall ? "first_install" : "open";
        if (Config.gIsFirstInstall) {
            Config.gIsFirstInstall = false;
        }

        String reportUrl = getReportUrl(action);
        ComDataGetter.getInstance().asyncGet(reportUrl, mReportCallback, 1);
    }

    /**
     * Results are only logged; a failed report is not retried.
     */
    private ComDataGetter.Callback mReportCallback = new ComDataGetter.Callback() {
        @Override
        public void success(String value) {
            Log.info("mReportCallback", "success:"+value);
        }

        @Override
        public void failure(String err) {
            Log.info("mReportCallback", "failure:"+err);
        }
    };

    private String getReportUrl(String action) {
        // The template is filled in order with source, action, channel, version name, device
        // verify id, network type as text and device model.
        return UrlConfigManager.getInstance().getFormatUrl("STATISTIC_REPORT_URL", Config.NOVEL_SRC, action,
                Config.NOVEL_CHANNEL, ReaderApplication.getPackageInfo().versionName, DeviceUtil.getVerifyId(), ""+NetUtils.getNetworkType(), DeviceUtil.getModel());
    }
}
