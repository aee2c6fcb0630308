/*
 * Sends one usage report per call to a statistics URL built from a configured template. The
 * behaviour label is "first_install" while AppConfig.firstInstall is set and "open" otherwise; the
 * flag is cleared right after it is read, so only the first report after a fresh install carries
 * that label. The request goes through CachedFetcher asynchronously, and the callback only logs
 * the response or the error.
 */
package com.zalratec.control;

import com.zalratec.ReaderApplication;
import com.utils.ClientInfo;
import com.utils.NetworkUtils;
import com.utils.config.AppConfig;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log.Logger;

public class StatisticsReporter {
    private static StatisticsReporter instance;

    private StatisticsReporter() {
    }

    public static StatisticsReporter getInstance() {
        if (instance == null) {
            instance = new StatisticsReporter();
        }

        return instance;
    }

    public void sendReport(){
        // The label has to be taken before the flag is cleared below, or a first install would be
        // reported as "open".
        String behaviour = AppConfig.firstInstall ? "first_install" : "open";
        if(AppConfig.firstInstall)
            AppConfig.firstInstall=false;

        CachedFetcher.getInstance().fetchAsync(buildReportUrl(behaviour), mReportCallback, 1);
    }

    private String buildReportUrl(String behaviour){
        String productid = "READER_APP";
        String programname = ReaderApplication.getPackageInfo().versionName;
        String channelid = ClientInfo.getChannelId();
        String status = ""+NetworkUtils.getNetworkStatus();
        String city = ClientInfo.getCity();
        // The order of these six values has to match the placeholders of the STATISTIC_REPORT_URL
        // template.
        return UrlConfigManager.getInstance().formatUrl("STATISTIC_REPORT_URL",new Object[]{behaviour,productid,
                programname,channelid,status,city});
    }

    private CachedFetcher.StringCallback mReportCallback = new CachedFetcher.StringCallback() {
        @Override
        public void onResult(String response) {
            Logger.debug("mReportCallback","success:"+response);
        }

        @Override
        public void onError(String message) {
            Logger.debug("mReportCallback","failure:"+message);
        }
    };
}
