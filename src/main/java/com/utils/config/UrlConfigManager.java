/*
 * Keeps the app's named server URL templates and turns them into request URLs. The constructor
 * first fills urlMap with built-in defaults, using debug hosts for some keys when AppConfig.DEBUG
 * is set. It then reads a stored protobuf config and copies each non-empty URL whose name is
 * already a default into overrideMap. Lookups go through getRawUrl, which prefers an override,
 * then a default, then the key itself; the get/format methods append common query parameters, fill
 * placeholders with String.format and may URL-encode. handleAction merges a newer server config
 * into the stored file, which only takes effect when the singleton is next built.
 */
package com.utils.config;

import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zalratec.ReaderApplication;
import com.zalratec.control.UserManager;
import com.zalratec.setting.ReadSetting;
import com.zalratec.util.StringUtils;

import com.utils.CryptEncode;
import com.utils.UrlUtils;
import com.utils.log.Log.Logger;
import com.utils.io.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import proto.Packet;
import proto.ReaderConfig;

/**
 * One shared instance holds all maps. As a ConfigUpdater.ModuleInfo it reports its module name and
 * version and receives config actions.
 */
public class UrlConfigManager implements ConfigUpdater.ModuleInfo {
    private static UrlConfigManager instance;
    private static final String TAG = UrlConfigManager.class.getName();
    /**
     * Set once in the static block, which runs before any instance exists.
     */
    private static boolean debug;
    private static String baseHost;
    private static String secureBaseHost;
    private static String accountHost;
    /**
     * Public and mutable, but initCommunityUrls reads it only while the constructor runs, so a
     * later change does not alter the community entries already in urlMap.
     */
    public static String communityHost;
    /**
     * These constants are built in the static block from the host strings and are not in urlMap,
     * so neither server overrides nor common parameters are applied to them.
     */
    public static final String US_QUERY_URL;
    public static final String ZONE_BOOK_LIST_URL;
    public static final String POST_BOOK_LIST_URL;
    public static final String LOAD_BOOK_LIST_URL;
    public static final String RELATE_TAG_URL;
    public static final String BOOK_TAG_URL;
    public static final String LIKE_BOOK_TAG_URL;
    public static final String ADD_BOOK_TAG_URL;
    public static final String DELETE_BOOK_TAG_URL;
    public static final String LIKE_BOOK_LIST_TAG_URL;
    public static final String ADD_BOOK_LIST_TAG_URL;
    public static final String DELETE_BOOK_LIST_TAG_URL;
    public static final String FOLLOW_USER_URL;
    public static final String FAVORITE_POST_URL;
    public static final String REPORT_POST_URL;
    public static final String COMMENT_LIST_URL;
    public static final String REPLY_POST_URL;
    public static final String REPLY_COMMENT_URL;
    /**
     * Built-in templates keyed by name. Its key set also decides which names a stored or server
     * config may replace.
     */
    private final HashMap<String, String> urlMap;
    // Server-provided replacements for keys that exist in urlMap
    private final HashMap<String, String> overrideMap;
    /**
     * Compared in handleAction against each incoming action's version; only a strictly higher
     * version is accepted.
     */
    private int configVersion;
    /**
     * The last parsed stored config; stays null when no file exists or parsing fails.
     */
    private ReaderConfig.UrlConfig urlConfig;

    private UrlConfigManager() {
        this.urlMap = new HashMap();
        this.overrideMap = new HashMap();
        // Starting value, kept unless a stored config supplies its own version.
        this.configVersion = 3;
        this.urlConfig = null;
        // initUrlMap must run before loadUrlConfig, because loading only keeps names already
        // present in urlMap; in the other order every stored override would be dropped.
        this.initUrlMap();
        this.loadUrlConfig();
    }

