// Stand-in for the DynamicGrid library's base adapter (org.askerov.dynamicgrid), kept under the
// renamed copy's class name that the app extends: holds the items and the column count, and gives
// each item a stable id so the grid can find an item's view while items move.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class b_2 extends BaseAdapter {

    private final Context context;
    private final int columnCount;
    private final List<Object> items = new ArrayList<Object>();
    private final Map<Object, Long> ids = new IdentityHashMap<Object, Long>();
    private long nextId;

    protected b_2(Context context, List<?> items, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
        setItems(items);
    }

    private void setItems(List<?> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        for (Object item : items) {
            if (!ids.containsKey(item)) {
                ids.put(item, nextId++);
            }
        }
    }

    /** Replaces the items and redraws the grid. */
    public void b(List<?> list) {
        setItems(list);
        notifyDataSetChanged();
    }

    /** The items in their current order; the grid reorders this list while an item is dragged. */
    public List<Object> d() {
        return items;
    }

    /** The context the adapter was made with. */
    public Context e() {
        return context;
    }

    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        Long id = item == null ? null : ids.get(item);
        return id == null ? -1 : id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
