/*
 * Base adapter that reports no rows and no views of its own, plus a key-to-value map that
 * subclasses fill with put. notifyDataSetChanged empties the map before notifying, so entries last
 * only until the next data refresh. findKeyByValue does a reverse lookup using isMatch.
 */
package com.smart.custom;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KeyedBaseAdapter extends BaseAdapter {
    public HashMap<Object, Object> valueMap = new HashMap<Object, Object>();

    public int getCount() {
        return 0;
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View view, ViewGroup viewgroup) {
        return null;
    }

    public void put(Object key, Object value) {
        valueMap.put(key, value);
    }


    /**
     * Compares by identity; a subclass can override this to change how findKeyByValue matches
     * values.
     */
    public boolean isMatch(Object o1, Object o2) {
        return o1 == o2;
    }

    public void notifyDataSetChanged() {
        valueMap.clear();
        super.notifyDataSetChanged();
    }


    /**
     * Scans in HashMap order, which is unspecified, so if several keys hold matching values any
     * one of them may be returned; null when none match.
     */
    public Object findKeyByValue(Object value) {
        for (Map.Entry<Object, Object> entry : valueMap.entrySet()) {
            if(isMatch(value, entry.getValue())){
                return entry.getKey();
            }

        }
        return null;
    }

    /**
     * Returns a new list, so later puts or clears do not change it.
     */
    public ArrayList<Object> getKeys() {
        ArrayList<Object> keys = new ArrayList<Object>();
        for (Map.Entry<Object, Object> entry : valueMap.entrySet()) {
            keys.add(entry.getKey());
        }
        return keys;
    }


}