    private void initUrlMap() {
        // Clearing first means a repeated call rebuilds the defaults rather than mixing old and
        // new entries.
        this.urlMap.clear();
        // Debug builds point these keys at the fixed debug address; release builds use the public
        // hosts.
        if (!AppConfig.DEBUG) {
            this.urlMap.put("NOVEL_SEARCH_URL", "http://api.books.example/app/index.php?m=Api&c=Search&a=search&q=%s&s=%d&n=%d&from=search");
            this.urlMap.put("LIKE_BOOK", "http://books.example/app/index.php?m=Api&c=Feedback&a=wantBook&bid=%s");
            this.urlMap.put("REPORT_CHAPTER", "http://api.books.example/app/index.php?m=Api&c=Feedback&a=report&t=%d&bid=%s&cid=%s&sid=%s");
            this.urlMap.put("SUGGEST_BY_TAG", "http://api.books.example/app/index.php?m=Api&c=Suggest&a=getSuggestByTag&tags=%s");
        } else {
            this.urlMap.put("NOVEL_SEARCH_URL", "http://203.0.113.10/app/index.php?m=Api&c=Search&a=search&q=%s&s=%d&n=%d&from=search");
            this.urlMap.put("LIKE_BOOK", "http://203.0.113.10/app/index.php?m=Api&c=Feedback&a=wantBook&bid=%s");
            this.urlMap.put("REPORT_CHAPTER", "http://203.0.113.10/app/index.php?m=Api&c=Feedback&a=report&t=%d&bid=%s&cid=%s&sid=%s");
            this.urlMap.put("SUGGEST_BY_TAG", "http://203.0.113.10/app/index.php?m=Api&c=Suggest&a=getSuggestByTag&tags=%s");
        }

        if (!AppConfig.DEBUG) {
            this.urlMap.put("WAP_BOOK_INTRO_URL", "http://books.example/app/index.php?m=Api&support_read_mode=1&c=WapBookIntro&ebook=1&bid=%s&did=%s&mysite=%s&cfrom=%s");
        } else {
            this.urlMap.put("WAP_BOOK_INTRO_URL", "http://203.0.113.10/app/index.php?m=Api&support_read_mode=1&c=WapBookIntro&ebook=1&bid=%s&did=%s&mysite=%s&cfrom=%s");
        }

        // Entries outside the DEBUG branches are the same in both build modes.
        this.urlMap.put("WAP_CHAPTER_LIST_URL", "http://api.books.example/app/index.php?m=Api&support_read_mode=1&c=WapChapterList&bid=%s&l=-1&s=0&fmt=2&mycidx=%s&mytitle=%s&mysite=%s&myurlid=%s&mylastcidx=%s&req_newest=%d&type=5&site=%s&did=%s&read_mode=%d");
        this.urlMap.put("BOOKMETAURL", "http://api.catalog.example/api/search/appNovelChapter?q=&bid=%s&l=5&s=0&chapter_detail=0&from=detail&filter=all");
        this.urlMap.put("CHAPTERLISTURL", "http://api.books.example/app/index.php?m=Api&c=ChapterList&bid=%s&l=-1&s=0&fmt=2&mycidx=%s&mytitle=%s&mysite=%s&myurlid=%s&mylastcidx=%s&req_newest=1&type=5&site=%s&did=%s");
        this.urlMap.put("CHAPTERCONTENTURL", "http://api.catalog.example/api/search/appNovelContentByCid?from=shelf&bid=%s&cid=%s");
        if (!AppConfig.DEBUG) {
            this.urlMap.put("BOOK_SHELF_URL", "http://api.books.example/app/index.php?m=Api&c=BookShelf&a=appNovelShelf&bid=%s&read_mode=%d&op=%s&area_id=%d&area_name=%s&from=search_app&expand=true&cursor=%d");
        } else {
            this.urlMap.put("BOOK_SHELF_URL", "http://203.0.113.10/app/index.php?m=Api&c=BookShelf&a=appNovelShelf&bid=%s&read_mode=%d&op=%s&area_id=%d&area_name=%s&from=search_app&expand=true&cursor=%d");
        }

        this.urlMap.put("HOTQUERYSURL", "http://api.catalog.example/api/search/appNovelList?q=rsb&type=null&s=0&n=30&from=rsb");
        this.urlMap.put("TOPLISTURL", "http://api.catalog.example/api/search/appNovelList?q=%s&type=null&s=%d&n=%d&from=APP");
        this.urlMap.put("SEARCHURL", "http://api.catalog.example/api/search/appNovelList?&q=%s&s=%d&n=%d&all=2&from=search");
        this.urlMap.put("SEARCH_TAG_URL", "http://books.example/app/index.php?c=Search&a=tags");
        this.urlMap.put("UPDATE_VERSIONURL", "http://books.example/app/index.php?c=Version&imei=%s&versionName=%s");
        this.urlMap.put("NEARBYURL", "http://books.example/novel/nearby.php?op=get_nearby&localx=%d&localy=%d");
        this.urlMap.put("NEARBY_CLEAR_URL", "http://books.example/novel/nearby.php?op=clear_nearby");
        this.urlMap.put("NEARBYBOOKSHELFURL", "http://books.example/novel/nearby.php?op=get_books&otherid=%s");
        this.urlMap.put("BOOKSUGGESTURL", "http://api.catalog.example/api/search/appNovelRecommand?bid=%s&max=6");
        this.urlMap.put("BOOK_PR_URL", "http://api.catalog.example/api/search/appNovelRecommand?bid=%s&max=%s");
        this.urlMap.put("SEARCH_SUGGEST_URL", "http://m.search.example/suggest/novel?kw=%s&category=%s");
        this.urlMap.put("CHANGE_SOURCE_URL", "http://api.books.example/app/index.php?m=Api&c=ChangeSource&support_read_mode=1&type=%d&bid=%s&mytitle=%s&mycidx=%s&mycid=%s&mydid=%s&read_mode=%d&mysite=%s&isend=%d&sort_type=%d");
        this.urlMap.put("LOGIN_URL", "https://books.example/novel/member.php?op=login&bid=%s&pwd=%s");
        this.urlMap.put("REGISTER_URL", "https://books.example/novel/member.php?op=register&bid=%s&pwd=%s");
        this.urlMap.put("UPLOAD_USER_URL", "https://books.example/novel/member.php?op=register&%s");
        this.urlMap.put("UPLOAD_HEAD_URL", "http://books.example/novel/upload.php?type=head&filename=%s");
        this.urlMap.put("PERSONAL_INFO_UPDATE_URL", "http://books.example/novel/member.php?op=update&%s");
        this.urlMap.put("FEEDBACK_URL", "http://m.feedback.example/resource/html/feedback.html?bid=%s&name=%s&author=%s&chapterId=%d&chaptername=%s&version=%s&network=%s&mode=%s&night=%s&novel_app=1&chapterurl=%s&bookid=%s&coverImg=%s");
        this.urlMap.put("STATEMENT_URL", "http://api.books.example/mbook/index.php?m=mbook&c=index&a=copyright&night=%s");
        this.urlMap.put("REVIEW_URL", "http://api.catalog.example/api/search/appNovelComments?cmd=%d&tk=%s&uptime=%d&aid=%s&gid=%s&pid=%d&cmid=%d&ret_num=%d&start_id=%d&title=%s&vote=1&order=%d&vote_id=%d&max_vnum=%d&flag=%d");
        this.urlMap.put("AUTHOR_BOOKS_URL", "http://api.catalog.example/api/search/appNovelAuthorBooks?q=%s&from=detail&s=0&n=100");
        // This branch tests DEBUG directly, so the debug addresses come first here. REPORT uses a
        // different debug address from the other keys in the group.
        if (AppConfig.DEBUG) {
            this.urlMap.put("COMMUNITY_SHARE_URL", "http://203.0.113.10/app/index.php?m=Community&c=NewPost&zone=6&refer=none");
            this.urlMap.put("COMMUNITY_DETAIL_URL", "http://203.0.113.10/app/index.php?m=Community&c=Person&a=%s&ts=%d&refer=none");
            this.urlMap.put("MODIFY_SEX_URL", "http://203.0.113.10/app/index.php?m=Community&c=Member&a=appModifySex&eq=%s&et=%s&sex=%d");
            this.urlMap.put("URL_CONFIG_URL", "http://203.0.113.10/app/index.php?c=Config&a=post");
            this.urlMap.put("AD_URL", "http://203.0.113.10/app/index.php?c=Ad");
            this.urlMap.put("BOOKLIST_PERSONAL_URL", "http://203.0.113.10/app/index.php?m=Community&c=Post&a=myBookList");
            this.urlMap.put("BOOKLIST_POST_URL", "http://203.0.113.10/app/index.php?m=Community&c=NewPost&a=submitBookList&eq=%s&et=%s");
            this.urlMap.put("REPORT", "http://203.0.113.16/app/index.php?m=Community&c=Report&a=submit&bid=%s&type=%s&desc=%s&phone=%s");
            this.urlMap.put("COMMUNITY_ACTIVITY", "http://203.0.113.10/app/index.php?m=Community&c=Share");
        } else {
            this.urlMap.put("COMMUNITY_SHARE_URL", "http://books.example/app/index.php?m=Community&c=NewPost&zone=6&refer=none");
            this.urlMap.put("COMMUNITY_DETAIL_URL", "http://books.example/app/index.php?m=Community&c=Person&a=%s&ts=%d&refer=none");
            this.urlMap.put("MODIFY_SEX_URL", "http://books.example/app/index.php?m=Community&c=Member&a=appModifySex&eq=%s&et=%s&sex=%d");
            this.urlMap.put("URL_CONFIG_URL", "http://books.example/app/index.php?c=Config&a=post");
            this.urlMap.put("AD_URL", "http://books.example/app/index.php?c=Ad");
            this.urlMap.put("BOOKLIST_PERSONAL_URL", "http://books.example/app/index.php?m=Community&c=Post&a=myBookList");
            this.urlMap.put("BOOKLIST_POST_URL", "http://books.example/app/index.php?m=Community&c=NewPost&a=submitBookList&eq=%s&et=%s");
            this.urlMap.put("REPORT", "http://books.example/app/index.php?m=Community&c=Report&a=submit&bid=%s&type=%s&desc=%s&phone=%s");
            this.urlMap.put("COMMUNITY_ACTIVITY", "http://books.example/app/index.php?m=Community&c=Share");
        }

        this.urlMap.put("VOTE_URL", "http://books.example/app/index.php?c=Vote");
        this.urlMap.put("EXCEPTION_URL", "http://s.stats.example/novel/crash.htm?userid=%s&dates=%s&deviceid=%s&device_software_version=%s&code_version=%s&version_name=%s&exception_message=%s&phone_type=%s&network_type=%s&process_name=%s&channel=%s");
        this.urlMap.put("STATISTIC_REPORT_URL", "http://m.search.example/mhtml/msearch_novel_update.json?type=%s&channel=%s&version=%s&userid=%s&network=%s&mode=%s");
        this.urlMap.put("TOPLIST_CATEGORY_URL", "http://api.books.example/app/index.php?m=Api&c=Top&a=category&type=%s&s=%d&n=%d&from=test");
        this.urlMap.put("BOOKLIST_CATEGORY_URL", "http://api.books.example/app/index.php?m=Api&c=Search&a=tags&q=%s&tags[]=%s&status=%s&sort=%s&s=%d&n=%d&from=test");
        this.urlMap.put("DISCOVER_URL", "http://discovery.portal.example/s?srcg=novel&c=waterfall&target=self&q=%s");
        this.urlMap.put("DISCOVER_SUGGEST_URL", "http://discovery.portal.example/suggest/mso?kw=%s&srcg=novel&caller=result_waterfall");
        this.urlMap.put("DISCOVER_EBOOK_SEARCH_URL", "http://books.example/app/index.php?m=Api&c=Ebook&a=search&q=%s&s=%d&n=%d");
        // Runs last; the community entries depend on communityHost, which the static block has
        // already set.
        this.initCommunityUrls();
    }

