// Stand-in for the device's address book, the contacts provider (authority com.android.contacts), which the JVM host
// has none of; the start driver registers it and fills it (its "contact" command). It keeps phone numbers and e-mail
// addresses in an SQLite database in memory for as long as the app runs, one row each, as the provider's data rows:
// content://com.android.contacts/data/phones and /data/emails answer and take the rows of their kind, with the
// columns ContactLoader and ContactsHelper read (data1, display_name, data4, contact_id, version, the sort keys,
// photo_id, which no entry has). A row inserted under a
// name the book already has belongs to that contact; the name is its sort key and an address's display name (data4).
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.List;

public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
                + " display_name TEXT, data1 TEXT, data4 TEXT, version INTEGER DEFAULT 1, sort_key TEXT, sort_key_alt TEXT,"
                + " photo_id INTEGER)");
        return true;
    }

    /** The kind of rows the address names: data/phones or data/emails. */
    private static String kind(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() >= 2 && path.get(0).equals("data") && path.get(1).equals("phones")) {
            return Phone.CONTENT_ITEM_TYPE;
        }
        if (path.size() >= 2 && path.get(0).equals("data") && path.get(1).equals("emails")) {
            return Email.CONTENT_ITEM_TYPE;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = selection == null ? "mimetype = ?" : "mimetype = ? AND (" + selection + ")";
        String[] args = args(uri, selectionArgs);
        return db.query("data", projection, where, args, null, null, sortOrder);
    }

    /** The caller's selection arguments after the kind's. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        return selectionArgs == null ? new String[] {kind(uri)}
                : DatabaseUtils.appendSelectionArgs(new String[] {kind(uri)}, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return kind(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String name = row.getAsString("display_name");
        row.put("mimetype", kind(uri));
        row.put("sort_key", name);
        row.put("sort_key_alt", name);
        // data4: an address's display name, a number's normalized form
        row.put("data4", kind(uri).equals(Email.CONTENT_ITEM_TYPE) ? name : row.getAsString("data1"));
        if (!row.containsKey("contact_id")) {
            try (Cursor same = db.rawQuery("SELECT contact_id FROM data WHERE display_name = ?"
                    + " UNION ALL SELECT IFNULL(MAX(contact_id), 0) + 1 FROM data", new String[] {name})) {
                same.moveToFirst();
                row.put("contact_id", same.getLong(0));
            }
        }
        long id = db.insertOrThrow("data", null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = selection == null ? "mimetype = ?" : "mimetype = ? AND (" + selection + ")";
        return db.delete("data", where, args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String where = selection == null ? "mimetype = ?" : "mimetype = ? AND (" + selection + ")";
        return db.update("data", values, where, args(uri, selectionArgs));
    }
}
