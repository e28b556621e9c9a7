/*
 * Holds one row of the Android calendar provider's calendars table as a value object with public
 * fields. An object is filled in one of three ways: directly, from a Cursor whose columns are
 * looked up by name, or from a Parcel written by writeToParcel. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so the two must always change together.
 * CONTENT_URI is the table address that CalendarAccounts uses for its queries, inserts and
 * deletes.
 */
package com.smart.base.calendarDatabase;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Calendar implements Parcelable {

    public static final String AUTHORITY = "com.android.calendar";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "calendars");

    public long calendarId;
    public String name;
    public String accountName;
    public String accountType;
    public String displayName;

    public Calendar(long id, String name, String accountName, String accountType, String displayName) {
        this.calendarId = id;
        this.name = name;
        this.accountName = accountName;
        this.accountType = accountType;
        this.displayName = displayName;

    }

    /**
     * Reads one long and then four strings, mirroring writeToParcel; reordering either side shifts
     * every later field.
     */
    public Calendar(Parcel source) {
        this.calendarId = source.readLong();
        this.name = source.readString();
        this.accountName = source.readString();
        this.accountType = source.readString();
        this.displayName = source.readString();

    }

    /**
     * Creates a calendar from a cursor pointing to a calendar row in the
     * database :: dynamic mapping
     *
     * @param cursor
     */
    public Calendar(Cursor cursor) {
        // Each column is looked up by name, so a cursor with a narrower projection still works. A
        // missing column leaves calendarId at 0 and each string at null. The names match
        // CALENDAR_PROJECTION in CalendarAccounts.
        int columnIndex = -1;

        columnIndex = cursor.getColumnIndex("_id");
        if (columnIndex >= 0) {
            this.calendarId = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("name");
        if (columnIndex >= 0) {
            this.name = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("account_name");
        if (columnIndex >= 0) {
            this.accountName = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("account_type");
        if (columnIndex >= 0) {
            this.accountType = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("calendar_displayName");
        if (columnIndex >= 0) {
            this.displayName = cursor.getString(columnIndex);
        }

    }

    /**
     * Multi-line dump of all five fields for logging; null strings print as "null".
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("-- Calendar --\n");
        sb.append("id: " + calendarId + "\n");
        sb.append("name: " + name + "\n");
        sb.append("accountName: " + accountName + "\n");
        sb.append("accountType: " + accountType + "\n");
        sb.append("displayName: " + displayName + "\n");

        return sb.toString();
    }

    /**
     * Zero tells the framework that the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.calendarId);
        dest.writeString(this.name);
        dest.writeString(this.accountName);
        dest.writeString(this.accountType);
        dest.writeString(this.displayName);
    }
    /**
     * The Parcelable framework looks up this static field by name to rebuild Calendar objects and
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<Calendar> CREATOR = new ParcelCreator();

    /**
     * Creator used to create calendar from parcel data.
     */
    private static final class ParcelCreator implements Parcelable.Creator<Calendar> {

        public Calendar createFromParcel(Parcel source) {
            return new Calendar(source);
        }

        public Calendar[] newArray(int size) {
            return new Calendar[size];
        }
    }

    /**
     * Two calendars are equal when their ids match and all four strings match. TextUtils.equals
     * treats two nulls as equal, so a calendar with unread columns still equals an identical copy.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Calendar)) {
            return false;
        } else {
            Calendar c = (Calendar) o;
            return (this.calendarId == c.calendarId &&
                    this.calendarId == c.calendarId &&
                    TextUtils.equals(this.name, c.name) &&
                    TextUtils.equals(this.accountName, c.accountName) &&
                    TextUtils.equals(this.accountType, c.accountType) &&
                    TextUtils.equals(this.displayName, c.displayName));
        }
    }
}
