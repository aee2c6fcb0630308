package com.qihoo360.accounts.service;

/**
 * Types shared by the account API requests.
 */
public class ApiTypes {

    /**
     * How the value under a response's result key is read.
     */
    public enum ResponseFormat {
        RESPONSE_STRING
    }
}
