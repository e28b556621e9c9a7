// Stand-in for the device's address book, the contacts provider (authority com.android.contacts), which the JVM host
// has none of; the start driver registers it and fills it (its "contact" command). It keeps phone numbers and e-mail
// addresses in an SQLite database in memory for as long as the app runs, one row each, as the provider's data rows:
// content://com.android.contacts/data/phones and /data/emails answer and take the rows of their kind, with the
// columns ContactLoader and ContactsHelper read (data1, display_name, data4, contact_id, version, the sort keys,
// photo_id, which no entry has). A row inserted under a
// name the book already has belongs to that contact; the name is its sort key and an address's display name (data4).
// An app's new contact (ContactsHelper.insertContact's batch) is a raw contact (content://com.android.contacts/raw_contacts)
// and then its rows under content://com.android.contacts/data, each of the kind its mimetype names: its name first
// (data1), then its numbers and addresses, which take that name as theirs, as does a number added to a contact later.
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
                + " photo_id INTEGER, data2 TEXT, data3 TEXT, raw_contact_id INTEGER)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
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
        if (uri.getPathSegments().get(0).equals("raw_contacts")) {
            // numbered past every contact already given, so that it shares its id with none
            ContentValues raw = new ContentValues();
            raw.put("_id", nextContactId());
            return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", null, raw));
        }
        ContentValues row = new ContentValues(values);
        String kind = uri.getPathSegments().size() == 1 ? row.getAsString("mimetype") : kind(uri);
        if (row.containsKey("raw_contact_id")) {
            row.put("contact_id", row.getAsLong("raw_contact_id"));
            try (Cursor named = db.rawQuery("SELECT display_name FROM data WHERE contact_id = ?",
                    new String[] {row.getAsString("raw_contact_id")})) {
                row.put("display_name", named.moveToFirst() ? named.getString(0) : row.getAsString("data1"));
            }
        }
        String name = row.getAsString("display_name");
        row.put("mimetype", kind);
        row.put("sort_key", name);
        row.put("sort_key_alt", name);
        // data4: an address's display name, a number's normalized form
        row.put("data4", kind.equals(Email.CONTENT_ITEM_TYPE) ? name : row.getAsString("data1"));
        if (!row.containsKey("contact_id")) {
            try (Cursor same = db.rawQuery("SELECT contact_id FROM data WHERE display_name = ?", new String[] {name})) {
                row.put("contact_id", same.moveToFirst() ? same.getLong(0) : nextContactId());
            }
        }
        long id = db.insertOrThrow("data", null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /** An id past every contact's and raw contact's given so far. */
    private long nextContactId() {
        try (Cursor last = db.rawQuery("SELECT MAX((SELECT IFNULL(MAX(contact_id), 0) FROM data),"
                + " (SELECT IFNULL(MAX(_id), 0) FROM raw_contacts)) + 1", null)) {
            last.moveToFirst();
            return last.getLong(0);
        }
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
