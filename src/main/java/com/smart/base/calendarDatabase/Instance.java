/*
 * Holds one occurrence row returned by the calendar provider's instances table and links it to its
 * event through eventId. InstanceQuery builds these objects from Cursor rows by column name. They
 * can also be rebuilt from a Parcel, whose read order mirrors writeToParcel. equals and hashCode
 * both cover all eight numeric fields, so instances can be compared or kept in hash-based
 * collections.
 */
package com.smart.base.calendarDatabase;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A single occurrence of a calendar event.
 *
 */
public class Instance implements Parcelable {
    public static final String AUTHORITY = "com.android.calendar";
    /**
     * InstanceQuery appends the begin and end milliseconds as two further path segments to select
     * the occurrences in that range.
     */
    public static final Uri WHEN_URI = Uri.parse("content://" + AUTHORITY + "/instances/when");
    public static final Uri WHEN_BY_DAY_URI = Uri.parse("content://" + AUTHORITY + "/instances/whenbyday");

    public long instanceId;
    public long begin;
    public long end;
    public int endDay;
    public int endMinute;
    public long eventId;
    public int startDay;
    public int startMinute;

    public Instance(long instanceId, long begin, long end, int endDay, int endMinute, long eventId, int startDay, int startMinute) {
        this.instanceId = instanceId;
        this.begin = begin;
        this.end = end;
        this.endDay = endDay;
        this.endMinute = endMinute;
        this.eventId = eventId;
        this.startDay = startDay;
        this.startMinute = startMinute;
    }

    /**
     * The read order is long, long, long, int, int, long, int, int, matching writeToParcel; a
     * change to one side must be made to the other.
     */
    public Instance(Parcel source) {
        this.instanceId = source.readLong();
        this.begin = source.readLong();
        this.end = source.readLong();
        this.endDay = source.readInt();
        this.endMinute = source.readInt();
        this.eventId = source.readLong();
        this.startDay = source.readInt();
        this.startMinute = source.readInt();
    }

    /**
     * Creates an instance from a cursor pointing to an instance row in the database
     * :: dynamic mapping
     *
     * @param cursor
     */
    public Instance(Cursor cursor) {
        // Each column is optional: one absent from the cursor leaves its field at 0.
        int columnIndex = -1;

        columnIndex = cursor.getColumnIndex("_id");
        if (columnIndex >= 0) {
            this.instanceId = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("begin");
        if (columnIndex >= 0) {
            this.begin = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("end");
        if (columnIndex >= 0) {
            this.end = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("endDay");
        if (columnIndex >= 0) {
            this.endDay = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("endMinute");
        if (columnIndex >= 0) {
            this.endMinute = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("event_id");
        if (columnIndex >= 0) {
            this.eventId = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("startDay");
        if (columnIndex >= 0) {
            this.startDay = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("startMinute");
        if (columnIndex >= 0) {
            this.startMinute = cursor.getInt(columnIndex);
        }

    }

    /**
     * Prints every field except instanceId.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("-- Instance --\n");
        sb.append("begin: " + begin + "\n");
        sb.append("end: " + end + "\n");
        sb.append("endDay: " + endDay + "\n");
        sb.append("endMinute: " + endMinute + "\n");
        sb.append("eventId: " + eventId + "\n");
        sb.append("startDay: " + startDay + "\n");
        sb.append("startMinute: " + startMinute + "\n");

        return sb.toString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.instanceId);
        dest.writeLong(this.begin);
        dest.writeLong(this.end);
        dest.writeInt(this.endDay);
        dest.writeInt(this.endMinute);
        dest.writeLong(this.eventId);
        dest.writeInt(this.startDay);
        dest.writeInt(this.startMinute);
    }

    /**
     * The Parcelable framework looks up this field by name to rebuild instances and instance
     * arrays.
     */
    public static final Parcelable.Creator<Instance> CREATOR = new ParcelCreator();

    /**
     * Creator used to create instance from parcel data.
     */
    private static final class ParcelCreator implements Parcelable.Creator<Instance> {

        public Instance createFromParcel(Parcel source) {
            return new Instance(source);
        }

        public Instance[] newArray(int size) {
            return new Instance[size];
        }
    }

    /**
     * Field-by-field equality on all eight primitive values, with no reference fields involved.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Instance)) {
            return false;
        } else {
            Instance i = (Instance) o;
            return (this.instanceId == i.instanceId &&
                    this.begin == i.begin &&
                    this.end == i.end &&
                    this.endDay == i.endDay &&
                    this.endMinute == i.endMinute &&
                    this.eventId == i.eventId &&
                    this.startDay == i.startDay &&
                    this.startMinute == i.startMinute);
        }
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by xoring its high and low halves, then combines the parts
        // with multiplier 31. For example, instanceId 4294967301 (high half 1, low half 5) gives 5
        // ^ 1 = 4 as the start value. It uses the same fields as equals, so equal instances always
        // hash alike.
        int result = (int) (instanceId ^ (instanceId >>> 32));
        result = 31 * result + (int) (begin ^ (begin >>> 32));
        result = 31 * result + (int) (end ^ (end >>> 32));
        result = 31 * result + endDay;
        result = 31 * result + endMinute;
        result = 31 * result + (int) (eventId ^ (eventId >>> 32));
        result = 31 * result + startDay;
        result = 31 * result + startMinute;
        return result;
    }
}