    private void initCommunityUrls() {
        // Each template is communityHost plus a path, with placeholders left for formatUrl.
        this.urlMap.put("BOOKREVIEW_URL", communityHost + "/#zone?id=%s");
        this.urlMap.put("BOOKREVIEW_SORTTOP_URL", communityHost + "/#zone?id=%s&sort=top");
        this.urlMap.put("BOOKREVIEW_TOP_URL", communityHost + "/xst/topBookReviewList?zone=%s&limit=3");
        this.urlMap.put("BOOKREVIEW_PERSONAL_URL", communityHost + "/?src=%s#/post?id=%d&refer=none");
        this.urlMap.put("COMMUNITY_NOTIFY_URL", communityHost + "/xst/notification?postTs=%d&msgTs=%d&eq=%s&et=%s");
        this.urlMap.put("MODIFY_EXP_URL", communityHost + "/member/appModifyExp?eq=%s&et=%s&exp=%d&modify_exp_time=%d");
        this.urlMap.put("USER_INFO_URL", communityHost + "/member/appGetMemberInfo?eq=%s&et=%s&exp=%d&sex=%d&modify_exp_time=%d&task_info=%s");
        this.urlMap.put("COMMUNITY_DETAIL_URL_JINGYU", communityHost + "/#%s?ts=%d&refer=none");
        this.urlMap.put("NEW_COMMUNITY_URL", communityHost + "/index/xstIndex?");
    }

