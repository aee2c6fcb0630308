/*
 * Loads a JSON rule file into five lists of selector rules, then uses those rules to pull site
 * results out of an HTML page with Jsoup. loadRules must run before parseResults; until then the
 * lists are null, selectElement returns null and parseResults yields an empty list. parseResults
 * selects one block element with the result rules. It then applies the title, desc, host and
 * jumpUrl rules to each child of that block. checkAndUpdate sends the version that loadRules read,
 * together with the path, to RuleFiles.update.
 */
package qihoo.cn.searchtrans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import qihoo.cn.util.LogUtil;
import qihoo.cn.util.RuleFetcher;
import qihoo.cn.util.RuleFiles;

/**
 *
 * 站点搜索提取规则加载、更新类
 */
public class SiteSearchRules {

    public static final String TAG = SiteSearchRules.class.getSimpleName();
    private List<SiteRule> resultRules;//抽取结果块规则
    private List<SiteRule> titleRules;//抽取标题规则
    private List<SiteRule> hostRules;//抽取host规则
    private List<SiteRule> descRules;//抽取描述规则
    private List<SiteRule> jumpUrlRules;//抽取跳转地址规则

    /**
     * Stays 0 until loadRules reads it, and optInt also gives 0 when the version key is absent.
     */
    private int version = 0;//当前规则版本号
    public static String SEARCH_URL = "http://m.baidu.com/s?word=%s";

    /**
     * INSTANCE is created the first time getInstance touches this holder class, and JVM class
     * initialization makes that creation happen exactly once.
     */
    private static class SingletonHolder{
        public static SiteSearchRules INSTANCE = new SiteSearchRules();
    }

    public static SiteSearchRules getInstance(){
        return SingletonHolder.INSTANCE;
    }

    private SiteSearchRules(){
        init();
    }

    private void init(){

    }

    /**
     * 按规则解析结果
     *
     * @param content 待解析文档内容
     * @return 返回程序所需格式数据数组
     */
    public ArrayList<SiteInfoResult> parseResults(String content){
        ArrayList<SiteInfoResult> nodeList = new ArrayList<SiteInfoResult>();

        Document doc = null;
        try {
            doc = Jsoup.parse(content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If parsing failed, doc is null, selectElement returns null and the empty list comes
        // back.
        Element blockElement = selectElement(doc, resultRules);
        if(null != blockElement){
            Elements es = blockElement.children();
            for (int i = 0; i < es.size(); i++) {
                Element e = es.get(i);
                SiteInfoResult node = new SiteInfoResult();
                // An exception from a rule, such as a selector that matches nothing, stops filling
                // at that field, so later fields stay null and isValid drops the node.
                try {
                    node.title = extractValue(e, titleRules);
                    node.desc = extractValue(e, descRules);
                    node.host = extractValue(e, hostRules);
                    node.jumpUrl = extractValue(e, jumpUrlRules);
                } catch (Exception e2) {

                }
                if(node.isValid()){
                    nodeList.add(node);
                }
            }
        }
        return nodeList;
    }

    /**
     * 按规则提取元素的文本或属性值
     *
     * @param root 待解析元素
     * @param elementRules 提取规则
     * @return 返回提取结果
     */
    private String extractValue(Element root, List<SiteRule> elementRules) {
        Element result = root;
        if (null != result && null != elementRules && elementRules.size() > 0) {
            for (int i = 0; i < elementRules.size(); i++) {
                SiteRule rule = elementRules.get(i);
                // Type 1 narrows result to its first match and moves on, type 2 returns that
                // match's text, and type 3 returns its rule.attr value. For example, the rules
                // [type 1 'div.c', type 3 'a' href] return the href of the first a inside the
                // first div.c. A list with no type 2 or 3 rule returns null.
                switch (rule.type) {
                    case 1:
                        result = result.select(rule.selector).first();
                        break;
                    case 2:
                        return result.select(rule.selector).first().text();
                    case 3:
                        return result.select(rule.selector).first().attr(rule.attr);
                    default:
                        break;
                }
            }
        }
        return null;
    }

    /**
     * 按规则逐级选取元素
     *
     * @param root 待解析元素
     * @param elementRules 选取规则
     * @return 首个匹配元素
     */
    private Element selectElement(Element root, List<SiteRule> elementRules) {
        // Each rule narrows the search to the first match inside the previous one. If a step
        // matches nothing, result becomes null, the next select throws, and the empty catch turns
        // that into a null return.
        Element result = null;
        if(null != root && null != elementRules && elementRules.size() > 0){
            result = root;
            try {
                for (int i = 0; i < elementRules.size(); i++) {
                    SiteRule rule = elementRules.get(i);
                    result = result.select(rule.selector).first();
                }
            } catch (Exception e) {

            }
        }
        return result;
    }


    /**
     * 读取规则文件
     *
     * @param path 规则文件路径
     * @return 读取成功返回true，否则返回false
     */
    public boolean loadRules(String path){
        JSONObject json = RuleFiles.read(path);
        if(json == null){
            return false;
        }
        version = json.optInt("version");
        return parseRules(json);
    }

    /**
     * 解析规则为java对象
     *
     * @param json 规则文件JSON对象
     * @return 解析成功返回true，否则返回false
     */
    private boolean parseRules(JSONObject json){
        resultRules = parseRuleList(json, "results");
        titleRules = parseRuleList(json, "title");
        hostRules = parseRuleList(json, "host");
        descRules = parseRuleList(json, "desc");
        jumpUrlRules = parseRuleList(json, "jumpUrl");
        // All five lists are assigned even when this fails, so one bad key leaves that list null
        // while the others are already replaced.
        if(resultRules == null || titleRules == null || hostRules == null || descRules == null || jumpUrlRules == null){
            return false;
        }else{
            return true;
        }
    }

    /**
     * 解析json数组为java对象数组
     *
     * @param json 规则文件JSON对象
     * @param method 规则数组的键名
     * @return List<SiteRule>，解析失败返回null
     */
    private List<SiteRule> parseRuleList(JSONObject json, String method){
        List<SiteRule> ruleList = null;
        try {
            // getJSONArray throws when the key is missing or is not an array, which turns this
            // list into null. Rules that fail isValid are skipped, so an empty array gives an
            // empty list.
            JSONArray jsonList = json.getJSONArray(method);
            ruleList = new ArrayList<SiteRule>();
            for(int i = 0; i < jsonList.length(); i ++){
                SiteRule rule = new SiteRule();
                rule.parse(jsonList.getJSONObject(i));
                if(rule.isValid()){
                    ruleList.add(rule);
                }
            }
        }catch (JSONException e){
            LogUtil.e(TAG, "loadRuleMethod failed:" + e.getMessage());
            ruleList = null;
        }
        return ruleList;
    }

    /**
     * The current version and a fixed second value of 1 are formatted into the query, and the
     * version and path are also passed to RuleFiles.update.
     */
    public void checkAndUpdate(final RuleFetcher fetcher, final String path){
        RuleFiles.update(fetcher, String.format("http://api.rules.example/app/index.php?m=Api&c=SearchRule&trans_rule_ver=%d&eng_ver=%d",
                Integer.valueOf(version), Integer.valueOf(1)), version, path);
    }
}
