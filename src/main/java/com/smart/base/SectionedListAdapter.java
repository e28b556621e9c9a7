/*
 * Flattens an ordered list of sections into adapter positions. Each section takes one row for
 * itself, then its items only while expanded, then its headers whether or not it is expanded.
 * getCount, getItem and getSectionForPosition each walk the sections front to back with that same
 * row count, so they must stay in step. A title row maps to its Section object, which
 * getItemViewType turns into VIEW_TYPE_SECTION and getView sends to getHeaderView. Every other row
 * goes to getChildView, with a type chosen by resolveItemViewType.
 */
package com.smart.base;

import android.view.View;
import android.view.ViewGroup;

import com.smart.custom.KeyedBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for Adapters that display data in a list grouped into categorized
 * sections. Each section is represented as a {@link Section} object that has a
 * title row, a list of items for that section (shown while the section is
 * expanded) and a list of headers that display after the items.
 * 
 * Subclasses of SectionListAdapter are responsible for creating the views for
 * both section rows and items.
 *
 */
public abstract class SectionedListAdapter extends KeyedBaseAdapter {

	protected static final int VIEW_TYPE_SECTION = 0;
	/**
	 * getSections returns this list itself, so callers that change it change what the adapter
	 * shows.
	 */
	private List<Section> sections = new ArrayList<Section>();

	public class Section {

		private String title;
		private ArrayList<?> items;
		private ArrayList<Object> headers;
		/**
		 * When false, the section's items take no rows but its headers still do.
		 */
		private boolean expanded = true;

		Section(String aTitle, ArrayList<?> aItems,
				ArrayList<Object> aHeaders, boolean aExpanded) {

			title = aTitle;
			items = aItems;
			headers = aHeaders;
			expanded = aExpanded;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public ArrayList<?> getItems() {
			return items;
		}

		public void setItems(ArrayList<?> items) {
			this.items = items;
		}

		public ArrayList<Object> getHeaders() {
			return headers;
		}

		public void setHeaders(ArrayList<Object> headers) {
			this.headers = headers;
		}

		public boolean isExpanded() {
			return expanded;
		}

		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}
	}

	/**
	 * Example: an expanded section with 3 items and 1 header, followed by a collapsed section with
	 * 5 items and no headers, gives (1+3+1) + (1+0+0) = 6 rows.
	 */
	@Override
	public int getCount() {

		int total_size = 0;
		if (sections == null || sections.isEmpty()) {
			total_size = 0;
		} else {
			int size = 0;
			for (Section section : sections) {

				size = 0;
				if (!section.expanded || section.getItems() == null
						|| section.getItems().isEmpty()) {
					size = 0;
				} else {
					size = section.getItems().size();
				}

				int headersSize = 0;
				if (section.getHeaders() == null
						|| section.getHeaders().isEmpty()) {
					headersSize = 0;
				} else {
					headersSize = section.getHeaders().size();
				}

				total_size = total_size + size + 1 + headersSize;
			}
		}
		return total_size;
	}

