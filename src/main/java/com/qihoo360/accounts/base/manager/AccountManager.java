/*
 * Keeps the list of signed-in accounts in a private preferences store, under the key "accounts",
 * as one Base64 string of AES-encrypted JSON. setStoreName must come before init, because init
 * opens the store by that name. init must come before any account call, since each one reads
 * prefs. Each public account call loads the whole list; saves and removals then write the whole
 * list back, so the account saved most recently sits at index 0.
 */
package com.qihoo360.accounts.base.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.qihoo360.accounts.QihooAccount;

import java.security.MessageDigest;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The accounts signed in on this device, kept in a preferences store and encrypted with the
 * app's secret key.
 */
public class AccountManager {

    /**
     * crypt hashes this into the AES key on every call, so it has to stay the same between the
     * store that writes the list and the load that reads it.
     */
    private String secretKey = "";
    private String storeName = "qihoo360_accounts";
    private SharedPreferences prefs;

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
    }

    /**
     * Replaces a stored account with the same user id and puts this one first.
     */
    public void saveAccount(Context context, QihooAccount account) {
        ArrayList<QihooAccount> list = load();
        // ArrayList.remove goes by QihooAccount's equals, so only an equal entry is dropped. If
        // there is none, the list is left unchanged.
        list.remove(account);
        // Inserting at index 0 makes the latest save the first entry that getAccounts returns.
        list.add(0, account);
        store(list);
    }

    public void removeAccount(Context context, QihooAccount account) {
        ArrayList<QihooAccount> list = load();
        list.remove(account);
        store(list);
    }

    public QihooAccount[] getAccounts(Context context) {
        ArrayList<QihooAccount> list = load();
        return list.toArray(new QihooAccount[list.size()]);
    }

    private ArrayList<QihooAccount> load() {
        ArrayList<QihooAccount> list = new ArrayList<QihooAccount>();
        // When no string is stored, nothing has been saved yet, so an empty list comes back
        // without the cipher being touched.
        String data = prefs.getString("accounts", null);
        if (data == null) {
            return list;
        }
        try {
            // Undoes store step by step: Base64-decode, AES-decrypt, then read the UTF-8 text as a
            // JSON array.
            JSONArray array = new JSONArray(new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(data, Base64.NO_WRAP)), "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Bundle extra = new Bundle();
                JSONObject e = o.getJSONObject("extra");
                // Every extra value is read back with getString, so non-string values such as the
                // avatar flag come back in their text form.
                for (java.util.Iterator<String> it = e.keys(); it.hasNext();) {
                    String key = it.next();
                    extra.putString(key, e.getString(key));
                }
                // Keys a to d hold the account name, qid, q and t, in the order store writes them.
                // optString turns a missing one into an empty string.
                list.add(new QihooAccount(o.optString("a"), o.optString("b"), o.optString("c"), o.optString("d"), false, extra));
            }
        } catch (Exception e) {
            // A store written with another key reads as empty.
        }
        return list;
    }

    private void store(ArrayList<QihooAccount> list) {
        try {
            JSONArray array = new JSONArray();
            for (QihooAccount account : list) {
                JSONObject extra = new JSONObject();
                extra.put(QihooAccount.KEY_USER_NAME, account.getUserName());
                extra.put(QihooAccount.KEY_EMAIL, account.getEmail());
                extra.put(QihooAccount.KEY_PHONE, account.getPhone());
                extra.put(QihooAccount.KEY_NICK_NAME, account.getNickName());
                extra.put(QihooAccount.KEY_AVATAR_URL, account.getAvatarUrl());
                extra.put(QihooAccount.KEY_AVATAR_FLAG, account.getAvatarFlag());
                // These short keys must stay in step with the ones load reads; otherwise saved
                // accounts come back with empty fields.
                array.put(new JSONObject().put("a", account.accountName).put("b", account.qid).put("c", account.q).put("d", account.t)
                        .put("extra", extra));
            }
            byte[] data = crypt(Cipher.ENCRYPT_MODE, array.toString().getBytes("UTF-8"));
            // commit writes synchronously and replaces the whole saved list in one value.
            prefs.edit().putString("accounts", Base64.encodeToString(data, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            // Nothing is stored when encryption fails.
        }
    }

    private byte[] crypt(int mode, byte[] data) throws Exception {
        // MD5 gives 16 bytes, so the cipher runs as AES-128. The same secret key yields the same
        // AES key each time, which is what lets load read what store wrote.
        byte[] key = MessageDigest.getInstance("MD5").digest(secretKey.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
