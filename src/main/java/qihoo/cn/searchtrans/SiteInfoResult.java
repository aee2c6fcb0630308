/*
 * Holds one extracted search result (title, description, host and jump address) and moves it
 * across Android Parcels. The parcel constructor reads the four strings in the same order that
 * writeToParcel writes them, so the two must change together. isValid decides whether a parsed
 * result is kept, and isHostAllowed hands the host to the shared PurifyFilter instance for its
 * check.
 */
package qihoo.cn.searchtrans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import qihoo.cn.purify.PurifyFilter;

/***
 *
 * 站点信息
 */
public class SiteInfoResult implements Parcelable{

    public String title;//标题
    public String desc;//站点描述
    public String host;//域名
    public String jumpUrl;//跳转地址

    public SiteInfoResult(){}

    protected SiteInfoResult(Parcel in) {
        title = in.readString();
        desc = in.readString();
        host = in.readString();
        jumpUrl = in.readString();
    }

    /**
     * All four fields must be non-empty, so a result missing any one of them (for example a null
     * jumpUrl) is rejected.
     */
    public boolean isValid(){
        return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(desc) && !TextUtils.isEmpty(host) && !TextUtils.isEmpty(jumpUrl);
    }

    public boolean isHostAllowed(){
        return PurifyFilter.getInstance().isPurifiedSite(host);
    }

    @Override
    public String toString() {
        return "node:{\n"
                + "title:" + title + "\n"
                + "desc:" + desc + "\n"
                + "host:" + host + "\n"
                + "jumpUrl:" + jumpUrl + "\n"
                + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeString(host);
        dest.writeString(jumpUrl);
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel, and it does so through the
     * protected constructor.
     */
    public static final Parcelable.Creator<SiteInfoResult> CREATOR = new Parcelable.Creator<SiteInfoResult>() {
        public SiteInfoResult createFromParcel(Parcel in) {
            return new SiteInfoResult(in);
        }

        public SiteInfoResult[] newArray(int size) {
            return new SiteInfoResult[size];
        }
    };
}