    /**
     * Forces construction now, including the file read in loadUrlConfig, rather than on the first
     * URL lookup.
     */
    public static void init() {
        getInstance();
    }

    /**
     * Created lazily on first call; later calls return the same object and its maps.
     */
    public static UrlConfigManager getInstance() {
        if (instance == null) {
            instance = new UrlConfigManager();
        }

        return instance;
    }

    // Uses the built-in default, ignoring server overrides
    private String getSuffixedUrl(String rawUrl) {
        // Reads urlMap only, so the result never comes from overrideMap. It is the fallback when
        // an override's placeholders do not fit the caller's arguments.
        String path = this.urlMap.get(rawUrl);
        if (!StringUtils.isEmpty(path)) {
            path = path + this.getCommonParams();
        }

        return path;
    }

    /**
     * Lookup order is override, then default, then the key itself. For example
     * getRawUrl("SEARCHURL") with no override gives the built-in search template, while an unknown
     * key such as "FOO" comes back as "FOO".
     */
    public String getRawUrl(String key) {
        return this.overrideMap.containsKey(key) ? this.overrideMap.get(key) : (this.urlMap.containsKey(key) ? this.urlMap.get(key) : key);
    }

    /**
     * The common parameters are appended before formatting, so their already-filled values become
     * part of the string that String.format later parses.
     */
    private String getUrlWithSuffix(String key) {
        String path = this.getRawUrl(key);
        if (!StringUtils.isEmpty(path)) {
            path = path + this.getCommonParams();
        }

        return path;
    }

