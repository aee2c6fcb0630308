package com.qihoo360.accounts;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stored account: a is the account name, b the user id (qid), c the Q cookie and d the T
 * cookie; the profile (user name, e-mail, phone, nickname, head image) rides in the extra bundle.
 */
public class QihooAccount implements Parcelable {

    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_NICK_NAME = "nick_name";
    public static final String KEY_AVATAR_URL = "avatar_url";
    public static final String KEY_AVATAR_FLAG = "avatar_flag";

    public final String a;
    public final String b;
    public final String c;
    public final String d;
    private final boolean current;
    private final Bundle extra;

    public QihooAccount(String accountName, String qid, String q, String t, boolean current, Bundle extra) {
        this.a = accountName;
        this.b = qid;
        this.c = q;
        this.d = t;
        this.current = current;
        this.extra = extra;
    }

    private String get(String key) {
        return extra == null ? "" : extra.getString(key, "");
    }

    /** User name. */
    public String d() {
        return get(KEY_USER_NAME);
    }

    /** E-mail. */
    public String e() {
        return get(KEY_EMAIL);
    }

    /** Phone number. */
    public String f() {
        return get(KEY_PHONE);
    }

    /** Nickname. */
    public String g() {
        return get(KEY_NICK_NAME);
    }

    /** Head image address. */
    public String h() {
        return get(KEY_AVATAR_URL);
    }

    /** "1" while the head image is the default one. */
    public String i() {
        return get(KEY_AVATAR_FLAG);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QihooAccount && b != null && b.equals(((QihooAccount) o).b);
    }

    @Override
    public int hashCode() {
        return b != null ? b.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(a);
        out.writeString(b);
        out.writeString(c);
        out.writeString(d);
        out.writeInt(current ? 1 : 0);
        out.writeBundle(extra);
    }

    public static final Parcelable.Creator<QihooAccount> CREATOR = new Parcelable.Creator<QihooAccount>() {
        @Override
        public QihooAccount createFromParcel(Parcel in) {
            return new QihooAccount(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt() != 0,
                    in.readBundle(QihooAccount.class.getClassLoader()));
        }

        @Override
        public QihooAccount[] newArray(int size) {
            return new QihooAccount[size];
        }
    };
}
