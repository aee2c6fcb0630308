/*
 * Hashes a string with MD5 and writes the 16 digest bytes as 32 lowercase hex characters.
 */
package com.qihoo360.accounts.common.util;

import java.security.MessageDigest;

/**
 * Passwords travel as the hex MD5 of their UTF-8 bytes.
 */
public class PwdEncryptor {

    public static String encrypt(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from printing as ffffffxx, so each byte
                // gives exactly two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
