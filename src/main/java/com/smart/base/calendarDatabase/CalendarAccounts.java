/*
 * Reads, creates and deletes rows of the calendar provider's calendars table through a Context's
 * ContentResolver. Creation inserts one calendar with fixed names under the LOCAL account type and
 * returns the new row id. queryCalendars turns the matching rows into Calendar objects through
 * Calendar(Cursor), and deleteCalendar removes a row by that same id.
 */
package com.smart.base.calendarDatabase;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Accounts provider.
 *
 */

public class CalendarAccounts {
    private final static String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * The column order here is not relied on, because Calendar(Cursor) finds each column by name.
     */
    private static final String[] CALENDAR_PROJECTION = new String[]{
            "_id",                                   // 0
            "name",                                  // 1
            "account_name",                          // 2
            "account_type",                          // 3
            "calendar_displayName"                   // 4
    };


    public static long createLocalCalendar(Context c) {
        ContentValues cVal = new ContentValues();
        cVal.put("account_name", "Sample日历");
        cVal.put("account_type", "LOCAL");
        cVal.put("name", "Sample日历");
        cVal.put("calendar_displayName", "Sample日历");
        cVal.put("calendar_access_level", Integer.valueOf(700));
        cVal.put("visible", Integer.valueOf(1));
        cVal.put("sync_events", Integer.valueOf(1));
        cVal.put("ownerAccount", "Sample日历");
        cVal.put("canOrganizerRespond", "0");

        // The query parameters present the insert as coming from a sync adapter for the LOCAL
        // account, using the same account name as the row values.
        Uri newCalendarUri = Calendar.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", "Sample日历")
                .appendQueryParameter("account_type", "LOCAL")
                .build();
        Uri insert = c.getContentResolver().insert(newCalendarUri, cVal);

        // The provider returns the new row's URI, and its last segment is the id; for example,
        // .../calendars/12 gives 12.
        long calendarID = Long.parseLong(insert.getLastPathSegment());

        return calendarID;
    }

    /**
     * Adds _id as a query parameter, not as a path segment: an id of "3" turns .../calendars into
     * .../calendars?_id=3.
     */
    public static Uri withId(Uri uri, String id) {
        return uri.buildUpon().appendQueryParameter("_id", id).build();
    }

    public static void deleteCalendar(Context pContext, long calendarId) {
        String where = "(_id = ?)";
        // The id is bound as a string selection argument; if no row has that id, delete removes
        // nothing.
        String[] args = new String[]{"" + calendarId};
        pContext.getContentResolver().delete(Calendar.CONTENT_URI, where, args);

    }


    /**
     * Queries the device for local calendars of the given accountName
     *
     * @param context
     * @param accountName
     * @return the calendars found, empty on error
     */
    public static Calendar[] queryCalendars(Context context, String accountName) {
        ArrayList<Calendar> list = new ArrayList<Calendar>();

        // Any exception is printed and swallowed, so the caller gets whatever rows were read
        // before it was thrown, which can be an empty array.
        try {
            ContentResolver contentResolver = context.getContentResolver();
            final Cursor cursor = contentResolver.query(Calendar.CONTENT_URI,
                    CALENDAR_PROJECTION, "((account_name = ?) AND (account_type = ?))",
                    new String[]{accountName, "LOCAL"}, null);

            while (cursor.moveToNext()) {
                Calendar calendar = new Calendar(cursor);
                list.add(calendar);
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return list.toArray(new Calendar[list.size()]);
    }

}
