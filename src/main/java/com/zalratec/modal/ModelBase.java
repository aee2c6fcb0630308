package com.zalratec.modal;

import java.io.Serializable;

/**
 * Base of the models that are kept in the caches (serialized to disk), with the time they were made.
 */
public class ModelBase implements Serializable {
    private static final long serialVersionUID = 1L;
    private long createTime = System.currentTimeMillis();

    public boolean isExpired(int seconds) {
        return System.currentTimeMillis() - createTime > seconds * 1000L;
    }
}
