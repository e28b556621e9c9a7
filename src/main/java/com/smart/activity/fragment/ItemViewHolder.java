/*
 * Holds references to the views of one list row: a root layout, an icon and four text views.
 */
package com.smart.activity.fragment;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ItemViewHolder{
	LinearLayout rootLayout;
	ImageView iconView;
	TextView titleView;
	TextView subtitleView;
	TextView timeView;
	TextView countView;
}
