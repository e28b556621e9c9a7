package com.smart.custom.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that shows a tree through a TreeNodeAdapter and hands it the taps on its rows.
 */
public class TreeViewList extends ListView {

	private boolean collapsible = true;
	private TreeNodeAdapter<?> treeAdapter;

	public TreeViewList(Context context) {
		this(context, null);
	}

	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object node = parent.getItemAtPosition(position);
				if (treeAdapter != null && node != null) {
					treeAdapter.onItemClick(view, node);
				}
			}
		});
	}

	/** Whether expanded nodes may be closed again by a tap. */
	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
		if (treeAdapter != null) {
			treeAdapter.setCollapsible(collapsible);
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof TreeNodeAdapter) {
			treeAdapter = (TreeNodeAdapter<?>) adapter;
			treeAdapter.setCollapsible(collapsible);
		}
		super.setAdapter(adapter);
	}
}
