/*
 * Holds one social-platform user profile (user id, weibo id, name, gender, platform) plus a
 * timestamp in epoch milliseconds, exposed through plain getters and setters. The constructor
 * stores the given id as userId and stamps time with the current clock. equals and hashCode both
 * cover all six fields, time included, so two objects built with the same data at different
 * milliseconds are unequal unless setTime aligns them.
 */
package com.qihoo.sdk.report.social;

public class PlatformData {
	
    private String userId;
    private String weiboId;
    private String name;
    private GENDER gender;
    private Platform platform;
    private long time;
    
    /**
     * snsId becomes userId; weiboId, name and gender start null until their setters are called.
     */
    public PlatformData(Platform platform, String snsId) {
        this.userId = snsId;
        this.platform = platform;
        // Creation moment in epoch milliseconds; it takes part in equality, so it is part of an
        // instance's identity.
        time = System.currentTimeMillis();
    }
	
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
            
    public String getWeiboId() {
    	return weiboId;
    }
    
    public void setWeiboId(String weiboId) {
    	this.weiboId = weiboId;
    }
        
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public GENDER getGender() {
        return gender;
    }

    public void setGender(GENDER gender) {
        this.gender = gender;
    }

    public Platform getPlatform() {
        return platform;
    }
    
    public void setPlatform(Platform platform) {
        this.platform = platform;
    }
   
    public long getTime() {
        return time;
    }
    
    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier chaining scheme over the same six fields equals compares, so
        // equal objects always hash alike; a null field contributes 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((weiboId == null) ? 0 : weiboId.hashCode());
        result = prime * result + ((name == null) ? 0 : name
                .hashCode());
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        result = prime * result + ((platform == null) ? 0 : platform.hashCode());
        result = prime * result + ((gender == null) ? 0 : gender
                .hashCode());
        // Long.hashCode folds the value as (int)(time ^ (time >>> 32)), so both halves of the
        // millisecond count affect the hash.
        result = prime * result + Long.valueOf(time).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass is never equal to a PlatformData,
        // even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        PlatformData other = (PlatformData) obj;
        if (gender == null) {
            if (other.gender != null)
                return false;
        } else if (!gender.equals(other.gender))
            return false;
        if (weiboId == null) {
            if (other.weiboId != null)
                return false;
        } else if (!weiboId.equals(other.weiboId))
            return false;
        if (userId == null) {
            if (other.userId != null)
                return false;
        } else if (!userId.equals(other.userId))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (platform == null) {
            if (other.platform != null)
                return false;
        } else if (!platform.equals(other.platform))
            return false;
        // Example: two objects with identical ids, name, gender and platform but times 1000 and
        // 1001 are unequal here.
        if (time != other.time)
            return false;
        return true;
    }
    
}