    public String getUrl(String key) {
        return this.getUrlWithSuffix(key);
    }

    /**
     * Example: formatUrl("TOPLISTURL", "hot", 0, 20) gives the template plus the common
     * parameters, with q=hot, s=0 and n=20 filled in. If an override's placeholders do not match
     * the arguments, say %d given a String, IllegalFormatException sends it to the built-in
     * default instead.
     */
    public String formatUrl(String key, Object... params) {
        String result = this.getUrlWithSuffix(key);

        try {
            result = String.format(AppConfig.FORMAT, result, params);
        } catch (IllegalFormatException e) {
            // The retry is not inside a try, so a mismatch with the default template as well
            // reaches the caller.
            result = String.format(AppConfig.FORMAT, this.getSuffixedUrl(key), params);
            Logger.error(TAG, e);
        }

        return result;
    }

    /**
     * Same result as formatUrl; both names call the same path.
     */
    public String getFormatUrl(String key, Object... params) {
        return this.formatUrl(key, params);
    }

    // Signed with CryptEncode, for requests that the server checks
    public String getCryptoUrl(String key, Object... params) {
        return CryptEncode.UrlEncode(this.formatUrl(key, params));
    }

    /**
     * Same lookup, suffix and fallback as formatUrl, then the finished string is passed through
     * UrlUtils.encodeUrl.
     */
    public String formatEncodedUrl(String key, Object... params) {
        String result = this.getUrlWithSuffix(key);

        try {
            result = String.format(AppConfig.FORMAT, result, params);
        } catch (IllegalFormatException e) {
            result = String.format(AppConfig.FORMAT, this.getSuffixedUrl(key), params);
            Logger.error(TAG, e);
        }

        return UrlUtils.encodeUrl(result);
    }

    /**
     * No String.format step here, so any placeholders in the template stay in the encoded result
     * as written.
     */
    public String getEncodedUrl(String key) {
        String url = this.getUrlWithSuffix(key);
        return UrlUtils.encodeUrl(url);
    }

    /**
     * Unlike the other methods, this appends buildParams(true), which adds a did field. The
     * fallback uses getSuffixedUrl, whose suffix comes from buildParams(false), so a fallback URL
     * carries no did.
     */
    public String formatBookShelfUrl(Object... params) {
        String key = this.getRawUrl("BOOK_SHELF_URL");
        // BOOK_SHELF_URL is always in urlMap, so getRawUrl finds either the override or the
        // default here.
        if (!StringUtils.isEmpty(key)) {
            key = key + this.buildParams(true);
            String result;
            try {
                result = String.format(AppConfig.FORMAT, key, params);
            } catch (IllegalFormatException e) {
                result = String.format(AppConfig.FORMAT, this.getSuffixedUrl("BOOK_SHELF_URL"), params);
                Logger.error(TAG, e);
            }

            key = UrlUtils.encodeUrl(result);
        }

        return key;
    }

