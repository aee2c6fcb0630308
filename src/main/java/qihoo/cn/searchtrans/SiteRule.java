package qihoo.cn.searchtrans;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One step of a search rule: type 1 selects an element, 2 takes the selected element's text,
 * 3 takes its attribute attr.
 */
public class SiteRule {
    public int type;
    public String selector;
    public String attr;

    public void parse(JSONObject json) {
        type = json.optInt("type");
        selector = json.optString("selector");
        attr = json.optString("attr");
    }

    public boolean isValid() {
        return type >= 1 && type <= 3 && !TextUtils.isEmpty(selector) && (type != 3 || !TextUtils.isEmpty(attr));
    }
}
