package com.melletix.k9;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.melletix.k9.mail.MessagingException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of mail accounts, kept in the app's preferences file "mail_accounts". The first
 * saved account is the default one.
 */
public class Preferences {

    private static Preferences instance;

    private final Context context;
    private final SharedPreferences storage;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();

    private Preferences(Context context) {
        this.context = context;
        this.storage = context.getSharedPreferences("mail_accounts", Context.MODE_PRIVATE);
        String uuids = storage.getString("accountUuids", "");
        for (String uuid : uuids.split(",")) {
            if (uuid.length() > 0) {
                Account account = new Account(context, uuid);
                account.read(storage);
                accounts.put(uuid, account);
            }
        }
    }

    /**
     * One registry per application context.
     */
    public static synchronized Preferences getPreferences(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new Preferences(appContext);
        }
        return instance;
    }

    /**
     * The saved account with this uuid, or a new unsaved one under it.
     */
    public synchronized Account getAccount(String uuid) {
        Account account = accounts.get(uuid);
        return account != null ? account : new Account(context, uuid);
    }

    public synchronized Account getDefaultAccount() {
        return accounts.isEmpty() ? null : accounts.values().iterator().next();
    }

    /**
     * Removes the account from the registry and deletes its local mail.
     */
    public synchronized void deleteAccount(Account account) {
        accounts.remove(account.getUuid());
        SharedPreferences.Editor e = storage.edit();
        account.remove(e);
        e.putString("accountUuids", TextUtils.join(",", accounts.keySet()));
        e.commit();
        try {
            account.getLocalStore().delete();
        } catch (MessagingException ex) {
            Log.e("k9", "Could not delete the local store", ex);
        }
    }

    synchronized void saveAccount(Account account) {
        accounts.put(account.getUuid(), account);
        SharedPreferences.Editor e = storage.edit();
        account.write(e);
        e.putString("accountUuids", TextUtils.join(",", accounts.keySet()));
        e.commit();
    }
}
