/*
 * Holds one row of the calendar provider's events table as a mutable value object, together with
 * the provider URIs for events, reminders and deleted events. An object is built from a Cursor by
 * column name, from a Parcel, or field by field. EventHelper reads its PROJECTION columns into
 * this class and writes the fields back as ContentValues. The reminder field travels only from the
 * caller to EventHelper.insertEvent: it is not parcelled, read from the cursor, printed or
 * compared in equals.
 */
package com.smart.base.calendarDatabase;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A calendar event row.
 *
 */
public class Event implements Parcelable  {


    public static final String AUTHORITY = "com.android.calendar";
    public static final Uri EVENTS_URI = Uri.parse("content://" + AUTHORITY + "/events");

    /**
     * EventHelper.insertEvent adds a row here when an event carries a reminder.
     */
    public static final Uri REMINDERS_URI = Uri.parse("content://" + AUTHORITY + "/reminders");
    public static final Uri DELETED_EVENTS_URI = Uri.parse("content://" + AUTHORITY + "/deleted_events");

    public long eventId;
    public int calendarId;
    public String eventTimezone;
    /**
     * Milliseconds since the epoch, since EventHelper passes this value to DateTime.forInstant; a
     * value of 0 there means the bound is unset.
     */
    public long dtStart;
    public long dtEnd;
    public String duration;
    public String title;
    public String description;
    /**
     * Text holding a number of minutes; EventHelper.insertEvent adds a reminder row only when this
     * is non-null and non-empty.
     */
    public String reminder;

    /**
     * Leaves every number at 0 and every string at null, so an event built this way gets the
     * missing-bound handling in EventHelper.fillEventValues.
     */
    public Event() {

    }

    public Event(long eventId, int calendarId, String eventTimezone, long dtStart, long dtEnd, String duration, String title, String description) {
        this.eventId = eventId;
        this.calendarId = calendarId;
        this.eventTimezone = eventTimezone;
        this.dtStart = dtStart;
        this.dtEnd = dtEnd;
        this.duration = duration;
        this.title = title;
        this.description = description;
    }

    /**
     * Reads in the exact order writeToParcel writes: long, int, string, two longs, three strings.
     */
    public Event(Parcel source) {
        this.eventId = source.readLong();
        this.calendarId = source.readInt();
        this.eventTimezone = source.readString();
        this.dtStart = source.readLong();
        this.dtEnd = source.readLong();
        this.duration = source.readString();
        this.title = source.readString();
        this.description = source.readString();
    }

    /**
     * Creates an event from a cursor pointing to an event row in the database
     * :: dynamic mapping
     *
     * @param cursor
     */
    public Event(Cursor cursor) {
        // A column absent from the cursor leaves its field at the default; the names used here are
        // the ones in EventHelper's PROJECTION.
        int columnIndex = -1;

        columnIndex = cursor.getColumnIndex("_id");
        if (columnIndex >= 0) {
            this.eventId = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("calendar_id");
        if (columnIndex >= 0) {
            this.calendarId = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("eventTimezone");
        if (columnIndex >= 0) {
            this.eventTimezone = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("dtstart");
        if (columnIndex >= 0) {
            this.dtStart = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("dtend");
        if (columnIndex >= 0) {
            this.dtEnd = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("duration");
        if (columnIndex >= 0) {
            this.duration = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("title");
        if (columnIndex >= 0) {
            this.title = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("description");
        if (columnIndex >= 0) {
            this.description = cursor.getString(columnIndex);
        }

    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("-- Event --\n");
        sb.append("title: " + title + "\n");
        sb.append("description: " + description + "\n");
        sb.append("id: " + eventId + "\n");
        sb.append("calendar_id: " + calendarId + "\n");
        sb.append("event_timezone: " + eventTimezone + "\n");
        sb.append("dt_start: " + dtStart + "\n");
        sb.append("dt_end: " + dtEnd + "\n");
        sb.append("duration: " + duration + "\n");

        return sb.toString();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The reminder is not written here, so it does not survive a round trip through a Parcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.eventId);
        dest.writeInt(this.calendarId);
        dest.writeString(this.eventTimezone);
        dest.writeLong(this.dtStart);
        dest.writeLong(this.dtEnd);
        dest.writeString(this.duration);
        dest.writeString(this.title);
        dest.writeString(this.description);
    }

    /**
     * The Parcelable framework looks up this field by name to rebuild events and event arrays.
     */
    public static final Parcelable.Creator<Event> CREATOR = new ParcelCreator();

    /**
     * Creator used to create event from parcel data.
     */
    private static final class ParcelCreator implements Parcelable.Creator<Event> {

        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    }

    /**
     * Compares every field that is parcelled; strings go through TextUtils.equals, so two nulls
     * count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Event)) {
            return false;
        } else {
            Event e = (Event) o;
            return (this.eventId == e.eventId &&
                    this.calendarId == e.calendarId &&
                    TextUtils.equals(this.eventTimezone, e.eventTimezone) &&
                    this.dtStart == e.dtStart &&
                    this.dtEnd == e.dtEnd &&
                    TextUtils.equals(this.duration, e.duration) &&
                    TextUtils.equals(this.title, e.title) &&
                    TextUtils.equals(this.description, e.description));
        }
    }
}
