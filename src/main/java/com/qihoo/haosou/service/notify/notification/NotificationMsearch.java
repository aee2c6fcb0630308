/*
 * Keeps one ongoing status-bar notification that offers quick search, settings, voice and barcode
 * entry points and, when the hot-word news switch is on, an expanded view with two hot words that
 * rotate. The constructor builds the notification and registers a receiver for the refresh
 * broadcast. If the switch is on, it also listens for hot-word updates. Each refresh broadcast and
 * each hot-word update rebuilds the views through setContetView and re-posts the notification.
 * setContetView always calls refreshHotWords first, which moves a shared index forward, so every
 * rebuild shows the next pair of words. notifyNocation and cancleNocation show or remove the
 * notification and announce it on the event bus. unRegisterRefreshBroadcastReceiver undoes the
 * receiver registration made in the constructor.
 */
package com.qihoo.haosou.service.notify.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.qihoo.haosou.R;
import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou._public.funccount.UrlCount;
import com.qihoo.haosou.core.UiSetting;
import com.qihoo.haosou.core.hotword.model.HotWord;
import com.qihoo.haosou.msearchpublic.config.SearchUrls;
import com.qihoo.haosou.msearchpublic.util.FeatureSwitch;
import com.qihoo.haosou.msearchpublic.util.Logger;
import com.qihoo.haosou.service.intent.SearchIntentFactory;
import com.qihoo.haosou.service.eventdefs.NotificationCancelledEvent;
import com.qihoo.haosou.service.eventdefs.NotificationPostedEvent;
import com.qihoo.haosou.service.notify.NotifyHotWordManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

@SuppressLint("NewApi")
public class NotificationMsearch {

    /**
     * Shared by notify, cancel and the posted/cancelled events, so all of them address the same
     * status-bar entry.
     */
    public static final int notification_id = 999;

    private Context mContext;
    private Notification notification;
    private RemoteViews contentView;
    private NotificationManager notificationManager;
    private RemoteViews bigContentView;
    /**
     * Values for the "src" extra or query parameter, so each entry point can be told apart in the
     * launched screen.
     */
    private String mSRC_SEARCH = "msearch_app_notify_hot_word";
    private String mSRC_VOICE = "msearch_app_notify_voice";
    private String mSRC_CODE = "msearch_app_notify_code";

    UiSetting _InnerUISetting = null;
    /**
     * refreshHotWords shows nothing unless at least this many words exist, and setBigContentView
     * reads exactly indexes 0 and 1.
     */
    private int MAX_HOTWORD_NUM = 2;
    /**
     * Rebuilt by every refreshHotWords call; it holds either no entries or exactly two.
     */
    private List<HotWord> mNewsListShow = new ArrayList<HotWord>();
    /**
     * Start index of the next pair. It survives between refreshes, which is what makes the words
     * rotate.
     */
    private int hotWordIndex;
    private int nextHotWordIndex = 0;

    public NotificationMsearch(Context context) {
        // Every exception is printed and swallowed, so construction never throws.
        try{
            this.mContext = context;
            _InnerUISetting = UiSetting.getInstance(this.mContext);
            initNotification();
            initRefreshReceiver();
            if(FeatureSwitch.isHotWordNewsEnabled()) {
                // The update callback does the same work as the refresh receiver: it rebuilds the
                // views, which advances the hot words, and re-posts under notification_id.
                NotifyHotWordManager.getInstance(this.mContext).setOnUpdateListener(new NotifyHotWordManager.OnUpdateListener() {
                    @Override
                    public void onUpdateFinish() {
                        setContetView();//热词新闻
                        notificationManager.notify(notification_id, notification);
                    }
                });
            }
        }catch (Exception e){
        	e.printStackTrace();
        }
    }