    /**
     * Suffix added by getUrl, formatUrl, formatEncodedUrl and getEncodedUrl.
     */
    public String getCommonParams() {
        return this.buildParams(false);
    }

    /**
     * With withDid the suffix is did, uid, ver and src, filled from the device key, the user key,
     * the package versionCode and AppConfig.CHANNEL. Without it the suffix is uid, ver and src,
     * filled from the device key, versionCode and channel.
     */
    private String buildParams(boolean withDid) {
        return withDid ? String.format(AppConfig.FORMAT, "&did=%s&uid=%s&ver=%d&src=%s", UserManager.getDeviceKey(), UserManager.getInstance().getUserKey(), ReaderApplication.getPackageInfo().versionCode, AppConfig.CHANNEL) : String.format(AppConfig.FORMAT, "&uid=%s&ver=%d&src=%s", UserManager.getDeviceKey(), ReaderApplication.getPackageInfo().versionCode, AppConfig.CHANNEL);
    }

    /**
     * Passes "1" for night theme and "0" otherwise. The default STATEMENT_URL has one %s, so
     * String.format fills it with that flag and ignores the extra channel argument.
     */
    public String getStatementUrl() {
        return this.formatUrl("STATEMENT_URL", new Object[]{ReadSetting.getInstance().isNightTheme() ? "1" : "0", AppConfig.CHANNEL});
    }

