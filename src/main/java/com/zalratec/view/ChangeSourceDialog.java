/*
 * Shows a bottom-anchored dialog for switching a book's source, with up to two ViewPager pages: a
 * list of whole-site sources and a list of sources for the current chapter. showSources or
 * loadSourcesFor builds a SourceParser and calls loadSources. loadSources compares the requested
 * book, chapter and sourceType with the cached lists to pick a request mode (0 = reuse cache, 7 =
 * chapters, 8 = sites, 9 = both) and fetches through CachedFetcher. The fetch callback stores the
 * parsed lists in chapterSources and siteSources, then hands off to the parser, which refreshes
 * the adapters and shows the dialog on the right page. A tap on a list row reports the choice
 * through SourceListener and dismisses the dialog.
 */
package com.zalratec.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.ReaderApplication;
import com.zalratec.control.CachedFetcher;
import com.zalratec.control.HostQualityManager;
import com.zalratec.control.ThemeManager;
import com.zalratec.dialog.BaseDialog;
import com.zalratec.dialog.DialogHelper;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.modal.Book;
import com.zalratec.util.StringUtils;
import com.zalratec.widget.TabIndicator;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;
import com.utils.TimeUtils;
import com.utils.config.UrlConfigManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import qihoo.cn.host.HostResolver;
import qihoo.cn.purify.PurifyFilter;

public class ChangeSourceDialog extends BaseDialog {
    /**
     * Receives the user's choice: onSourceChanged for a whole-site switch, or
     * onChapterSourceSelected with the current chapter's cidx for a single-chapter switch.
     */
    public interface SourceListener {
        public void onSourceChanged(SiteSource _source);

        public void onChapterSourceSelected(String cidx, ChapterSource _source);
    }

    /**
     * Chooses which pages the dialog builds. The defaults give both pages and hide the purify
     * icon; the speed icon is drawn whether or not qualityMark is set.
     */
    public static class DialogOptions {
        public boolean chapterTab = true;
        public boolean siteTab = true;
        public boolean qualityMark = false;   // 是否显示净网图标
    }

    /**
     * One whole-site source row, built from a "sources" JSON item. Its quality comes from
     * HostQualityManager, looked up by the host that HostResolver gives for the site field.
     */
    public static class SiteSource {
        public HostQualityManager.HostQuality quality;
        private String siteName;
        private String sourceId;
        private String lastChapter;
        private String site;
        private int chapterCount;
        private int updateTime;

        public SiteSource(String siteName, String sourceId, String site,
                          String lastChapter, int chapterCount, int updateTime) {
            this.chapterCount = chapterCount;
            this.lastChapter = lastChapter;
            this.siteName = siteName;
            this.sourceId = sourceId;
            this.site = site;
            this.updateTime = updateTime;
            // Quality stays unknown when site is empty, and an unknown quality gives rank 0 and
            // hides the speed icon.
            this.quality = HostQualityManager.HostQuality.HOST_QUALITY_UNKOWN;
            if(!TextUtils.isEmpty(site)) {
                this.quality = HostQualityManager.getInstance().getQualityByHost(HostResolver.getInstance().getHost(site));
            }
        }

        public SiteSource() {
        }

        /**
         * Fills the fields in place from a JSON object. When last_chapter_title is missing or
         * empty it falls back to the "latest" key, and it recomputes quality the same way the
         * constructor does.
         */
        public void parseJson(JSONObject obj) {
            siteName = obj.optString("site_name");
            sourceId = obj.optString("sid");
            site = obj.optString("site");
            lastChapter = obj.optString("last_chapter_title");
            // 兼容旧的字段名称
            if (TextUtils.isEmpty(lastChapter)) {
                lastChapter = obj.optString("latest");
            }
            chapterCount = obj.optInt("chapter_count");
            updateTime = obj.optInt("update_time");
            this.quality = HostQualityManager.HostQuality.HOST_QUALITY_UNKOWN;
            if(!TextUtils.isEmpty(site)) {
                this.quality = HostQualityManager.getInstance().getQualityByHost(HostResolver.getInstance().getHost(site));
            }
        }

        /**
         * Sort key used by SourceParser in ascending order: nice hosts give -1 and sort first, bad
         * hosts give 1 and sort last, and every other quality gives 0 and stays in the middle.
         */
        public int getQualityRank() {
            switch (quality) {
                case HOST_QUALITY_NICE:
                    return -1;
                case HOST_QUALITY_BAD:
                    return 1;
                default:
                    return 0;
            }
        }

        public boolean hasChapters() {
            return chapterCount > 0;
        }

        public int getChapterCount() {
            return chapterCount;
        }

        public String getUpdateText(Context context) {
            return TimeUtils.formatTime(updateTime, context);
        }

        /**
         * An empty site name is shown as the app's best_source string, so rows never have a blank
         * title.
         */
        public String getSiteName() {
            return StringUtils.isEmpty(siteName)
                    ? ReaderApplication.getAppContext().getResources().getString(R.string.best_source) : siteName;
        }