    private void initNotification() {
        try {
            // This pending intent becomes the tap target of the whole notification.
            PendingIntent pendingIntent = createQuickMsearchPendingIntent("com.qihoo.haosou.subscribe.vertical.book.quicksearch", "");
            this.notificationManager = ((NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE));
            createNotification();
            // Plain assignment replaces the flags the builder set, so the auto-cancel flag from
            // setAutoCancel(true) is dropped and the notification stays ongoing.
            this.notification.flags = Notification.FLAG_ONGOING_EVENT;
            this.notification.contentIntent = pendingIntent;
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    private void createNotification() {
        // Title and text are left empty because the custom RemoteViews set in setContetView supply
        // what is shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle("")
                .setContentText("")
                .setTicker(mContext.getResources().getString(R.string.notify_quick_message_ticket))
                .setWhen(0)
                .setSmallIcon(R.drawable.notify_logo)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true);
        this.notification = builder.build();
        // Has to run after build(), because it writes contentView and bigContentView into the
        // built notification.
        setContetView();
    }

    private void setContetView() {
        // Runs first so that mNewsListShow is current before the expanded view is chosen below.
        refreshHotWords();
        this.contentView = new RemoteViews(this.mContext.getPackageName(), R.layout.notification_msearch);
        // When the switch is off, the settings, voice and code views keep whatever visibility the
        // layout declares.
        if(FeatureSwitch.isMultiFunctionEnabled()) {//开启多功能时显示设置、语音入口
            this.contentView.setViewVisibility(R.id.setting_logo, View.VISIBLE);//设置
            this.contentView.setOnClickPendingIntent(R.id.setting_logo, createQuickMsearchPendingIntent("com.qihoo.haosou.subscribe.vertical.book.settingMultiMode", ""));

            this.contentView.setViewVisibility(R.id.voice_logo, View.VISIBLE);//语音
            this.contentView.setOnClickPendingIntent(R.id.voice_logo, createQuickMsearchPendingIntent("com.qihoo.haosou.subscribe.vertical.book.speech", mSRC_VOICE));
            if(FeatureSwitch.isCodeScanEnabled()) {
                this.contentView.setViewVisibility(R.id.code_logo, View.VISIBLE);//二维码
                this.contentView.setViewVisibility(R.id.code_logo_split, View.VISIBLE);//二维码分割线
                this.contentView.setOnClickPendingIntent(R.id.code_logo, createQuickMsearchPendingIntent("com.qihoo.haosou.subscribe.vertical.book.codebar", mSRC_CODE));
            }else {
                this.contentView.setViewVisibility(R.id.code_logo, View.GONE);
                this.contentView.setViewVisibility(R.id.code_logo_split, View.GONE);
                //无二维码，不显示分割线
            }
        }
        this.contentView.setOnClickPendingIntent(R.id.Layout_notify_msearch, createQuickMsearchPendingIntent("com.qihoo.haosou.subscribe.vertical.book.quicksearch", ""));
        this.notification.contentView = this.contentView;
        // If the list is empty, notification.bigContentView is not cleared and keeps the views
        // from an earlier rebuild.
        if(FeatureSwitch.isHotWordNewsEnabled()) {//打开热词新闻提醒且有热词时才配置bigContentView
            if (!mNewsListShow.isEmpty()) {
                this.notification.priority = Notification.PRIORITY_MAX;
                setBigContentView();//热词新闻
            }
        }
    }

    @SuppressLint("NewApi")
    final void setBigContentView() {
        if(!mNewsListShow.isEmpty()) {
            this.bigContentView = new RemoteViews(this.mContext.getPackageName(), R.layout.notification_msearch);
            // refreshHotWords adds either zero or two entries, so a non-empty list makes get(1)
            // valid. The null checks guard against entries returned by the manager being null.
            if(!mNewsListShow.isEmpty() && mNewsListShow.get(0) != null && mNewsListShow.get(1) != null) {
                bigContentView.setTextViewText(R.id.TextView_notify_hotword_1, mNewsListShow.get(0).word);
                bigContentView.setTextViewText(R.id.TextView_notify_hotword_2, mNewsListShow.get(1).word);
                bigContentView.setOnClickPendingIntent(R.id.TextView_notify_hotword_1, createMsearchPendingIntent(mSRC_SEARCH, mNewsListShow.get(0).word));
                bigContentView.setOnClickPendingIntent(R.id.TextView_notify_hotword_2, createMsearchPendingIntent(mSRC_SEARCH, mNewsListShow.get(1).word));
            }
            // Sends the broadcast that refreshBroadCastReceiver handles, which shows the next
            // pair.
            bigContentView.setOnClickPendingIntent(R.id.notification_refresh_hotword, createRefreshPendingIntent());
            bigContentView.setViewVisibility(R.id.setting_logo, View.VISIBLE);//设置
            bigContentView.setOnClickPendingIntent(R.id.setting_logo, createQuickMsearchPendingIntent("com.qihoo.haosou.subscribe.vertical.book.settingMultiMode",""));

            bigContentView.setViewVisibility(R.id.voice_logo, View.VISIBLE);//语音
            bigContentView.setOnClickPendingIntent(R.id.voice_logo, createQuickMsearchPendingIntent("com.qihoo.haosou.subscribe.vertical.book.speech", mSRC_VOICE));
            if(FeatureSwitch.isCodeScanEnabled()) {
                bigContentView.setViewVisibility(R.id.code_logo, View.VISIBLE);//二维码
                bigContentView.setViewVisibility(R.id.code_logo_split, View.VISIBLE);//二维码分割线
                bigContentView.setOnClickPendingIntent(R.id.code_logo, createQuickMsearchPendingIntent("com.qihoo.haosou.subscribe.vertical.book.codebar", mSRC_CODE));
            }else {
                bigContentView.setViewVisibility(R.id.code_logo, View.GONE);
                bigContentView.setViewVisibility(R.id.code_logo_split, View.GONE);
                //无二维码，不显示分割线
            }
            bigContentView.setOnClickPendingIntent(R.id.Layout_notify_msearch, createQuickMsearchPendingIntent("com.qihoo.haosou.subscribe.vertical.book.quicksearch", ""));
            this.notification.bigContentView = this.bigContentView;
        }
    }

    /**
     * With fewer than two words, length becomes 0 and the list stays empty. Example with 5 words
     * and hotWordIndex 0: it shows 0 and 1, then 2 and 3. On the next call nextHotWordIndex is 5,
     * past index 4, so it resets and shows 0 and 1 again. With an odd count, the last word is
     * never shown.
     */
    final void refreshHotWords() {
        mNewsListShow.clear();
        List<HotWord> listHotword = NotifyHotWordManager.getInstance(mContext).getHotWords();
        int length;
        if(listHotword.size() >= MAX_HOTWORD_NUM) {
            length = listHotword.size();
        }else {
            length = 0;
        }
        if(length != 0) {
            nextHotWordIndex = hotWordIndex + 1;
            // The second test alone would be enough, since nextHotWordIndex is always hotWordIndex
            // + 1.
            if (hotWordIndex > length - 1 || nextHotWordIndex > length - 1) {
                //越界则从头开始
                hotWordIndex = 0;
                nextHotWordIndex = hotWordIndex + 1;
            }
            mNewsListShow.add(listHotword.get(hotWordIndex));
            mNewsListShow.add(listHotword.get(nextHotWordIndex));
            // Together with the increment below, this moves the start forward by two, to the word
            // after the pair just shown.
            hotWordIndex = nextHotWordIndex;
            hotWordIndex++;
        }
    }

    /**
     * 创建唤醒手机搜索的PendingIntent
     */
    private PendingIntent createQuickMsearchPendingIntent(String quickAction, String src) {
        // An implicit activity intent resolved by its action. The "quick_search" extra marks it as
        // coming from this notification.
        Intent intent = new Intent();
        intent.setAction(quickAction);
        intent.putExtra("quick_search", "quick_search");
        if(!TextUtils.isEmpty(src)) {
            intent.putExtra("src", src);
        }
        if(quickAction.equals("com.qihoo.haosou.subscribe.vertical.book.settingMultiMode")) {
            // The title is passed as a string resource id, not as text.
            intent.putExtra("mode", 3);
            intent.putExtra("title", R.string.set_quick_search);
        }
        if(quickAction.equals("com.qihoo.haosou.subscribe.vertical.book.codebar")){
            // ACTION_VIEW is used here as an extra key. The "params" map travels as a Serializable
            // HashMap.
            intent.putExtra(Intent.ACTION_VIEW, "com.qihoo.haosou.subscribe.vertical.book.codebar");
            HashMap<String, String> extras = new HashMap<>();
            extras.put("src", "clk_notify_scan");
            intent.putExtra("params", extras);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// All these intents share one request code. Pending intents are matched without their
		// extras, so intents with different actions get separate PendingIntents. Two with the same
		// action share one, and FLAG_UPDATE_CURRENT gives it the extras of the last call.
		PendingIntent pendingintent=PendingIntent.getActivity(this.mContext, R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
        return pendingintent;
    }

      private PendingIntent createMsearchPendingIntent(String src ,String word) {
        // Both hot-word intents are built through this same factory call with the same argument.
        Intent searchIntent = SearchIntentFactory.createIntent("notify_so");

        if(!TextUtils.isEmpty(src)) {
            searchIntent.putExtra("src", src);
        }

          try {
            // If encoding fails, the word is used in the URL as it is.
            word = URLEncoder.encode(word, "utf-8");
          } catch (UnsupportedEncodingException e) {
            Logger.printException(e);
        }
          // The word and src fill the two format slots, and the user info parameters are appended
          // after them.
          String url = String.format(SearchUrls.BASE + SearchUrls.QUERY_FORMAT, word, src) + UrlCount.getUserInfoParam(mContext);

        searchIntent.putExtra("url", url);
        Random rnd = new Random();
        // Extras are not part of pending-intent matching. A fixed code would let the second hot
        // word's URL overwrite the first. A random code from 1 to 10000 keeps the two apart unless
        // both draws are equal.
        int ntfId = 1 + rnd.nextInt(10000);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.mContext, ntfId, searchIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private PendingIntent createRefreshPendingIntent(){
       Intent intent = new Intent("com.qihoo.haosou.notification.refresh");
       int requestCode = 1;

       // The fixed request code and action mean every build returns the same broadcast
       // PendingIntent.
       PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
       return pendingIntent;
   }

    private BroadcastReceiver refreshBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Delivered on the main thread, since the receiver is registered without a Handler.
            if ("com.qihoo.haosou.notification.refresh".equals(intent.getAction())) {
                setContetView();//热词新闻
                notificationManager.notify(notification_id, notification);
            }
        }
    };

   /**
    * Runs from the constructor. The registration lasts until unRegisterRefreshBroadcastReceiver is
    * called.
    */
   private void initRefreshReceiver(){
       IntentFilter refreshfilter = new IntentFilter();
       refreshfilter.addAction("com.qihoo.haosou.notification.refresh");

      this.mContext.registerReceiver(refreshBroadCastReceiver,refreshfilter);
   }

    public void unRegisterRefreshBroadcastReceiver(){

       try {
           if (refreshBroadCastReceiver != null) {
               this.mContext.unregisterReceiver(refreshBroadCastReceiver);
           }
       }catch (IllegalArgumentException e){
           Logger.error("ERROR!!! NotificationMsearch:" +e);
       }
   }

    public void notifyNocation() {
        try {
            this.notificationManager.notify(notification_id, this.notification);
            Logger.debug("Notification", "NotificationMsearch:notify Notification");
            // Subscribers receive the same notification object and id that were posted.
            QEventBus.getEventBus().post(new NotificationPostedEvent(this.notification, notification_id));
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    public void cancleNocation() {
        try {
            this.notificationManager.cancel(notification_id);
            Logger.debug("Notification", "event bus post CloseNotification");
            // Posted after cancel so that listeners can track that the entry has been removed.
            QEventBus.getEventBus().post(new NotificationCancelledEvent(this.notification, notification_id));
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }
}
