package qihoo.cn.a;

/**
 * The result of PurifyFilter.purify: a is the purified text, b tells whether it succeeded.
 */
public class e {
    public String a;
    public boolean b;
}
