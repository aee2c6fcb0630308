package com.utils;

/**
 * The native url signer. Its library does not ship with the app, so a call throws
 * UnsatisfiedLinkError, which CryptEncode catches and then sends the url unsigned.
 */
public class JNIUtils {

    public static native String getEncrpt(String url, String time);
}
