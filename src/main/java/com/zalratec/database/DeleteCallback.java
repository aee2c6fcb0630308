/*
 * Callback that decides, for each string value, whether to delete it.
 */
package com.zalratec.database;

interface DeleteCallback {
    boolean needDelete(String value);
}