	/**
	 * Subtracts each section's row count from i until i falls inside one. In the getCount example,
	 * position 0 is the first Section, 1 to 3 are its items, 4 is its header and 5 is the second
	 * Section. Returns null past the end.
	 */
	@Override
	public Object getItem(int i) {

		if (sections == null || sections.size() == 0) {
			return null;
		}

		for (Section section : sections) {
			if (i == 0) {
				return section;
			}

			int headersSize = 1;
			int size = 0;
			if (section.expanded) {
				if (section.getItems() == null || section.getItems().isEmpty()) {
					size = 0;
					headersSize = 1;
				} else {
					// Within an expanded section, rows 1 to items.size() are items, so i-1 indexes
					// the item list.
					headersSize = 1 + section.getItems().size(); // 1 for the
																	// Section
																	// gutter
					size = section.getItems().size();
				}

				if (i < headersSize) {
					return section.getItems().get(i - 1); // i-1 to remove the
															// Section Gutter
															// item
				}
			}

			if (section.getHeaders() == null || section.getHeaders().isEmpty()) {
				headersSize = headersSize + 0;
			} else {
				headersSize = headersSize + section.getHeaders().size();
			}

			if (i < headersSize) {
				// Headers start after the title row and the visible items; size stays 0 for a
				// collapsed section, so its first header is at row 1.
				return section.getHeaders().get(i - 1 - size); // i-1 to remove
																// the Section
																// title item
			} else {
				i = i - headersSize;
			}
		}
		return null;
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Calls getItem, so each call walks the sections; resolveItemViewType must not return
	 * VIEW_TYPE_SECTION for ordinary rows, or getView would render them as titles.
	 */
	@Override
	public int getItemViewType(int i) {
		Object item = getItem(i);
		if (item instanceof Section) {
			return VIEW_TYPE_SECTION;
		} else {
			return resolveItemViewType(item);
		}
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		int itemViewType = getItemViewType(i);
		if (itemViewType == VIEW_TYPE_SECTION) {
			return getHeaderView(i, view);
		} else {
			return getChildView(i, view);
		}
	}

	public abstract int resolveItemViewType(Object object);

	/**
	 * position is the flat list position, not a section index; getItem(position) returns the
	 * Section.
	 */
	public abstract View getHeaderView(int position, View view);

	public abstract View getChildView(int position, View view);

	/**
	 * Includes items of collapsed sections but no headers, so its indexes do not match adapter
	 * positions.
	 */
	public ArrayList<Object> getAllItems() {
		ArrayList<Object> items = new ArrayList<Object>();
		for (Section section : sections) {
			if (section.items != null) {
				items.addAll(section.items);
			}
		}
		return items;
	}

	public List<Section> getSections() {
		return sections;
	}

	public void clearSections() {
		if (sections != null) {
			sections.clear();
		}
	}

	/**
	 * Adds at the end as expanded; a null header gives an empty header list rather than null.
	 */
	public void addSection(String aTitle, ArrayList<?> aItems, Object aHeader) {
		this.addSection(aTitle, aItems, aHeader, true);
	}

	public void addSection(String aTitle, ArrayList<?> aItems, Object aHeader,
			boolean aExpanded) {
		ArrayList<Object> headersList = new ArrayList<Object>();
		if (aHeader != null) {
			headersList.add(aHeader);
		}
		sections.add(new Section(aTitle, aItems, headersList, aExpanded));
	}

	/**
	 * Inserting at index 0 moves every existing row to a later position by this section's row
	 * count.
	 */
	public void addSectionAtTop(String aTitle, ArrayList<?> aItems,
			Object aHeader, boolean aExpanded) {

		ArrayList<Object> headersList = new ArrayList<Object>();
		if (aHeader != null) {
			headersList.add(aHeader);
		}
		sections.add(0, new Section(aTitle, aItems, headersList, aExpanded));
	}

	public Section getSection(int index) {
		return sections.get(index);
	}

	public int indexOfSection(Section section) {
		return sections.indexOf(section);
	}

	/**
	 * Uses the same per-section row count as getItem but returns the owning Section for any of its
	 * rows, whether title, item or header; null past the end.
	 */
	public Section getSectionForPosition(int i) {
		if (sections == null || sections.size() == 0) {
			return null;
		}

		for (Section section : sections) {
			if (i == 0) {
				return section;
			} else {
				int headersSize = 1;
				if (!section.expanded || section.getItems() == null || section.getItems().isEmpty()) {
					headersSize = 1;
				} else {
					headersSize = 1 + section.getItems().size();
				}

				if (section.getHeaders() == null
						|| section.getHeaders().isEmpty()) {
					headersSize = headersSize + 0;
				} else {
					headersSize = headersSize + section.getHeaders().size();
				}

				if (i < headersSize) {
					return section;
				} else {
					i = i - headersSize;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the number of items for the section at the given position in the
	 * list
	 */
	public int getSectionItemCount(int i) {
		// Counts all of the section's items even when it is collapsed and none are shown.
		Section section = getSectionForPosition(i);

		if (section != null && section.items != null) {
			return section.items.size();
		} else {
			return 0;
		}
	}

	/**
	 * Compares by reference, so an equal but distinct object does not match.
	 */
	public boolean isFirstItem(Object item, int i) {
		Section section = getSectionForPosition(i);

		if (section != null && section.getItems() != null
				&& !section.getItems().isEmpty()
				&& section.getItems().get(0) == item) {
			return true;
		}
		return false;
	}

	/**
	 * Also compares by reference; in a one-item section, isFirstItem and isLastItem are both true
	 * for that item.
	 */
	public boolean isLastItem(Object item, int i) {
		Section section = getSectionForPosition(i);

		if (section != null
				&& section.getItems() != null
				&& !section.getItems().isEmpty()
				&& section.getItems().get(section.getItems().size() - 1) == item) {
			return true;
		}
		return false;
	}
}
