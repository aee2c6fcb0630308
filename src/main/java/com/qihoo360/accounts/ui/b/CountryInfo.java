package com.qihoo360.accounts.ui.b;

/**
 * A country of the phone number: its name, its dialling code such as "+86" and the pattern its
 * numbers match.
 */
public class CountryInfo {

    private final String name;
    private final String code;
    private final String pattern;

    public CountryInfo(String name, String code, String pattern) {
        this.name = name;
        this.code = code;
        this.pattern = pattern;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getPattern() {
        return pattern;
    }
}
