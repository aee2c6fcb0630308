package com.qihoo.haosou.bean;

/** Details of an app from the app detail server. */
public class AppDetail {
}
