/*
 * Writes, reads and deletes calendar events through the ContentResolver. insertEvent and
 * updateEvent both build their column values in fillEventValues, which also fills in a missing
 * start or end time. insertEvent then adds an optional reminder row keyed by the new event id.
 * Reads go through PROJECTION and Event(Cursor).
 */
package com.smart.base.calendarDatabase;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.smart.base.CommonUtils;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

public class EventHelper {

	private static final String[] PROJECTION = new String[] {
        "_id",                                       // 0 Long
        "calendar_id",                               // 1
        "eventTimezone",                             // 2
        "dtstart",                                   // 3
        "dtend",                                     // 4
        "duration",                                  // 5
        "title",                                     // 6
        "description",                               // 7
	};

	public static void deleteEvent(Context pContext, String eventId) {
		String where = "(_id = ?)";
		String[] args = new String[] { ""+eventId };
		pContext.getContentResolver().delete(Event.EVENTS_URI, where, args);
		
	}
	
	public static void updateEvent(Context pContext, Event pEvent) {
		ContentValues values = new ContentValues();		
		// The event's own calendarId is reused as the target calendar, and the reminder field is
		// not written on update.
		fillEventValues(pContext, values, pEvent, pEvent.calendarId);
		String where = "(_id = ?)";
		String[] args = new String[] { ""+pEvent.eventId };
		pContext.getContentResolver().update(Event.EVENTS_URI, values, where, args);		
	}
	
	public static long insertEvent(Context pContext, Event pEvent, long calendarId) {
		ContentValues values = new ContentValues();		
		fillEventValues(pContext, values, pEvent, calendarId);

		Uri uri = pContext.getContentResolver().insert(Event.EVENTS_URI, values);
		// The returned URI ends with the new event id, which the reminder row must reference.
		long _eventId = Long.parseLong(uri.getLastPathSegment());

        if (pEvent.reminder!=null) {
            if (!pEvent.reminder.equals("")) {
                ContentValues reminders = new ContentValues();
                reminders.put("event_id", _eventId);
                // 1 = alert reminder
                reminders.put("method", 1);
                // The reminder text becomes the minutes value through
                // CommonUtils.parseIntOrDefault, with 0 passed as the fallback argument.
                reminders.put("minutes", CommonUtils.parseIntOrDefault(pEvent.reminder, 0));
                pContext.getContentResolver().insert(Event.REMINDERS_URI, reminders);
            }
        }

		return _eventId;
	}

	private static void fillEventValues(Context pContext, ContentValues values, Event pEvent, long calendarId) {
		values.put("title", pEvent.title);
		values.put("allDay", 0);
		
		// Both bounds are read as epoch milliseconds in the device's default time zone and are
		// written back in that same zone, so a given instant is stored unchanged.
		DateTime from=DateTime.forInstant(pEvent.dtStart, java.util.TimeZone.getDefault());
		DateTime to=DateTime.forInstant(pEvent.dtEnd, java.util.TimeZone.getDefault());

        // a missing start or end defaults to one hour next to the other bound
        if (pEvent.dtStart == 0) {
            // With dtStart 0 and dtEnd 3600000, from becomes 0. With both at 0, from is one hour
            // before the epoch, and the next step sets to back to the epoch.
            from = to.minus(0,0,0,1,0,0,0, DateTime.DayOverflow.Spillover);
        }

        if (pEvent.dtEnd == 0) {
            to = from.plus(0,0,0,1,0,0,0, DateTime.DayOverflow.Spillover);
        }


		// The time zone column takes the device default, not pEvent.eventTimezone.
		values.put("eventTimezone", TimeZone.getDefault().getID());
		values.put("hasAlarm", 1);
		values.put("eventStatus", 1);
		
		values.put("dtstart", from.getMilliseconds(TimeZone.getDefault()));
		values.put("dtend", to.getMilliseconds(TimeZone.getDefault()));

        values.put("description", pEvent.description);

		// This is the caller's argument, which for insertEvent can differ from pEvent.calendarId.
		values.put("calendar_id", calendarId);
	}	
	
	/**
	 * Fetch all events for a calendar
	 * @param context
	 * @param calendarId
	 * @return events
 	 */
	public static ArrayList<Event> queryEventsForCalendar(Context context, long calendarId) {
		
		ArrayList<Event> list = new ArrayList<>();
		ContentResolver contentResolver = context.getContentResolver();
		String where = "(calendar_id = ?)";
		String[] args = new String[] { "" + calendarId };
		// Only the PROJECTION columns come back, so the reminder is never filled on events read
		// here.
		final Cursor cursor = contentResolver.query(Event.EVENTS_URI, PROJECTION, where, args, null);
		
		while (cursor.moveToNext()) {
			Event event = new Event(cursor);
			list.add(event);
		}
		cursor.close();
		
		return list;
	}
	

	/**
	 * Fetch a single event from the provider
	 * @param context
	 * @param eventId
	 * @return the event, or null if there is none
	 */
	public static Event getEvent(Context context, long eventId) {
		Event event = null;		
		final Uri.Builder builder = Event.EVENTS_URI.buildUpon();
	    // The id becomes a path segment, so 42 gives .../events/42.
	    ContentUris.appendId(builder, eventId);		
		final Uri uri = builder.build();		
		final Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
		
		// Only the first row is used; if there is no row, the result stays null.
		if (cursor.moveToNext()) {
			event = new Event(cursor);
		}
		cursor.close();
		
		return event;
	}



}