        public String getLastChapter() {
            return lastChapter;
        }

        public String getSite() {
            return site;
        }

        public String getSourceId() {
            return sourceId;
        }
    }

    /**
     * One chapter-level source row from a "sites" JSON item. Its quality is looked up by the full
     * chapter URL, not by host.
     */
    public static class ChapterSource {
        private String mCid;
        private String mCidx;
        private String mUrl;
        private String mSite;
        private String mTitle;
        private HostQualityManager.HostQuality quality;

        public ChapterSource(String _cid, String _cidx, String _site,
                             String _title, String _url) {
            mCid = _cid;
            mCidx = _cidx;
            mUrl = _url;
            mSite = _site;
            mTitle = _title;
            quality = HostQualityManager.HostQuality.HOST_QUALITY_UNKOWN;
            if(!TextUtils.isEmpty(mUrl)) {
                quality = HostQualityManager.getInstance().getQualityByUrl(_url);
            }
        }

        private boolean isNotEmpty(String _str) {
            return (_str != null && _str.length() != 0);
        }

        /**
         * Returns true only when all five fields are non-null and non-empty; parseSources drops
         * any item that fails this check.
         */
        public boolean isComplete() {
            return isNotEmpty(mCid) && isNotEmpty(mCidx) && isNotEmpty(mUrl) &&
                    isNotEmpty(mSite) && isNotEmpty(mTitle);
        }

        public String getCid() {
            return mCid;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getSiteName() {
            return mSite;
        }

        public int getQualityRank() {
            switch (quality) {
                case HOST_QUALITY_NICE:
                    return -1;
                case HOST_QUALITY_BAD:
                    return 1;
                default:
                    return 0;
            }
        }

        @Override
        public String toString() {
            return "mCid:" + mCid + ",mCidx:" + mCidx + ",mUrl:" + mUrl +
                    ",mSite:" + mSite + ",mTitle:" + mTitle;
        }
    }

    /**
     * Turns the change-source response body into a two-slot array: index 0 holds the ChapterSource
     * list and index 1 holds the SiteSource list. Subclasses supply onSuccess and onError to
     * update the UI after ChangeSourceDialog has stored the lists.
     */
    public static abstract class SourceParser implements CachedFetcher.ResultCallback<ArrayList[]> {
        /**
         * Request mode that controls which slots are parsed: 7 parses chapters only, 8 parses
         * sites only, 9 parses both. loadSources overwrites it with its computed mode before each
         * fetch.
         */
        protected int sourceType = 9;
        /**
         * When set to 1, both lists keep the order the server returned; any other value sorts them
         * by quality rank. loadSources sets it from its sourceType argument.
         */
        private int page = 0;

        @Override
        public ArrayList[] convert(String _body) {
            return parseSources(_body);
        }

        public void setSourceType(int type) {
            sourceType = type;
        }

        public void setPage(int pIndex) {
            this.page = pIndex;
        }

