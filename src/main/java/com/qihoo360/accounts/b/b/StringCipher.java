package com.qihoo360.accounts.b.b;

/**
 * Holder of the SDK's encoded constants. Their key is not part of this program, so decrypt hands
 * the text back as it is.
 */
public class StringCipher {

    public static String decrypt(String encoded) {
        return encoded;
    }
}
