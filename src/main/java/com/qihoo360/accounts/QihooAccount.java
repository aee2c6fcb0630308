/*
 * Carries one account's identity (accountName, qid, q, t and a current flag) plus a profile Bundle
 * across a Parcel. Every profile getter goes through get, so a null Bundle or an absent key yields
 * an empty string. equals and hashCode look at qid alone, and CREATOR rebuilds an account by
 * reading the fields in the order writeToParcel writes them.
 */
package com.qihoo360.accounts;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stored account: the account name, the user id (qid), the Q cookie and the T cookie; the
 * profile (user name, e-mail, phone, nickname, head image) rides in the extra bundle.
 */
public class QihooAccount implements Parcelable {

    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_NICK_NAME = "nick_name";
    public static final String KEY_AVATAR_URL = "avatar_url";
    public static final String KEY_AVATAR_FLAG = "avatar_flag";

    public final String accountName;
    public final String qid;
    public final String q;
    public final String t;
    private final boolean current;
    /**
     * Profile values keyed by the KEY_ constants; may be null, which get treats as empty.
     */
    private final Bundle extra;

    public QihooAccount(String accountName, String qid, String q, String t, boolean current, Bundle extra) {
        this.accountName = accountName;
        this.qid = qid;
        this.q = q;
        this.t = t;
        this.current = current;
        this.extra = extra;
    }

    private String get(String key) {
        // getString with a default also returns "" when the key is absent or holds null, so
        // callers of the getters never see null.
        return extra == null ? "" : extra.getString(key, "");
    }

    /** User name. */
    public String getUserName() {
        return get(KEY_USER_NAME);
    }

    /** E-mail. */
    public String getEmail() {
        return get(KEY_EMAIL);
    }

    /** Phone number. */
    public String getPhone() {
        return get(KEY_PHONE);
    }

    /** Nickname. */
    public String getNickName() {
        return get(KEY_NICK_NAME);
    }

    /** Head image address. */
    public String getAvatarUrl() {
        return get(KEY_AVATAR_URL);
    }

    /** "1" while the head image is the default one. */
    public String getAvatarFlag() {
        return get(KEY_AVATAR_FLAG);
    }

    @Override
    public boolean equals(Object o) {
        // Two accounts are equal only when both have the same non-null qid; name, cookies and
        // profile are ignored, and a null qid matches no account.
        return o instanceof QihooAccount && qid != null && qid.equals(((QihooAccount) o).qid);
    }

    @Override
    public int hashCode() {
        // Hashes the same qid that equals compares, giving 0 for a null qid, so equal accounts
        // land in the same hash bucket.
        return qid != null ? qid.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(accountName);
        out.writeString(qid);
        out.writeString(q);
        out.writeString(t);
        // The boolean goes out as 1 or 0; CREATOR reads any non-zero int back as true.
        out.writeInt(current ? 1 : 0);
        out.writeBundle(extra);
    }

    public static final Parcelable.Creator<QihooAccount> CREATOR = new Parcelable.Creator<QihooAccount>() {
        @Override
        public QihooAccount createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, so the reads happen in write order:
            // accountName, qid, q, t, current, extra; reordering either side would swap fields.
            return new QihooAccount(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt() != 0,
                    in.readBundle(QihooAccount.class.getClassLoader()));
        }

        @Override
        public QihooAccount[] newArray(int size) {
            return new QihooAccount[size];
        }
    };
}