        /**
         * Returns null if errno is anything other than 0 (a missing errno counts as 1), if the
         * body fails to parse, or if the mode-specific check fails. Otherwise it returns the pair,
         * and either slot may be null.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public final ArrayList[] parseSources(String _body) {
            final String TAG = "SourceListDialog";
            ArrayList[] pair = new ArrayList[2];
            try {
                JSONObject json = new JSONObject(_body);
                int ret = json.optInt("errno", 1);
                if (ret != 0) {
                    return null;
                }

                // 解析章节源
                if (sourceType == 7 || sourceType == 9) {
                    JSONArray chapList = json.optJSONArray("sites");
                    // An array with a single entry is ignored and its slot stays null, because
                    // this dialog needs the current source plus at least one alternative.
                    if (chapList != null && chapList.length() > 1) {
                        int count = chapList.length();
                        ArrayList<ChapterSource> list = new ArrayList<ChapterSource>(chapList.length());
                        for (int i = 0; i < count; i++) {
                            JSONObject item = chapList.optJSONObject(i);
                            if (item == null) {
                                continue;
                            }
                            ChapterSource source = new ChapterSource(item.optString("cid"), item.optString("cidx"),
                                    item.optString("site"), item.optString("title"), item.optString("url"));
                            if (source.isComplete()) {
                                list.add(source);
                            }
                        }
                        // Collections.sort is stable, so rows with the same rank keep their server
                        // order. For example, ranks [0, -1, 1, 0] become [-1, 0, 0, 1], with the
                        // two 0 rows in their original order.
                        if (this.page != 1) {
                            Collections.sort(list, new Comparator<ChapterSource>() {
                                @Override
                                public int compare(ChapterSource lhs, ChapterSource rhs) {
                                    return lhs.getQualityRank() - rhs.getQualityRank();
                                }
                            });
                        }
                        pair[0] = list;
                    }
                }

                // 解析站点源
                if (sourceType == 8 || sourceType == 9) {
                    JSONArray siteList = json.optJSONArray("sources");
                    if (siteList != null && siteList.length() > 1) {
                        int count = siteList.length();
                        ArrayList<SiteSource> list = new ArrayList<SiteSource>(siteList.length());
                        for (int i = 0; i < count; i++) {
                            JSONObject item = siteList.optJSONObject(i);
                            if (item == null) {
                                continue;
                            }
                            SiteSource source = new SiteSource(item.optString("site_name"),
                                    item.optString("sid"), item.optString("site"),
                                    item.optString("last_chapter_title"),
                                    item.optInt("chapter_count"),
                                    item.optInt("update_time"));
                            // Sites that report zero chapters are left out of the list.
                            if (source.hasChapters()) {
                                list.add(source);
                            }
                        }
                        if (this.page != 1) {
                            Collections.sort(list, new Comparator<SiteSource>() {
                                @Override
                                public int compare(SiteSource lhs, SiteSource rhs) {
                                    return lhs.getQualityRank() - rhs.getQualityRank();
                                }
                            });
                        }
                        pair[1] = list;
                    }
                }

                // 确认一下解析后的数据是有效的，比如相应的数据不能为空。
                if (sourceType == 7) {
                    // In the single-list modes, the whole result is rejected when the wanted list
                    // has at most one entry. Mode 9 skips this check, so it can return a pair with
                    // both slots null.
                    if (pair[0] == null || pair[0].size() <= 1) {
                        pair = null;
                    }
                } else if (sourceType == 8) {
                    if (pair[1] == null || pair[1].size() <= 1) {
                        pair = null;
                    }
                }
            } catch (Exception _e) {
                LogUtils.Logger.error(TAG, _e);
                pair = null;
            }
            return pair;
        }
    }

    private LoadingDialog loadingDialog = null;
    private String encodedTitle = null;
    /**
     * Book id, chapter cidx, chapter id and chapter site of the most recent loadSources call.
     * These feed both the cache-validity check and the request URL.
     */
    private String currentCid = null;
    private String currentSite = null;
    private String currentCidx = null;
    private String currentChapterId = null;
    /**
     * Source id treated as currently selected. Site rows with this id are drawn in orange and
     * tapping them does nothing.
     */
    private String selectedSid = null;
    /**
     * Cached lists from the last fetch. The fetch callback sets each to null when it has one entry
     * or fewer, so a non-null list always holds at least two entries.
     */
    private ArrayList<ChapterSource> chapterSources = null;
    private ArrayList<SiteSource> siteSources = null;
    private LayoutInflater inflater = null;
    private AsyncTask loadTask = null;
    private SourceListener sourceListener = null;
    /**
     * Chapter source highlighted in the chapter list. The fetch callback sets it whenever
     * chapterSources is kept, and chapter rows read it when drawn.
     */
    private ChapterSource selectedChapter = null;
    private Context context;

    private ViewPager viewPager;
    private TabIndicator tabIndicator;
    private PagerAdapter pagerAdapter;
    private SourcePage sitePage;
    private SourcePage chapterPage;
    private ArrayList<SourcePage> pageViews;

    private BaseAdapter chapterAdapter = null;
    private BaseAdapter siteAdapter = null;

    private boolean showChapterTab = false;
    private boolean showSiteTab = false;
    private boolean showQuality = false;

    /**
     * sourceType of the last loadSources call. A different value makes both cached lists count as
     * stale.
     */
    private int sourceType = 0;

    /**
     * Builds the pages from the options before changing the window, then pins the dialog to the
     * bottom edge at full width with its height wrapping the content.
     */
    public ChangeSourceDialog(final Context context, DialogOptions options) {
        super(context, ThemeManager.getInstance().getCurrentThemeResId());
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.showChapterTab = options.chapterTab;
        this.showSiteTab = options.siteTab;
        this.showQuality = options.qualityMark;
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉Dialog title
        setContentView(R.layout.dialog_change_source);
        loadingDialog = new LoadingDialog(context);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabIndicator = (TabIndicator) findViewById(R.id.tabindicator);
        setupTabs();

        Window dialogwindow = getWindow();
        WindowManager.LayoutParams lp = dialogwindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        onWindowAttributesChanged(lp);
        //去掉window默认背景
        dialogwindow.setBackgroundDrawable(null);
        dialogwindow.setWindowAnimations(R.style.BottomPopupAnimation);
        setCanceledOnTouchOutside(true);
        setTypeLocked(true);
    }

    public ChangeSourceDialog(final Context context) {
        this(context, new DialogOptions());
    }

