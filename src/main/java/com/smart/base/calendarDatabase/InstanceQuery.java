/*
 * Lists calendar event occurrences in the window from now to now plus a number of hours, ordered
 * by start time. Both methods compute the window with java.util.Calendar, put its bounds as path
 * segments on the instances/when URI and map each row through Instance(Cursor). They differ only
 * in the selection filter passed to the provider.
 */
package com.smart.base.calendarDatabase;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Calendar instances provider.
 *
 */
public class InstanceQuery {
    public static final String ORDER_BY_BEGIN = "begin ASC";
    /**
     * Passed as the selection string, so the provider returns only rows whose selected column is
     * 1.
     */
    private static final String SELECTED_ONLY = "selected=1";

	/**
	 * Queries calendar instances for the next pHours hours.
	 * Only instances of selected calendars are returned.
	 * @param pHours
	 * @return the instances ordered by begin
	 */

	public static ArrayList<Instance> queryVisibleInstances(Context context, int pHours) {
		ArrayList<Instance> list = new ArrayList<>();
		long startUnixTs = 0;
		long endUnixTs = 0;

        startUnixTs = java.util.Calendar.getInstance().getTimeInMillis();
        java.util.Calendar endCal = java.util.Calendar.getInstance();
        // For example, pHours 24 makes the window exactly one day, while a negative value puts the
        // end before the start.
        endCal.add(java.util.Calendar.HOUR, pHours);
        endUnixTs =endCal.getTimeInMillis();

		ContentResolver contentResolver = context.getContentResolver();
		Uri.Builder builder = Instance.WHEN_URI.buildUpon();
		ContentUris.appendId(builder, startUnixTs);
		ContentUris.appendId(builder, endUnixTs);
		Uri uri = builder.build();
		
		// A null projection requests all columns, which Instance(Cursor) then picks by name.
		Cursor cursor = contentResolver.query(uri, null, SELECTED_ONLY, null, ORDER_BY_BEGIN);
		while (cursor.moveToNext()) {
			Instance instance = new Instance(cursor);
			list.add(instance);
		}
		cursor.close();
		
		return list;
	}

    public static ArrayList<Instance> queryInstances(Context context, int pHours) {
        ArrayList<Instance> list = new ArrayList<>();
        long startUnixTs = 0;
        long endUnixTs = 0;

        startUnixTs = java.util.Calendar.getInstance().getTimeInMillis();
        java.util.Calendar endCal = java.util.Calendar.getInstance();
        endCal.add(java.util.Calendar.HOUR, pHours);
        endUnixTs =endCal.getTimeInMillis();

        Uri.Builder builder = Instance.WHEN_URI.buildUpon();
        ContentUris.appendId(builder, startUnixTs);
        ContentUris.appendId(builder, endUnixTs);
        Uri uri = builder.build();

        // With no selection, occurrences from every calendar are returned.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, ORDER_BY_BEGIN);
        while (cursor.moveToNext()) {
            Instance instance = new Instance(cursor);
            list.add(instance);
        }
        cursor.close();

        return list;
    }
	
}
