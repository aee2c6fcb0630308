package com.qihoo360.accounts.base.util;

import android.text.TextUtils;

/**
 * Checks of what the user typed; 0 means valid, any other number names the fault.
 */
public class AccountValidator {

    /**
     * 1 empty, 2 blank or has spaces, 3 shorter than 6, 4 longer than 20, 5 has Chinese, 6 all
     * one character, 7 a run such as 123456, 8 digits only and shorter than 9.
     */
    public static int checkPassword(String password) {
        if (password == null || password.length() == 0) {
            return 1;
        }
        if (password.trim().length() == 0 || password.contains(" ")) {
            return 2;
        }
        if (password.length() < 6) {
            return 3;
        }
        if (password.length() > 20) {
            return 4;
        }
        if (password.matches(".*[\\u4e00-\\u9fa5].*")) {
            return 5;
        }
        boolean same = true;
        boolean run = true;
        int dir = password.charAt(1) - password.charAt(0);
        for (int i = 1; i < password.length(); i++) {
            int step = password.charAt(i) - password.charAt(i - 1);
            same &= step == 0;
            run &= (step == 1 || step == -1) && step == dir;
        }
        if (same) {
            return 6;
        }
        if (run) {
            return 7;
        }
        if (password.matches("[0-9]+") && password.length() < 9) {
            return 8;
        }
        return 0;
    }

    /**
     * 1 empty, 2 blank, 3 not an e-mail address.
     */
    public static int checkEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return 1;
        }
        if (email.trim().length() == 0) {
            return 2;
        }
        return email.trim().matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+") ? 0 : 3;
    }

    /**
     * 1 empty, 2 blank, 3 does not match the country's pattern.
     */
    public static int checkPhone(String phone, String pattern) {
        if (TextUtils.isEmpty(phone)) {
            return 1;
        }
        if (phone.trim().length() == 0) {
            return 2;
        }
        return phone.matches(pattern) ? 0 : 3;
    }
}