    /**
     * Pages are added in a fixed order: the site page first, then the chapter page. With both
     * pages shown, ViewPager index 0 is sites and index 1 is chapters; with only one page shown,
     * that page is index 0.
     */
    private void setupTabs() {
        pageViews = new ArrayList<>();
        ArrayList<TabIndicator.TabItem> dataList = new ArrayList<TabIndicator.TabItem>();
        if (showSiteTab) {
            sitePage = new SourcePage(context);
            pageViews.add(sitePage);
            // When only the site page exists, it gets the change_source title instead of the list
            // title.
            String title = showChapterTab ? context.getString(R.string.change_list_title) : context.getString(R.string.change_source_title);
            dataList.add(new TabIndicator.TabItem(title, 0));
            setupSiteList();
        }
        if (showChapterTab) {
            chapterPage = new SourcePage(context);
            pageViews.add(chapterPage);
            String title = context.getString(R.string.change_chapter_title);
            dataList.add(new TabIndicator.TabItem(title, 0));
            setupChapterList();
        }
        // The pages are built once and kept in pageViews, so instantiateItem and destroyItem only
        // attach and detach the same views. A page object is its own key.
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(pageViews.get(position), 0);
                return pageViews.get(position);
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(pageViews.get(position));
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

        };
        viewPager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setTitle(dataList);
        viewPager.setOnPageChangeListener(tabIndicator);
        viewPager.setCurrentItem(0);
    }

