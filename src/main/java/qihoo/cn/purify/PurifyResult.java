package qihoo.cn.purify;

/**
 * The result of PurifyFilter.purify: text is the purified text, success tells whether it succeeded.
 */
public class PurifyResult {
    public String text;
    public boolean success;
}
