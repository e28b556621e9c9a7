/*
 * Wraps a message cursor so that rows the cache reports through isRootOf are skipped, and so that
 * int columns can be replaced by cached values. The constructor scans every row once and records
 * the raw positions of hidden rows. Every move method goes through moveToPosition, which turns a
 * filtered position into a raw one by stepping past those hidden rows. getInt checks values cached
 * for the row's id first, then values cached for its root, and only then reads the wrapped column.
 */
package com.melletix.k9.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that wraps an Android Cursor and inserts values from the cache
 * into the returned result set as well as filters out messages from the result
 * that should be hidden from view.
 */
public class CachedMessageCursor extends CursorWrapper {

    private EmailProviderCache cache;
    /**
     * Raw indexes of hidden rows, in ascending order because the constructor adds them while
     * walking forward; moveToPosition relies on that order to stop early.
     */
    private List<Integer> hiddenPositions = new ArrayList<Integer>();

    private int idColumn;
    private int folderIdColumn;
    private int rootColumn;

    /**
     * Position in the filtered numbering that callers see. It starts at -1 so that a first
     * moveToNext lands on 0, and it is only read when at least one row is hidden.
     */
    private int filteredPosition = -1;

    public CachedMessageCursor(String accountUuid, Cursor cursor, Context context) {
        super(cursor);

        cache = EmailProviderCache.getInstance(accountUuid, context);

        idColumn = cursor.getColumnIndex("id");
        folderIdColumn = cursor.getColumnIndex("folder_id");
        rootColumn = cursor.getColumnIndex("root");

        // getColumnIndex returns -1 for an absent column; all three are needed because the scan
        // and getInt read them.
        if (idColumn == -1 || folderIdColumn == -1 || rootColumn == -1) {
            throw new IllegalArgumentException("The supplied cursor needs to contain the following columns: " +
                    "id, folder_id, root");
        }

        while (cursor.moveToNext()) {
            long id = cursor.getLong(idColumn);
            long folderId = cursor.getLong(folderIdColumn);
            if (cache.isRootOf(id, folderId)) {
                hiddenPositions.add(cursor.getPosition());
            }
        }
        // After the scan, leaves the wrapped cursor before its first row, which is the state a
        // fresh cursor starts in.
        cursor.moveToFirst();
        cursor.moveToPrevious();
    }

    @Override
    public int getInt(int columnIndex) {
        long id = getLong(idColumn);
        long root = getLong(rootColumn);
        String name = getColumnName(columnIndex);

        int result;
        String value = cache.getValue(id, name);
        if (value != null) {
            result = Integer.parseInt(value);
        } else {
            value = cache.getFolderValue(root, name);
            // A cached string must parse as an int, or Integer.parseInt throws
            // NumberFormatException.
            result = (value != null) ? Integer.parseInt(value) : super.getInt(columnIndex);
        }
        return result;
    }

    @Override
    public int getCount() {
        return super.getCount() - hiddenPositions.size();
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(getPosition() + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(getPosition() - 1);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(getPosition() + offset);
    }

    @Override
    public boolean moveToPosition(int position) {
        boolean result;
        if (hiddenPositions.isEmpty()) {
            result = super.moveToPosition(position);
        } else {
            filteredPosition = position;
            // Each hidden row at or before the target pushes it one raw row further. Example: with
            // hidden [1, 3], filtered 2 becomes 3 (past 1) and then 4 (past 3), so raw rows 0, 2
            // and 4 show as filtered 0, 1 and 2.
            for (int pos : hiddenPositions) {
                if (pos > position) {
                    break;
                }
                position += 1;
            }
            result = super.moveToPosition(position);
        }
        return result;
    }

    @Override
    public int getPosition() {
        return (hiddenPositions.isEmpty()) ? super.getPosition() : filteredPosition;
    }

    @Override
    public boolean isLast() {
        // Compared in filtered numbering, because the raw last row may itself be hidden.
        return (hiddenPositions.isEmpty()) ? super.isLast() : (filteredPosition == getCount() - 1);
    }
}
