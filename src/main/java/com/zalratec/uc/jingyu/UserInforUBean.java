/*
 * Public-field data holder for a user's avatar, token, name, id, type, status and expiry.
 */
package com.zalratec.uc.jingyu;

public class UserInforUBean {
    public String avatarUrl;

    public String token;
    public String userName;
    public String userId;
    public int type;
    public int status;
    public long expireTime;
}
