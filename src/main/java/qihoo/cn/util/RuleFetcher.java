package qihoo.cn.util;

/**
 * Fetches a rule update URL for the rule engines; returns the body or null.
 */
public interface RuleFetcher {
    String fetch(String url);
}