    /**
     * Reads "uc.config" from "config", the same names handleAction writes, so this picks up the
     * config saved during an earlier run.
     */
    private void loadUrlConfig() {
        byte[] data = FileUtils.readBytes("uc.config", "config");
        // With no stored file, overrideMap stays empty and configVersion keeps its starting value.
        if (data != null) {
            try {
                this.urlConfig = ReaderConfig.UrlConfig.parseFrom(data);
                if (this.urlConfig != null) {
                    // The stored version replaces the starting value, so handleAction then accepts
                    // only actions newer than what is already on disk.
                    this.configVersion = this.urlConfig.getConfigversion();
                    Iterator<ReaderConfig.UrlConfigItem> iterator = this.urlConfig.getUrlconfigsList().iterator();

                    while (iterator.hasNext()) {
                        ReaderConfig.UrlConfigItem item = iterator.next();
                        String name = item.getName();
                        String url = item.getUrl();
                        // Names not among the defaults and items with empty URLs are skipped. An
                        // empty stored URL therefore leaves the built-in default in force.
                        if (this.urlMap.containsKey(name) && !TextUtils.isEmpty(url)) {
                            this.overrideMap.put(name, url);
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // parseFrom throws before any field is set, so a corrupt file leaves overrideMap
                // empty and configVersion unchanged.
                e.printStackTrace();
            }
        }

    }

    @Override
    public String getModuleName() {
        // Must match the name checked in handleAction, which accepts only actions named
        // "UrlConfig".
        return "UrlConfig";
    }

    @Override
    public int getVersion() {
        // Reports the version from the stored config, or the starting value when none was loaded.
        return this.configVersion;
    }

    // Merges the received URLs into the defaults and stores the result for the next start
    @Override
    public void handleAction(Packet.Action action) {
        try {
            // Neither overrideMap nor configVersion is updated here. Until the next construction,
            // getVersion keeps reporting the old version, and a repeated action with the same
            // version rewrites the file again.
            if ("UrlConfig".equals(action.getName()) && action.getVersion() > this.configVersion) {
                ReaderConfig.UrlConfig uc = ReaderConfig.UrlConfig.parseFrom(action.getData());
                List<ReaderConfig.UrlConfigItem> configUrlItemList = uc.getUrlconfigsList();
                List<ReaderConfig.UrlConfigItem> items = new ArrayList();

                ReaderConfig.UrlConfigItem item;
                // The item built in the body is added in the loop's update step, so exactly one
                // item per urlMap entry reaches the list. Incoming names that are not urlMap keys
                // are never written.
                for (Iterator<Map.Entry<String, String>> entryIterator = this.urlMap.entrySet().iterator(); entryIterator.hasNext(); items.add(item)) {
                    Map.Entry<String, String> entry = entryIterator.next();
                    ReaderConfig.UrlConfigItem.Builder itemBuilder = ReaderConfig.UrlConfigItem.newBuilder();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    Iterator<ReaderConfig.UrlConfigItem> configIterator = configUrlItemList.iterator();

                    while (configIterator.hasNext()) {
                        ReaderConfig.UrlConfigItem configItem = configIterator.next();
                        // The first incoming item with a matching name wins because of the break.
                        // Without a match the built-in default is stored, so the file never loses
                        // a key.
                        if (key.equals(configItem.getName())) {
                            value = configItem.getUrl();
                            break;
                        }
                    }

                    itemBuilder.setName(key);
                    // An incoming empty URL is stored as is; loadUrlConfig later skips it, so that
                    // key falls back to its default.
                    itemBuilder.setUrl(value);
                    item = itemBuilder.build();
                }

                ReaderConfig.UrlConfig.Builder configBuilder = ReaderConfig.UrlConfig.newBuilder();
                // The saved version is the one inside the parsed payload, not action.getVersion().
                // The next loadUrlConfig reads this value into configVersion.
                configBuilder.setConfigversion(uc.getConfigversion());
                configBuilder.addAllUrlconfigs(items);
                // Overwrites the whole stored file; earlier overrides for keys that the new
                // payload leaves out are replaced by their defaults.
                FileUtils.writeBytes("uc.config", "config", configBuilder.build().toByteArray());
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isEnabled() {
        // Always true, so this module never reports itself disabled.
        return true;
    }

    static {
        // Runs once at class initialisation, before getInstance can build an instance. Every host
        // below depends on this one flag.
        debug = AppConfig.DEBUG;
        baseHost = debug ? "http://203.0.113.10" : "http://books.example";
        secureBaseHost = debug ? "http://203.0.113.10" : "https://books.example";
        accountHost = debug ? "http://203.0.113.20:65500" : "http://www.partner.example";
        // Read later by initCommunityUrls when the constructor runs, so it must be set here first.
        communityHost = debug ? "http://203.0.113.30" : "https://community.partner.example";
        US_QUERY_URL = accountHost + "/qhApi/getUS?eq=%s&et=%s&loginType=1";
        ZONE_BOOK_LIST_URL = baseHost + "/app/index.php?m=Community&c=Zone&a=getBookListZone";
        POST_BOOK_LIST_URL = baseHost + "/app/index.php?m=Community&c=Post&a=getBookList&id=%s&eq=%s&et=%s";
        LOAD_BOOK_LIST_URL = baseHost + "/app/index.php?m=Community&c=Zone&a=loadBookList&cate=%s&scate=%s&sort=%s&lastItem[create_time]=%d&lastItem[favorites]=%d";
        RELATE_TAG_URL = baseHost + "/app/index.php?m=Community&c=Tag&a=relate&tag=%s";
        BOOK_TAG_URL = baseHost + "/app/index.php?m=Community&c=Tag&a=getBookTag&id=%s";
        LIKE_BOOK_TAG_URL = baseHost + "/app/index.php?m=Community&c=Tag&a=likeBookTag";
        ADD_BOOK_TAG_URL = baseHost + "/app/index.php?m=Community&c=Tag&a=addBookTag";
        DELETE_BOOK_TAG_URL = baseHost + "/app/index.php?m=Community&c=Tag&a=deleteBookTag";
        LIKE_BOOK_LIST_TAG_URL = baseHost + "/app/index.php?m=Community&c=Tag&a=likeBookListTag";
        ADD_BOOK_LIST_TAG_URL = baseHost + "/app/index.php?m=Community&c=Tag&a=addBookListTag";
        DELETE_BOOK_LIST_TAG_URL = baseHost + "/app/index.php?m=Community&c=Tag&a=deleteBookListTag";
        FOLLOW_USER_URL = baseHost + "/app/index.php?m=Community&c=Person&a=followUser&eq=%s&et=%s";
        FAVORITE_POST_URL = baseHost + "/app/index.php?m=Community&c=Post&a=favorite&eq=%s&et=%s";
        REPORT_POST_URL = baseHost + "/app/index.php?m=Community&c=Post&a=report&eq=%s&et=%s";
        // Built on secureBaseHost, unlike its neighbours, which use baseHost.
        COMMENT_LIST_URL = secureBaseHost + "/app/index.php?m=Community&c=Post&a=commentList#%s";
        REPLY_POST_URL = baseHost + "/app/index.php?m=Community&c=Post&a=replyPost&eq=%s&et=%s";
        REPLY_COMMENT_URL = baseHost + "/app/index.php?m=Community&c=Post&a=replyComment&eq=%s&et=%s";
    }
}
