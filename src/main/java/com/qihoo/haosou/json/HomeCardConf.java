package com.qihoo.haosou.json;

/** Configuration of the home page cards. */
public class HomeCardConf {
}
