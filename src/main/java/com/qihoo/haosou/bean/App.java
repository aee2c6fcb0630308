/*
 * Holds one app's data as public fields. Being Serializable, it can be put into an Intent extra
 * and read back on the other screen.
 */
package com.qihoo.haosou.bean;

import java.io.Serializable;

/** An app shown by a search page, handed to AppInfoActivity as "app_bean". */
public class App implements Serializable {
    public long id;
    public String apkid;
    public String name;
    public String down_url;
    public String download_times;
    public double rating;
    public long size;
    public String version_code;
    public String version_name;
    public String signature_md5;
    public String baike_name;
    public int os_version;
    public String single_word;
    public String logo_url;
    public String category;
    public int is_ad;
    public int is_authority;
    public String type;
    public String soft_corp_name;
    public String source;
}
