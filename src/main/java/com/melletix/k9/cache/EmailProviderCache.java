/*
 * Holds per-account, in-memory overrides that are never written to the database. These are string
 * values keyed by an id and a column name, string values keyed by a folder id, and a
 * message-to-folder map that CachedMessageCursor uses to hide rows. getInstance hands out one
 * instance per account UUID. Each map has its own lock, so work on one map does not wait on
 * another. The put methods end by sending a local broadcast and a change notification on the
 * account's messages URI, so that listeners and open cursors can reload.
 */
package com.melletix.k9.cache;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.melletix.k9.mail.Message;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.provider.EmailProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache for storing account- and folder-specific values outside of the database.
 */
public class EmailProviderCache {

	public static final String ACTION_CACHE_UPDATED = "EmailProviderCache.ACTION_CACHE_UPDATED";

    /**
     * Taken from the first caller and shared by every instance; storing the application context
     * rather than the caller's keeps this static field from pointing at an Activity.
     */
    private static Context appContext;

    private static Map<String, EmailProviderCache> instances = new HashMap<String, EmailProviderCache>();

    /**
     * Synchronized on the class, so two threads asking for the same new UUID get a single
     * instance; entries are never removed from the map.
     */
    public static synchronized EmailProviderCache getInstance(String accountUuid, Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }

        EmailProviderCache cache = instances.get(accountUuid);
        if (cache == null) {
            cache = new EmailProviderCache(accountUuid);
            instances.put(accountUuid, cache);
        }

        return cache;
    }

    private String accountUuid;
    /**
     * The outer key is whatever id the caller passes, and CachedMessageCursor looks it up with a
     * row's id column. The inner map goes from column name to value.
     */
    private final Map<Long, Map<String, String>> accountValues = new HashMap<Long, Map<String, String>>();
    private final Map<Long, Map<String, String>> folderValues = new HashMap<Long, Map<String, String>>();
    /**
     * Maps a message id to the id of the folder the message was in when it was registered.
     */
    private final Map<Long, Long> rootIds = new HashMap<Long, Long>();

    private EmailProviderCache(String accountUuid) {
        this.accountUuid = accountUuid;
    }

    public String getValue(Long accountId, String key) {
        synchronized (accountValues) {
            Map<String, String> values = accountValues.get(accountId);
            return values == null ? null : values.get(key);
        }
    }

    public String getFolderValue(Long folderId, String key) {
        synchronized (folderValues) {
            Map<String, String> values = folderValues.get(folderId);
            return values == null ? null : values.get(key);
        }
    }

    public void putValue(List<Long> accountIds, String key, String value) {
        synchronized (accountValues) {
            for (Long accountId : accountIds) {
                Map<String, String> values = accountValues.get(accountId);
                if (values == null) {
                    values = new HashMap<String, String>();
                    accountValues.put(accountId, values);
                }
                values.put(key, value);
            }
        }

        // Called after the lock is released, so notification work does not lengthen the time other
        // threads wait on accountValues.
        notifyChanged();
    }

    public void putFolderValue(List<Long> folderIds, String key, String value) {
        synchronized (folderValues) {
            for (Long folderId : folderIds) {
                Map<String, String> values = folderValues.get(folderId);
                if (values == null) {
                    values = new HashMap<String, String>();
                    folderValues.put(folderId, values);
                }
                values.put(key, value);
            }
        }

        notifyChanged();
    }

    public void removeValue(List<Long> accountIds, String key) {
        synchronized (accountValues) {
            for (Long accountId : accountIds) {
                Map<String, String> values = accountValues.get(accountId);
                if (values != null) {
                    values.remove(key);
                    // Dropping an emptied inner map keeps empty entries from piling up; getValue
                    // then returns null through the outer-map miss.
                    if (values.isEmpty()) {
                        accountValues.remove(accountId);
                    }
                }
            }
        }
    }

    public void removeFolderValue(List<Long> folderIds, String key) {
        synchronized (folderValues) {
            for (Long folderId : folderIds) {
                Map<String, String> values = folderValues.get(folderId);
                if (values != null) {
                    values.remove(key);
                    if (values.isEmpty()) {
                        folderValues.remove(folderId);
                    }
                }
            }
        }
    }

    public void putRootIds(List<LocalMessage> messages) {
        synchronized (rootIds) {
            for (LocalMessage message : messages) {
                long messageId = message.getId();
                long rootId = message.getFolder().getId();

                rootIds.put(messageId, rootId);
            }
        }

        notifyChanged();
    }

    /**
     * rootId is unboxed for the comparison, so ids match by value rather than by Long identity.
     * Example: a message registered under folder 7 is a root of 7 only, and asking with folder 8
     * returns false.
     */
    public boolean isRootOf(Long messageId, long folderId) {
        boolean result = false;

        synchronized (rootIds) {
            Long rootId = rootIds.get(messageId);
            result = (rootId != null && rootId == folderId);
        }

        return result;
    }

    public void removeRootIds(List<? extends Message> messages) {
        synchronized (rootIds) {
            for (Message message : messages) {
                // Every element must be a LocalMessage, or this cast throws ClassCastException.
                LocalMessage localMessage = (LocalMessage) message;
                long messageId = localMessage.getId();
                long folderId = localMessage.getFolder().getId();

                Long rootId = rootIds.get(messageId);
                // The entry is removed only while the message's current folder still matches the
                // recorded one. A message registered under folder 7 that now reports folder 8
                // keeps its entry.
                if (rootId != null && rootId == folderId) {
                    rootIds.remove(messageId);
                }
            }
        }
    }

    /**
     * Only the put methods call this; removals change the maps without a broadcast or change
     * notification.
     */
    private void notifyChanged() {
    	LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
        Intent intent = new Intent(ACTION_CACHE_UPDATED);
        localBroadcastManager.sendBroadcast(intent);

        Uri uri = Uri.withAppendedPath(EmailProvider.CONTENT_URI, "account/" + accountUuid + "/messages");
        appContext.getContentResolver().notifyChange(uri, null);
    }
}
