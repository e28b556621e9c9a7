/*
 * Shows a draggable list of star entries for editing. onCreate fills startItems with two fixed
 * entries. restoreConnection then binds the title buttons and attaches StarListAdapter to the drag
 * list, and the right button closes the screen. The adapter reads startItems directly, so the
 * order of that list is the order shown.
 */
package com.smart.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.fortysevendeg.swipelistview.DynamicListView;
import com.smart.content.StartListContent;

import java.util.ArrayList;

/**
 * 星标编辑
 */
public class StarEditActivity extends GroupsBaseActivity {
	private RelativeLayout titleBar;
	private TextView leftButton, rightButton;

	private DynamicListView startList;
	private StarListAdapter adapter;

	private ArrayList<StartListContent.StartContent> startItems = new ArrayList<StartListContent.StartContent>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_edit);

		// Each entry uses the same text for its name and its type; only the name is displayed.
		StartListContent.StartContent content1 = new StartListContent.StartContent();
		content1.setStart_name("项目");
		content1.setStart_type("项目");
		startItems.add(content1);

		StartListContent.StartContent content2 = new StartListContent.StartContent();
		content2.setStart_name("考勤");
		content2.setStart_type("考勤");
		startItems.add(content2);

		// Runs after startItems is filled, so the adapter's first layout already sees both
		// entries.
		restoreConnection();
	}

	private void restoreConnection() {
		leftButton = (TextView) findViewById(R.id.left_btn);
		rightButton = (TextView) findViewById(R.id.right_btn);
		titleBar = (RelativeLayout) findViewById(R.id.title_bar);

		startList = (DynamicListView) findViewById(R.id.start_list);
		adapter = new StarListAdapter();
		startList.setAdapter(adapter);
		startList.setDragListener(new DynamicListView.DragListener() {

			@Override
			public Drawable decorateHover(Drawable drawable) {
				return null;
			}

			@Override
			public void onDragEnd() {

			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	public void onUserChanged(boolean isLogOut) {
	}

	/**
	 * Serves startItems to the drag list, one row per entry showing its name.
	 */
	private class StarListAdapter extends BaseAdapter implements DynamicListView.Swappable {

		@Override
		public int getCount() {
			return (startItems == null ? 0 : startItems.size());
		}

		@Override
		public Object getItem(int position) {
			return startItems.get(position);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public long getItemId(int position) {
			// Ids come from object identity, so an entry keeps its id wherever it moves, which is
			// what hasStableIds promises.
			return System.identityHashCode(startItems.get(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated and its holder built only when no recycled view is given; a
			// recycled view already carries its holder as the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listarray_start_edit_item, null);
				StarItemViewHolder vh = new StarItemViewHolder();
				vh.rootLayout = (RelativeLayout) convertView.findViewById(R.id.item_root);
				vh.nameText = (TextView) convertView.findViewById(R.id.item_name);
				vh.favIcon = (ImageView) convertView.findViewById(R.id.fav_icon);
				vh.moveIcon = (ImageView) convertView.findViewById(R.id.move_icon);
				convertView.setTag(vh);
			}
			StarItemViewHolder vh = (StarItemViewHolder) convertView.getTag();

			StartListContent.StartContent itemContent = (StartListContent.StartContent) getItem(position);
			vh.nameText.setText(itemContent.getStart_name());

			return convertView;
		}

		private class StarItemViewHolder {
			RelativeLayout rootLayout;
			TextView nameText;
			ImageView favIcon;
			ImageView moveIcon;
		}

		@Override
		public void swapItems(int origPosition, int newPosition) {

		}
	}
}