    /**
     * Creates the chapter adapter over chapterSources and a click handler that reports the tapped
     * source for the current chapter, then closes the dialog.
     */
    private void setupChapterList() {
        chapterAdapter = new BaseAdapter() {
            public Object getItem(int position) {
                return getChapterSource(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public ChapterSource getChapterSource(int position) {
                return chapterSources.get(position);
            }

            public int getCount() {
                return chapterSources == null ? 0 : chapterSources.size();
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                ChapterSource source = getChapterSource(position);
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listview_item_changesource_chapter, parent, false);
                    ChapterHolder holder = new ChapterHolder();
                    holder.siteText = (TextView) convertView.findViewById(R.id.textview_left);
                    holder.titleText = (TextView) convertView.findViewById(R.id.textview_right);
                    holder.purifyIcon = (ImageView) convertView.findViewById(R.id.img_shuidi);
                    holder.qualityIcon = (ImageView) convertView.findViewById(R.id.img_shandian);
                    convertView.setTag(holder);
                }
                ChapterHolder holder = (ChapterHolder) convertView.getTag();
                holder.siteText.setText(source.mSite);
                holder.titleText.setText(source.mTitle);
                // A row is highlighted when its site name equals that of selectedChapter, so two
                // rows from the same site are both shown in orange.
                if (selectedChapter.getSiteName().equals(source.getSiteName())) {
                    holder.siteText.setTextColor(context.getResources().getColor(R.color.orange));
                    holder.titleText.setTextColor(context.getResources().getColor(R.color.orange));
                } else {
                    holder.siteText.setTextColor(context.getResources().getColor(R.color.text_brown));
                    holder.titleText.setTextColor(context.getResources().getColor(R.color.text_brown));
                }
                // The purify icon appears only when DialogOptions.qualityMark is set and
                // PurifyFilter reports the chapter URL as purified.
                if (showQuality && PurifyFilter.getInstance().isPurifiedUrl(source.mUrl)) {
                    holder.purifyIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.purifyIcon.setVisibility(View.GONE);
                }
                // Visibility is reset to VISIBLE first because recycled views may have been hidden
                // by an earlier unknown-quality row.
                holder.qualityIcon.setVisibility(View.VISIBLE);
                switch (source.quality) {
                    case HOST_QUALITY_NICE:
                        holder.qualityIcon.setImageResource(R.drawable.ic_shandian_fast);
                        break;
                    case HOST_QUALITY_MEDIUM:
                        holder.qualityIcon.setImageResource(R.drawable.ic_shandian_medium);
                        break;
                    case HOST_QUALITY_BAD:
                        holder.qualityIcon.setImageResource(R.drawable.ic_shandian_slow);
                        break;
                    case HOST_QUALITY_UNKOWN:
                        holder.qualityIcon.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                convertView.setId(position);
                return convertView;
            }

            class ChapterHolder {
                TextView siteText;
                TextView titleText;
                ImageView purifyIcon;
                ImageView qualityIcon;
            }
        };
        chapterPage.setAdapter(chapterAdapter);

        chapterPage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int pos, final long id) {
                // SourcePage adds a header row, so pos is shifted by one. id comes from getItemId,
                // which here returns the position within the data, so id indexes chapterSources
                // directly; the header row has a negative id and fails the check.
                if (id < chapterSources.size() && id >= 0) {
                    selectedChapter = chapterSources.get((int)id); //将选择的源保存
                    if (sourceListener != null) {
                        QHStatAgent.onEvent(getContext(),"huanyuan001");
                        sourceListener.onChapterSourceSelected(
                                currentCidx, selectedChapter);
                    }
                    dismiss();
                }

            }
        });
    }

    /**
     * Same pattern as setupChapterList, but a site switch first asks for confirmation through
     * showNotice before calling onSourceChanged.
     */
    private void setupSiteList() {
        siteAdapter = new BaseAdapter() {
            public Object getItem(int position) {
                return getSiteSource(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public SiteSource getSiteSource(int position) {
                return siteSources.get(position);
            }

            public int getCount() {
                return siteSources == null ? 0 : siteSources.size();
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                SiteSource source = getSiteSource(position);
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listview_item_changesource_list, parent, false);
                    SiteHolder holder = new SiteHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.textview_title);
                    holder.siteText = (TextView) convertView.findViewById(R.id.textview_site);
                    holder.infoText = (TextView) convertView.findViewById(R.id.textview_info);
                    holder.purifyIcon = (ImageView) convertView.findViewById(R.id.img_shuidi);
                    holder.qualityIcon = (ImageView) convertView.findViewById(R.id.img_shandian);
                    convertView.setTag(holder);
                }
                SiteHolder holder = (SiteHolder) convertView.getTag();
                holder.siteText.setText(source.getSiteName());
                holder.titleText.setText(context.getString(R.string.book_source_title, source.getLastChapter()));
                holder.infoText.setText(context.getString(R.string.book_source_info, source.getChapterCount(), source.getUpdateText(context)));
                // Site rows are matched by source id, unlike chapter rows, which are matched by
                // site name. Unselected rows use brown for the title and gray for the other text.
                if (selectedSid != null && selectedSid.equals(source.getSourceId())) {
                    holder.titleText.setTextColor(context.getResources().getColor(R.color.orange));
                    holder.siteText.setTextColor(context.getResources().getColor(R.color.orange));
                    holder.infoText.setTextColor(context.getResources().getColor(R.color.orange));
                } else {
                    holder.titleText.setTextColor(context.getResources().getColor(R.color.text_brown));
                    holder.siteText.setTextColor(context.getResources().getColor(R.color.gray));
                    holder.infoText.setTextColor(context.getResources().getColor(R.color.gray));
                }
                if (showQuality && PurifyFilter.getInstance().isPurifiedSite(source.site)) {
                    holder.purifyIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.purifyIcon.setVisibility(View.GONE);
                }
                holder.qualityIcon.setVisibility(View.VISIBLE);
                switch (source.quality) {
                    case HOST_QUALITY_NICE:
                        holder.qualityIcon.setImageResource(R.drawable.ic_shandian_fast);
                        break;
                    case HOST_QUALITY_MEDIUM:
                        holder.qualityIcon.setImageResource(R.drawable.ic_shandian_medium);
                        break;
                    case HOST_QUALITY_BAD:
                        holder.qualityIcon.setImageResource(R.drawable.ic_shandian_slow);
                        break;
                    case HOST_QUALITY_UNKOWN:
                        holder.qualityIcon.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                return convertView;
            }

            class SiteHolder {
                TextView titleText;
                TextView siteText;
                TextView infoText;
                ImageView purifyIcon;
                ImageView qualityIcon;
            }
        };
        sitePage.setAdapter(siteAdapter);
        sitePage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int pos, final long id) {
                // Tapping the header row or the already selected site does nothing; any other row
                // opens the confirmation notice.
                if (id < siteSources.size() && id >= 0 &&
                        (selectedSid == null || !selectedSid.equals(siteSources.get((int)id).getSourceId()))) {
                    showNotice(R.string.change_source_notice, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // selectedSid is updated only after the user confirms, so a cancelled
                            // notice leaves the highlight where it was.
                            selectedSid = siteSources.get((int)id).getSourceId();
                            if (sourceListener != null) {
                                QHStatAgent.onEvent(getContext(),"huanyuan002");
                                sourceListener.onSourceChanged(siteSources.get((int)id));
                            }
                            dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * 设置换源结果事件监听器
     */
    public void setSourceListener(SourceListener _listener) {
        sourceListener = _listener;
    }


    /**
     * 获取已经缓存的章节源额外个数
     */
    public int getChapterExtraCount() {
        // Number of alternatives besides one current source. For example, 4 cached chapter sources
        // give 3, and a null list gives 0.
        int count = 0;
        if (chapterSources != null && chapterSources.size() > 1) {
            count = chapterSources.size() - 1;
        }
        return count;
    }

    /**
     * 是否为当前显示的章节
     */
    public boolean isSameChapter(String _cid, Book.ChapterMeta _cmeta) {
        // Performs the same book and chapter comparison that loadSources uses to decide whether
        // the cached chapter list is still valid, except that the sourceType match is not
        // required.
        return !StringUtils.isEmpty(currentCid)
                && currentCid.equals(_cid)
                && _cmeta != null
                && !StringUtils.isEmpty(currentCidx)
                && currentCidx.equals(_cmeta.cidx)
                && chapterSources != null;
    }

    /**
     * 使用缓存的章节源对当前章节进行源切换
     */
    public boolean selectChapter(int _index) {
        // Switches without showing the dialog. Returns true only when the index is in range and a
        // listener exists to receive the call; selectedChapter changes even when no listener is
        // set.
        if (chapterSources == null) {
            return false;
        }
        if (_index < chapterSources.size() && _index >= 0) {
            selectedChapter = chapterSources.get(_index);
            if (sourceListener != null) {
                sourceListener.onChapterSourceSelected(currentCidx, selectedChapter);
                return true;
            }
        }
        return false;
    }

    /**
     * 加载可换源列表
     *
     * @param cid        书籍id
     * @param sid        当前源id
     * @param cmeta      章节信息
     * @param parser     数据解析适配器
     * @return 是否发起了联网加载
     */
    public boolean loadSources(final String cid, String sid, final Book.ChapterMeta cmeta,
                               int priIndex, int sourceType, final SourceParser parser) {
        // Returns false without any request when cid is null or when every list the dialog shows
        // is still cached for the same book, chapter and sourceType. The parser must be non-null,
        // because setSourceType is called on it before the fetch.
        if (cid == null) {
            return false;
        }
        // 如果待换源的书籍、章节与当前显示的没有变化，则根据要获取的换源类型，检测是否需要重新加载。
        boolean isChapterSourceValid = !StringUtils.isEmpty(currentCid) && currentCid
                .equals(cid) && cmeta != null
                && !StringUtils.isEmpty(currentCidx) && currentCidx.equals(cmeta.cidx)
                && chapterSources != null && this.sourceType == sourceType;
        boolean isSiteSourceValid = !StringUtils.isEmpty(currentCid) && currentCid
                .equals(cid) && siteSources != null && this.sourceType == sourceType;
        // Picks the mode. Example: a first call with both pages shown has no cached data, so it
        // gets mode 9. A later call for a new chapter of the same book, with valid site data, gets
        // mode 7. A repeat call with the same book, chapter and sourceType gets mode 0.
        int stype = 0; // 联网请求类型，0:不需要联网请求最新数据（即之前的已缓存数据可用）
        // 根据传入的网络请求类型和其他参数确定是否有必要发起联网请求更新数据。
        if (isChapterSourceValid == false && isSiteSourceValid == false
                && showChapterTab == true && showSiteTab == true) {
            stype = 9;                                  // 二者都加载更新
        } else if (isChapterSourceValid == false && showChapterTab == true) {
            stype = 7;                                  // 加载最新章节源
        } else if (isSiteSourceValid == false && showSiteTab == true) {
            stype = 8;                                  // 加载最新站点源
        }
        // 记录本次请求的书籍id、源id和来源类型。
        currentCid = cid;
        // The request context is recorded even when the call ends up reusing the cache, so
        // selectedSid always follows the latest caller.
        selectedSid = sid;
        this.sourceType = sourceType;
        if (cmeta != null) {
            currentCidx = cmeta.cidx;
            currentChapterId = cmeta.id;
            currentSite = cmeta.getSite();
            // The title is reset to an empty string first, so a failed encoding sends an empty
            // title rather than the previous chapter's title.
            encodedTitle = "";
            try {
                encodedTitle = URLEncoder.encode(cmeta.title, "UTF-8");
            } catch (UnsupportedEncodingException _e) {
                LogUtils.Logger.error("SourceListDialog", _e);
            }
        }

        // 本地如果已经有对应的换源数据了，并且该章节已经联网加载过数据，此时无需再次更新换源数据了。
        if (stype == 0) {
            // With mode 0 the caller gets false and is expected to show the dialog over the cached
            // lists itself, as showSources does.
            return false;
        }

        // Arguments are passed positionally to the CHANGE_SOURCE_URL template, so their order must
        // follow that template. The URL string is also the cache key that onError removes.
        final String url = UrlConfigManager.getInstance().formatEncodedUrl("CHANGE_SOURCE_URL",
                stype, currentCid, encodedTitle, currentCidx, currentChapterId,
                selectedSid, priIndex, currentSite, 0, sourceType);
        // The mode is copied to a final local so the callbacks below can decide which cached lists
        // this response replaces.
        final int requestMode = stype;
        CachedFetcher.ResultCallback<ArrayList[]> callback =
                new CachedFetcher.ResultCallback<ArrayList[]>() {
                    @Override
                    public void onSuccess(ArrayList[] result) {
                        // parseSources returns either null or a two-slot array, so this check
                        // routes parse failures and rejected results to onError.
                        if (result == null || result.length < 2) {
                            onError(null);
                            return;
                        }

                        // 统一处理服务器返回的换源数据。
                        if (requestMode == 7 || requestMode == 9) {
                            chapterSources = result[0];
                            // A chapter list with one entry or fewer is replaced by null, so
                            // callers only ever see null or a list with alternatives.
                            if (chapterSources != null && chapterSources.size() > 1) {
                                selectedChapter = null;
                                // 将网络返回的缺省源（与当前书籍章节关联的源头）进行特殊标记，区别处理。
                                if (cmeta != null && !TextUtils.isEmpty(cmeta.id)) {
                                    for (int index = 0; index < chapterSources.size(); index++) {
                                        if (chapterSources.get(index) == null) {
                                            continue;
                                        }
                                        // The server entry whose cid equals the chapter's own id
                                        // becomes the highlighted current source.
                                        if (cmeta.id.equals(chapterSources.get(index).getCid())) {
                                            selectedChapter = chapterSources.get(index);
                                            break;
                                        }
                                    }
                                    // 为了确保默认源的存在，本地自己创建一个添加到列表中。
                                    if (selectedChapter == null) {
                                        // When no entry matches, the chapter's own metadata is
                                        // inserted at the top, so the current source always
                                        // appears in the list, marked as selected.
                                        selectedChapter = new ChapterSource(cmeta.id,
                                                cmeta.cidx, cmeta.getSite(),
                                                cmeta.title, cmeta.url);
                                        chapterSources.add(0, selectedChapter);
                                    }
                                } else {
                                    // Without a chapter id there is nothing to match, so the first
                                    // entry after sorting becomes the selected one.
                                    selectedChapter = chapterSources.get(0);
                                }
                            } else {
                                chapterSources = null;
                            }
                        }
                        if (requestMode == 8 || requestMode == 9) {
                            siteSources = result[1];
                            // Site lists follow the same rule: null unless more than one entry.
                            if (siteSources == null || siteSources.size() <= 1) {
                                siteSources = null;
                            }
                        }
                        // The parser's onSuccess runs after the dialog's lists are stored, so the
                        // adapters it refreshes already see the new data.
                        if (parser != null) {
                            parser.onSuccess(result);
                        }
                    }

                    @Override
                    public ArrayList[] convert(String _body) {
                        // Parsing happens inside the fetch callback, and the parser's mode and
                        // page are set before the fetch begins.
                        return parser != null ? parser.parseSources(_body) : null;
                    }

                    @Override
                    public void onError(String errMsg) {
                        // 如果请求错误了，清空原有的数据。
                        if (requestMode == 7 || requestMode == 9) {
                            // On any error, only the lists that this request mode covers are
                            // cleared; the other cached list is kept.
                            chapterSources = null;
                        }
                        if (requestMode == 8 || requestMode == 9) {
                            siteSources = null;
                        }
                        if (parser != null) {
                            parser.onError(errMsg);
                        }
                        // 清理掉已经缓存的错误数据，保证下次不会再用到了才能去重新加载。
                        CachedFetcher.getInstance().remove(url);
                    }
                };
        // The parser receives the computed request mode, not the caller's sourceType. The caller's
        // sourceType is passed to setPage, where a value of 1 turns off sorting.
        parser.setSourceType(stype);
        parser.setPage(sourceType);
        // The returned task is kept so that dismiss can cancel it.
        loadTask = CachedFetcher.getInstance().fetchAsync(url, callback, 300);       // 后台异步加载
        return true;
    }

    /**
     * _type serves two purposes here: it is the page index handed to showAt, and a value of 0 sets
     * page 1 in the parser, so results keep the server's order. Any other _type sorts by quality.
     */
    public void loadSourcesFor(String _cid, String _sid, Book.ChapterMeta _cmeta, int _type) {
        // _type为0时结果保持服务器返回的顺序，不做排序
        showSources(_cid, _sid, _cmeta, _type, 0, _type == 0 ? 1 : 0);
    }

    /**
     * Shows the loading dialog, then either fetches and lets the parser's callbacks show this
     * dialog on page _type, or, when loadSources returns false, shows it at once over the cached
     * lists.
     */
    public void showSources(String _cid, String _sid, Book.ChapterMeta _cmeta, final int _type,
                            int _priIndex, int _sourceType) {
        if (_cid == null) {
            return;
        }
        final int rType = _type;

        // 章节和站点解析都统一放到基类去处理了。
        SourceParser parser = new SourceParser() {
            // sourceType here is the parser's own field, which holds the request mode set by
            // loadSources. Only pages whose data was just requested are refreshed.
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(ArrayList[] result) {
                // 更新相应的列表数据。
                if (sourceType == 7 || sourceType == 9) {
                    chapterAdapter.notifyDataSetChanged();
                    if (chapterSources != null && chapterSources.size() > 1) {
                        chapterPage.showList();
                    } else {
                        chapterPage.showMessage(getContext().getResources().getString(R.string.change_source_no_more));
                    }
                }
                if (sourceType == 8 || sourceType == 9) {
                    siteAdapter.notifyDataSetChanged();
                    if (siteSources != null && siteSources.size() > 1) {
                        sitePage.showList();
                    } else {
                        sitePage.showMessage(getContext().getResources().getString(R.string.change_source_no_more));
                    }
                }
                loadingDialog.hide();
                // The dialog is shown only after the loading dialog has been hidden and the lists
                // are in place.
                showAt(rType);
            }

            @Override
            public void onError(String errMsg) {
                loadingDialog.hide();
                // 更新相应的列表数据。
                if (sourceType == 7 || sourceType == 9) {
                    chapterAdapter.notifyDataSetChanged();
                    // The error string "neterr" gets the network-error text; any other error,
                    // including a null one from a rejected result, shows the no-more-sources text.
                    if (!StringUtils.isEmpty(errMsg) && errMsg.equals("neterr")) {
                        chapterPage.showMessage(getContext().getResources().getString(R.string.network_error_and_refresh));
                    } else {
                        chapterPage.showMessage(getContext().getResources().getString(R.string.change_source_no_more));
                    }
                }
                if (sourceType == 8 || sourceType == 9) {
                    siteAdapter.notifyDataSetChanged();
                    if (!StringUtils.isEmpty(errMsg) && errMsg.equals("neterr")) {
                        sitePage.showMessage(getContext().getResources().getString(R.string.network_error_and_refresh));
                    } else {
                        sitePage.showMessage(getContext().getResources().getString(R.string.change_source_no_more));
                    }
                }
                showAt(rType);
            }
        };

        // The loading dialog is shown before loadSources runs, so a fetch started there is already
        // covered by it.
        loadingDialog.show();
        boolean isOK = loadSources(_cid, _sid, _cmeta
                , _priIndex, _sourceType, parser);
        // The cached path calls show() rather than showAt, so the page is not switched to _type
        // here.
        if (!isOK) {
            this.show();
            loadingDialog.hide();
        }
    }

    // 切换到指定的tab页后显示对话框。
    public void showAt(int type) {
        // Skips showing when the host Activity is finishing. A non-Activity context always passes
        // this check.
        if (context != null
                && (!(context instanceof Activity) || !((Activity) context)
                .isFinishing())) {
            // A negative type leaves the current page unchanged. Page indexes follow the order set
            // in setupTabs.
            if (type >= 0 && viewPager != null) {
                viewPager.setCurrentItem(type);
            }
            super.show();
        }
    }

    @Override
    public void dismiss() {
        // Closing the dialog also cancels any fetch still running, so a late result cannot arrive
        // after a row has been chosen.
        super.dismiss();
        TaskUtils.cancel(loadTask);
    }

    /**
     * 设置换源结果事件监听器
     */
    public void setListener(SourceListener _listener) {
        sourceListener = _listener;
    }

    /**
     * One pager page: a ListView and an overlay TextView for messages, only one of which is
     * visible at a time. The list has a header that shows the number of sources.
     */
    class SourcePage extends FrameLayout {
        private boolean headerShown;
        ListView listView;
        TextView emptyView;
        private TextView headerView;

        @SuppressWarnings("deprecation")
        public SourcePage(Context context) {
            super(context);

            listView = new ListView(context);
            listView.setDivider(null);
            emptyView = new TextView(context);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            emptyView.setLayoutParams(lp);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setVisibility(GONE);
            emptyView.setTextColor(getResources().getColor(R.color.text_brown));
            addView(listView);
            addView(emptyView);

            headerView = new TextView(getContext());
            // The padding is 10dp on the left, right and bottom and 18dp on top (10 × 1.8), with
            // 12sp gray text.
            int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            headerView.setPadding(horizontalPadding, (int) (horizontalPadding * 1.8), horizontalPadding, horizontalPadding);
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            headerView.setTextColor(getResources().getColor(R.color.gray));
            headerView.setVisibility(View.GONE);
            // The header is added before setAdapter, so the ListView wraps the adapter and counts
            // this header in its item count.
            listView.addHeaderView(headerView);
        }

        /**
         * Hides the list and shows the text in its place; the list data itself is left as is.
         */
        public void showMessage(String str) {
            emptyView.setText(str);
            listView.setVisibility(GONE);
            emptyView.setVisibility(VISIBLE);
        }

        public void showList() {
            listView.setVisibility(VISIBLE);
            emptyView.setVisibility(GONE);
            if(listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
                // The wrapped adapter's count includes the header, so the header count is
                // subtracted. For example, 5 sources plus 1 header give a count of 6, and the
                // header reads 5.
                headerView.setText(String.format(context.getString(R.string.source_list_dialog_head), listView.getAdapter().getCount() - listView.getHeaderViewsCount()));
                headerView.setVisibility(View.VISIBLE);
                headerShown = true;
            }
        }

        public void setAdapter(ListAdapter adapter) {
            listView.setAdapter(adapter);
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            listView.setOnItemClickListener(listener);
        }

    }

    /**
     * Shows a message dialog from a string resource, and runs the listener when the user confirms.
     */
    void showNotice(int resId, View.OnClickListener listener) {
        DialogHelper.showMessageRes(getContext(), resId, listener, true);
    }
}
