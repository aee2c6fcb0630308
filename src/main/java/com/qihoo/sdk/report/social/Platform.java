/*
 * Three platform constants with no fields or methods, declared in a fixed order.
 */
package com.qihoo.sdk.report.social;

public enum Platform {
    QQ, WEIXIN, WEIBO
}
