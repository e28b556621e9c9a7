package com.melletix.k9.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.LocalStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Read-only provider of an account's message list at {@code account/<uuid>/messages}. Each row
 * is a stored message plus its folder's name ("name"), its own id as thread root ("root") and
 * the account's uuid ("account_uuid").
 */
public class EmailProvider extends ContentProvider {

    public static final String AUTHORITY = "com.tornero.ai.provider.email";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final Pattern COLUMN_NAME = Pattern.compile("[a-z_]+");

    public static Uri getMessagesUri(String accountUuid) {
        return Uri.withAppendedPath(CONTENT_URI, "account/" + accountUuid + "/messages");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3 || !"account".equals(segments.get(0)) || !"messages".equals(segments.get(2))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String accountUuid = segments.get(1);
        StringBuilder columns = new StringBuilder();
        if (projection == null) {
            columns.append("*");
        } else {
            for (String column : projection) {
                if (!COLUMN_NAME.matcher(column).matches()) {
                    throw new IllegalArgumentException("Bad column " + column);
                }
                columns.append(columns.length() == 0 ? "" : ", ").append(column);
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(columns)
                .append(" FROM (SELECT m.*, m.id AS root, f.name AS name, ? AS account_uuid FROM messages m ")
                .append("JOIN folders f ON m.folder_id = f.id)");
        if (selection != null && selection.length() > 0) {
            sql.append(" WHERE ").append(selection);
        }
        if (sortOrder != null && sortOrder.length() > 0) {
            sql.append(" ORDER BY ").append(sortOrder);
        }
        List<String> args = new ArrayList<String>();
        args.add(accountUuid);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        Account account = Preferences.getPreferences(getContext()).getAccount(accountUuid);
        LocalStore store;
        try {
            store = account.getLocalStore();
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
        Cursor cursor = store.query(sql.toString(), args.toArray(new String[args.size()]));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return new IdCursor(cursor);
    }

    /**
     * Answers "_id", the row id that list adapters ask for, with the "id" column, so the columns
     * keep the order the caller gave.
     */
    private static class IdCursor extends CursorWrapper {
        IdCursor(Cursor cursor) {
            super(cursor);
        }

        @Override
        public int getColumnIndex(String columnName) {
            return "_id".equals(columnName) ? super.getColumnIndex("id") : super.getColumnIndex(columnName);
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) {
            return "_id".equals(columnName) ? super.getColumnIndexOrThrow("id") : super.getColumnIndexOrThrow(columnName);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The message list is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The message list is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The message list is read-only");
    }
}
