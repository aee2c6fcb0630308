/*
 * Builds one HTML diagnostics page and renders it into a single TextView. It lists the supported
 * CPU ABIs, API level, device key, shelf count against its maximum, and filter and rule engine
 * versions. Per-module versions follow, then the recorded network events from Statistic in reverse
 * list order. Network-state entries are colour-coded by connection type, and request entries by
 * HTTP status, with addresses and query strings shown only in debug builds.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.Global;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.UserManager;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.Statistic;
import com.zalratec.util.StringUtils;
import com.utils.TaskUtils;
import com.utils.TimeUtils;
import com.utils.config.AppConfig;
import com.utils.config.ModuleRegistry;

import java.util.List;

import qihoo.cn.purify.PurifyFilter;
import qihoo.cn.b.WapRuleEngine;

public class NetInfoActivity extends BaseActivity {
    /**
     * Target of the rendered HTML; the AutoFind annotation names its view, textview_basic.
     */
    @AutoFind(viewId = R.id.textview_basic)
    TextView infoView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netinfo);
        initLoadingView();
    }
    void initLoadingView(){
        // Snapshot of recorded requests taken before the page is built; if it is null the request
        // section is left out.
        List<Statistic.NetRequestInfo> list = Statistic.getInstance().toArray();
        StringBuilder sb = new StringBuilder();
        sb.append("<h6>支持cpu类型:</h6>");
        // Empty ABI entries are skipped; each remaining one goes on its own line.
        String[] cpus = TaskUtils.getCpuAbis();
        for(String cpu:cpus){
            if(!StringUtils.isEmpty(cpu)){
                sb.append(cpu+"<br>");
            }
        }
        // Every String.format call uses AppConfig.LOCALE, so numbers render the same whatever the
        // device locale.
        sb.append(String.format(AppConfig.LOCALE, "<h6>当前apilevel:%d</h6>",Global.getApiLevel()));
        sb.append(String.format(AppConfig.LOCALE, "<h6>用户uid:%s</h6>", UserManager.getDeviceKey()));
        sb.append(String.format(AppConfig.LOCALE, "<h6>当前书架:%d / %d</h6>", BookshelfController.getInstance().countByArea(-1), AppConfig.MAX_SHELF_SIZE));

        sb.append(String.format(AppConfig.LOCALE, "<h6>净化引擎版本:%d</h6>", PurifyFilter.getInstance().getEngineVersion()));
        sb.append(String.format(AppConfig.LOCALE, "<h6>净化规则版本:%d</h6>", PurifyFilter.getInstance().getRuleVersion()));
        sb.append(String.format(AppConfig.LOCALE, "<h6>PC to WAP版本:%d</h6>", WapRuleEngine.getInstance().getEngineVersion()));
        
        // A null module list just leaves out the per-module version lines.
        List<ModuleRegistry.ModuleInfo> modules = ModuleRegistry.getInstance().getModules();
        if(modules!=null){
            for(ModuleRegistry.ModuleInfo module:modules){
                sb.append(String.format(AppConfig.LOCALE, "<h6>%s版本:%d</h6>", module.getName(), module.getVersion()));
            }
        }

        if(list!=null){
            sb.append("<h6>最近100条网络请求:</h6>");
            // Walks from the last element to the first, so entries appear in reverse list order.
            for(int i=list.size()-1; i>=0; i--){
                Statistic.NetRequestInfo info = list.get(i);

                // Entries whose requestUrl equals the NETSTATUS marker record network changes, and
                // statuCode then holds a NetType value: NONE in red, WIFI in green, anything else
                // in orange.
                if(info.requestUrl.equals("NETSTATUS")){
                    sb.append("<b>网络状态变更为：</b>");
                    if(info.statuCode == CacheJob.NetType.NONE.getValue()){
                        sb.append("<font color=red>无网络");
                    }else if(info.statuCode == CacheJob.NetType.WIFI.getValue()){
                        sb.append("<font color=green>WIFI");
                    }else{
                        sb.append("<font color=orange>数据网络");
                    }
                    sb.append("</font><br>时间："+ TimeUtils.formatTime(info.time)+"<br><br>");
                }else{
                    // Splits at the first "?": for "path/x?a=1" the base is "path/x" and the
                    // params "a=1". No "?", or one at index 0, leaves the whole string as the base
                    // with empty params.
                    int param = info.requestUrl.indexOf("?");
                    String baseUrl = info.requestUrl;
                    String params = "";
                    if (param > 0){
                        baseUrl = info.requestUrl.substring(0, param);
                        params = info.requestUrl.substring(param + 1);
                    }
                    // Only DEBUG builds show the request address and its query; other builds show
                    // just the status and time.
                    if(AppConfig.DEBUG){
                        sb.append("<b>请求:"+baseUrl+"</b><br>返回码：");
                    }else{
                        sb.append("<b>请求 </b><br>返回码：");
                    }
                    // Codes 200–299 are green and everything else red, e.g. 204 is green and 304
                    // red.
                    if(info.statuCode >= 200 && info.statuCode < 300)
                        sb.append("<font color=green>");
                    else
                        sb.append("<font color=red>");
                    sb.append(info.statuCode+"</font> 时间："+TimeUtils.formatTime(info.time)+"<br>");
                    if(AppConfig.DEBUG && !StringUtils.isEmpty(params))
                        sb.append("<small>"+params+"</small>");
                    sb.append("<br><br>");

                }
            }
        }
        // Html.fromHtml turns the tags built above into styled text.
        infoView.setText(Html.fromHtml(sb.toString()));
    }
}
