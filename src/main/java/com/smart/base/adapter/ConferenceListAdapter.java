/*
 * Adapter for a swipeable conference list. getView inflates the rows and records each row's holder
 * in viewHolders by position, and the swipe callbacks look the holders up there. While a row is
 * dragged left, onMove recolours and repositions its back button according to the swipe distance.
 * Positions that come from the list include header views, so onItemClick and onMove subtract the
 * header count before using them as item indices.
 */
package com.smart.base.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.smart.base.CommonUtils;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Conference rows with swipe callbacks. Only the two-argument onMove(int, float) below has a
 * body that acts, and the other callbacks return constants.
 */
public class ConferenceListAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener, SwipeListViewListener {
private final ArrayList<Object> items;
/**
 * Maps an item position (boxed Integer) to the holder last bound there; only getView fills it.
 */
public HashMap<Object, Object> viewHolders = new HashMap<Object, Object>();
private GroupsBaseActivity activity;
private ListView listView;

public ConferenceListAdapter(GroupsBaseActivity activity,
        ArrayList<Object> items, ListView listView) {
    this.activity = activity;
    this.items = items;
    this.listView = listView;
}

@Override
public int getCount() {
    return items.size();
}

@Override
public Object getItem(int position) {
    return items.get(position);
}

@Override
public long getItemId(int position) {
    return 0;
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {

    ConferenceViewHolder holder;

    if (convertView == null) {
        convertView = activity.getLayoutInflater().inflate(
                R.layout.listarray_conference_item, null);
        holder = new ConferenceViewHolder();

        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.member = (TextView) convertView.findViewById(R.id.member);
        holder.time = (TextView) convertView.findViewById(R.id.time);
        holder.back = (RelativeLayout) convertView.findViewById(R.id.back);
        holder.backBtn = (LinearLayout) convertView
                .findViewById(R.id.back_btn);
        holder.backText = (TextView) convertView.findViewById(R.id.back_text);
        holder.backLeft = (RelativeLayout) convertView
                .findViewById(R.id.back_left);
        holder.backLeftBtn = (LinearLayout) convertView
                .findViewById(R.id.back_left_btn);
        holder.backLeftText = (TextView) convertView
                .findViewById(R.id.back_left_text);
        convertView.setTag(holder);
    } else {
        holder = (ConferenceViewHolder) convertView.getTag();
    }

    // A recycled holder is stored under its new position, and the entry for its old position stays
    // until notifyDataSetChanged clears the map.
    viewHolders.put(position, holder);

    return convertView;
}

class ConferenceViewHolder {
    TextView name;
    TextView member;
    TextView time;
    RelativeLayout back;
    LinearLayout backBtn;
    TextView backText;
    RelativeLayout backLeft;
    LinearLayout backLeftBtn;
    TextView backLeftText;
}

@Override
public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    // Header views take the first list positions; e.g. with one header, a tap at list position 3
    // maps to item 2, and a tap on the header gives -1 and is ignored.
    int headerCount = listView.getHeaderViewsCount();

    // 去掉header的偏移
    pos = pos - headerCount;

    if (pos >= 0) {
        getItem(pos);
    }
}

@Override
public void onClickBackView(int position) {

}

@Override
public void onMove(int position, float value) {
    // Only positions past the headers map to items; the holder can be absent if that row has not
    // been bound since the map was last cleared.
    if (position >= listView.getHeaderViewsCount()) {
        int realIndex = position - listView.getHeaderViewsCount();
        getItem(realIndex);

        ConferenceViewHolder holder = (ConferenceViewHolder) viewHolders
                .get(realIndex);

        if (holder != null) {

            // Only leftward drags, which have a negative value, are handled; rightward moves
            // change nothing.
            if (value < 0) {
                // Past 80dp the back turns the red delete colour and the button follows the
                // finger: if 80dp is 240px and value is -300, the button sits 60px left of its
                // resting offset.
                if (value < -CommonUtils.dpToPx(80f)) {
                    holder.back.setBackgroundColor(0xfff26c4f);
                    holder.backText.setText("删除");

                    ViewHelper.setTranslationX(
                            holder.backBtn,
                            CommonUtils.getScreenWidthMinusDp(activity, 68)
                                    + (CommonUtils.dpToPx(80f) + value));

                } else {
                    // Within 80dp the back is grey and the button stays at its resting offset, the
                    // screen width minus 68dp.
                    holder.back.setBackgroundColor(0xff999999);
                    holder.backText.setText("删除");

                    ViewHelper.setTranslationX(holder.backBtn,
                            CommonUtils.getScreenWidthMinusDp(activity, 68));
                }
            }
        }
    }

}

@Override
public void onSwipeEnd(int position, float value, SwipeListView.SwipeDecision swap) {

}

@Override
public void onListChanged() {

}

@Override
public void onClickFrontView(int position) {

}

@Override
public void onDismiss(int[] reverseSortedPositions) {

}

@Override
public void onChoiceStarted() {

}

@Override
public boolean onLongClick(int position) {
    return false;
}

@Override
public int onChangeSwipeMode(int position) {
    return 0;
}

@Override
public void onChoiceEnded() {

}

@Override
public void onFirstListItem() {

}

@Override
public void onLastListItem() {

}

@Override
public void onStartOpen(int position, int top, boolean isSwipe) {

}

@Override
public void onOpened(int position, boolean isSwipe) {

}

@Override
public void onClosed(int position, boolean isSwipe) {

}

@Override
public void onStartClose(int position, boolean isSwipe) {

}

@Override
public void onVisibilityChanged(int position, boolean isSwipe) {

}

/**
 * Every row may swipe and open to the right, and no row opens to the left.
 */
@Override
public boolean canSwipe(int position) {
    return true;
}

@Override
public boolean canOpenToRight(int position) {
    return true;
}

@Override
public boolean canOpenToLeft(int position) {
    return false;
}

@Override
public void notifyDataSetChanged() {
    // Cleared before rebinding so that onMove never uses a holder recorded for an earlier
    // position.
    viewHolders.clear();

    super.notifyDataSetChanged();
}
}
