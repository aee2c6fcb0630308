package qihoo.cn.b;

import org.json.JSONObject;

import qihoo.cn.util.RuleFetcher;
import qihoo.cn.util.RuleFiles;

/**
 * The PC-to-WAP engine: loads its rule file (wap_rule.json, {"version", "rules"}), keeps it up
 * to date through the rule server and tells its version.
 */
public class WapRuleEngine {
    private static final int ENGINE_VERSION = 1;
    private static final WapRuleEngine INSTANCE = new WapRuleEngine();

    private int version = 0;

    public static WapRuleEngine getInstance() {
        return INSTANCE;
    }

    public int getEngineVersion() {
        return ENGINE_VERSION;
    }

    public boolean loadRules(String path) {
        JSONObject json = RuleFiles.read(path);
        if (json == null || json.optJSONArray("rules") == null) {
            return false;
        }
        version = json.optInt("version");
        return true;
    }

    public void checkAndUpdate(RuleFetcher fetcher, String path) {
        RuleFiles.update(fetcher, String.format("http://api.rules.example/app/index.php?m=Api&c=WapRule&wap_rule_ver=%d&eng_ver=%d",
                Integer.valueOf(version), Integer.valueOf(ENGINE_VERSION)), version, path);
    }
}
