/*
 * Keeps one process-wide list of per-site rules and uses it to pull chapter text out of HTML.
 * loadRules builds a new list from a rule file and swaps it in together with its version, and
 * findRule matches a page's host against the rules in file order. purify parses the page with
 * jsoup, takes the first element the rule's content selector finds, strips the remove selectors
 * and flattens what is left into trimmed lines. checkAndUpdate sends the loaded version through
 * RuleFiles.update, whose saved file takes effect only once loadRules reads it again.
 */
package qihoo.cn.purify;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

import qihoo.cn.host.HostResolver;
import qihoo.cn.util.LogUtil;
import qihoo.cn.util.RuleFetcher;
import qihoo.cn.util.RuleFiles;

/**
 * The purify engine: per-site rules (trans_rule.json) that turn a chapter web page into plain
 * text. A rule {"site", "content", "remove"} covers the site and its subdomains; "content" selects
 * the chapter text and "remove" lists selectors dropped from it first.
 */
public class PurifyFilter {
    public static final String TAG = PurifyFilter.class.getSimpleName();
    /**
     * Sent as eng_ver in the update request.
     */
    private static final int ENGINE_VERSION = 1;
    private static final PurifyFilter INSTANCE = new PurifyFilter();

    /**
     * Replaced whole by loadRules and never changed in place, so findRule, under the same lock,
     * sees either the old list or the new one.
     */
    private List<JSONObject> rules = new ArrayList<JSONObject>();
    /**
     * Stays 0 until a file loads; RuleFiles.update saves a reply only when its version is higher
     * than this.
     */
    private int version = 0;

    public static PurifyFilter getInstance() {
        return INSTANCE;
    }

    public int getEngineVersion() {
        return ENGINE_VERSION;
    }

    public int getRuleVersion() {
        return version;
    }

    public synchronized boolean loadRules(String path) {
        JSONObject json = RuleFiles.read(path);
        JSONArray list = json == null ? null : json.optJSONArray("rules");
        // A missing file, bad JSON or no rules array returns false and keeps the previous rules
        // and version.
        if (list == null) {
            return false;
        }
        List<JSONObject> loaded = new ArrayList<JSONObject>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject rule = list.optJSONObject(i);
            // Rules without a site or content are dropped, so findRule never compares against an
            // empty key.
            if (rule != null && !TextUtils.isEmpty(rule.optString("site")) && !TextUtils.isEmpty(rule.optString("content"))) {
                loaded.add(rule);
            }
        }
        rules = loaded;
        version = json.optInt("version");
        return true;
    }

    public void checkAndUpdate(RuleFetcher fetcher, String path) {
        RuleFiles.update(fetcher, String.format("http://api.rules.example/app/index.php?m=Api&c=TransRule&trans_rule_ver=%d&eng_ver=%d",
                Integer.valueOf(version), Integer.valueOf(ENGINE_VERSION)), version, path);
    }

    /**
     * The rule of the host of a site, host or URL.
     */
    private synchronized JSONObject findRule(String site) {
        String host = HostResolver.getInstance().getHost(site);
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        for (JSONObject rule : rules) {
            String key = rule.optString("site");
            // The dot stops "xnovel.example" from matching the key "novel.example", while
            // "m.novel.example" matches; the host is lower case, so only lower-case keys can
            // match, and the first rule in file order wins.
            if (host.equals(key) || host.endsWith("." + key)) {
                return rule;
            }
        }
        return null;
    }

    public boolean isPurifiedSite(String site) {
        return findRule(site) != null;
    }

    public boolean isPurifiedUrl(String url) {
        return findRule(url) != null;
    }

    /**
     * The chapter text of the page, one paragraph a line; success is false when no rule fits or the
     * content is not found.
     */
    public PurifyResult purify(String url, String html) {
        PurifyResult result = new PurifyResult();
        JSONObject rule = findRule(url);
        if (rule == null || html == null) {
            return result;
        }
        try {
            // The url serves as the base URI for the page's relative links.
            Document doc = Jsoup.parse(html, url);
            // Only the first element matching the content selector is used.
            Element content = doc.select(rule.optString("content")).first();
            if (content == null) {
                return result;
            }
            JSONArray remove = rule.optJSONArray("remove");
            for (int i = 0; remove != null && i < remove.length(); i++) {
                // The removals apply only inside the content element.
                content.select(remove.optString(i)).remove();
            }
            // A br becomes a newline text node and each p or div gets one appended, so wholeText,
            // which keeps whitespace as written, breaks lines where the page does.
            for (Element br : content.select("br")) {
                br.replaceWith(new TextNode("\n"));
            }
            for (Element p : content.select("p, div")) {
                p.appendText("\n");
            }
            StringBuilder text = new StringBuilder();
            for (String line : content.wholeText().split("\n")) {
                // Java's \s does not cover U+3000 or U+00A0, so both are listed; only the ends of
                // each line are trimmed.
                line = line.replaceAll("^[\\s\\u3000\\u00a0]+|[\\s\\u3000\\u00a0]+$", "");
                // Blank lines are dropped: a content div holding "<p> A</p><br><br><p>B</p>"
                // yields "A\nB".
                if (line.length() != 0) {
                    if (text.length() != 0) {
                        text.append('\n');
                    }
                    text.append(line);
                }
            }
            result.text = text.toString();
            result.success = result.text.length() != 0;
        } catch (Exception ex) {
            // A failure is logged, and the result goes back with success false and text null.
            LogUtil.e(TAG, "purify " + url, ex);
        }
        return result;
    }
}
