package qihoo.cn.b;

import org.json.JSONObject;

import qihoo.cn.util.RuleFetcher;
import qihoo.cn.util.RuleFiles;

/**
 * The PC-to-WAP engine: loads its rule file (wap_rule.json, {"version", "rules"}), keeps it up
 * to date through the rule server and tells its version.
 */
public class a_2 {
    private static final int ENGINE_VERSION = 1;
    private static final a_2 INSTANCE = new a_2();

    private int version = 0;

    public static a_2 a() {
        return INSTANCE;
    }

    public int b() {
        return ENGINE_VERSION;
    }

    public boolean d(String path) {
        JSONObject json = RuleFiles.read(path);
        if (json == null || json.optJSONArray("rules") == null) {
            return false;
        }
        version = json.optInt("version");
        return true;
    }

    public void a(RuleFetcher fetcher, String path) {
        RuleFiles.update(fetcher, String.format("http://api.rules.example/app/index.php?m=Api&c=WapRule&wap_rule_ver=%d&eng_ver=%d",
                Integer.valueOf(version), Integer.valueOf(ENGINE_VERSION)), version, path);
    }
}
