package com.qihoo360.accounts.service.request.config;

/**
 * The client's keys for the sign-in server: the source name sent with each request, the key that
 * signs the parameters and the key of the encrypted fields.
 */
public class AccountConfig {

    private static AccountConfig defaultConfig = new AccountConfig("mpc_reader", "", "");

    public final String from;
    public final String signKey;
    public final String cryptKey;

    public AccountConfig(String from, String signKey, String cryptKey) {
        this.from = from;
        this.signKey = signKey;
        this.cryptKey = cryptKey;
    }

    /**
     * Sets the keys that getDefault returns from now on.
     */
    public static void init(String from, String signKey, String cryptKey) {
        defaultConfig = new AccountConfig(from, signKey, cryptKey);
    }

    public static AccountConfig getDefault() {
        return defaultConfig;
    }
}
