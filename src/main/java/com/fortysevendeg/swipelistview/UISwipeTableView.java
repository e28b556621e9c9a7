/*
 * Draws a pinned copy of the current section row over the top of a swipe list. onScroll finds the
 * first visible row whose adapter item has the class given to setSectionClass, snapshots that row
 * into a bitmap keyed by its list position, and appends the key to sectionKeys in scroll order.
 * After the rows are drawn, dispatchDraw picks the cached bitmap to paint at topOffset plus
 * pinnedOffset, pushes it up as the next section row approaches, and records its key in
 * drawnSection. dispatchTouchEvent uses drawnSection and pinnedOffset to send taps on that bitmap
 * to SectionClickListener. While any added header view is visible, both the drawing and the clicks
 * are suppressed.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class UISwipeTableView extends SwipeListView implements AbsListView.OnScrollListener {
	/**
	 * Row view of the section found by the last onScroll; dispatchDraw draws nothing until it is
	 * set.
	 */
	private View currentSectionView;
	/**
	 * List position of that section row, which is also the number used as its key.
	 */
	private int currentSection;
	private Paint paint;
	/**
	 * Snapshots keyed by list position as a decimal string; sectionKeys holds the same keys in the
	 * order they were first seen.
	 */
	private TreeMap<String,Bitmap> sectionBitmaps;
	private List<String> sectionKeys;
	/**
	 * Key of the section whose bitmap was last drawn in dispatchDraw.
	 */
	private String drawnSection = "";
	/**
	 * Upward shift of the pinned bitmap, zero or negative. dispatchDraw sets it and the click hit
	 * test reuses it, so the tap area matches what was drawn.
	 */
	int pinnedOffset;
	private static final int MAX_ALPHA = 255;
	/**
	 * Extra y offset added to the pinned bitmap's position and hit area; when it is nonzero, the
	 * push-up effect is skipped.
	 */
	int topOffset = 0;
	// 添加外部的点击事件
	private SectionClickListener sectionClickListener = null;
	// 点击的section的类型
	private Class<?> sectionClass = null;
	
	public void setTopOffset(int topOffset) {
		this.topOffset = topOffset;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A DOWN inside the pinned bitmap's rectangle goes to sectionClickListener and is
		// consumed. This only happens once header views are scrolled off.
		if (ev.getAction() == MotionEvent.ACTION_DOWN&&sectionClickListener!=null&&isPastHeaderViews()) {
			float x =  ev.getX();
			float y = ev.getY();
			int xInt = (int) x;
			int yInt = (int) y;
			if (sectionKeys.size() >= 1) {
				String key = drawnSection;
				Bitmap bitmap = sectionBitmaps.get(key);
				if (bitmap != null) {
					float width = bitmap.getWidth();
					float height = bitmap.getHeight();
					// For example, topOffset 0, pinnedOffset -10 and a 480x40 bitmap give a hit
					// area of x 0 to 480 and y -10 to 30.
					if (xInt >= 0 && xInt <= width && yInt >= topOffset + pinnedOffset && yInt <= height + topOffset + pinnedOffset) {
						// The key is the section row's list position, and it is passed on as id.
						int id = Integer.parseInt(key);
						sectionClickListener.onSectionClick(id, xInt, yInt);
						return true;
					}
				}
			}
		}
		// Any exception from normal dispatch is printed, and the event is reported as not handled.
		try {
			return super.dispatchTouchEvent(ev);
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void setOnSectionClickListener(SectionClickListener listener) {
		this.sectionClickListener = listener;
	}
	
	public void setSectionClass(Class<?> sectionClass) {
		this.sectionClass = sectionClass;
	}
	
	@Override
	protected void init(Context context, AttributeSet attrs) {
		super.init(context, attrs);

		this.currentSection = 0;
		this.sectionBitmaps = new TreeMap<String, Bitmap>();
		this.sectionKeys = new ArrayList<String>();
		this.paint = new Paint();
		this.setVerticalFadingEdgeEnabled(false);
		// The view listens to its own scroll events so the section snapshots follow scrolling.
		this.setOnScrollListener(this);
	}
	
	public UISwipeTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public UISwipeTableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	
	/**
	 * False while a header view added to the list is at the first visible position. An adapter
	 * without header views always counts as past them.
	 */
	private boolean isPastHeaderViews() {
		ListAdapter listAdapter = this.getAdapter();
		if (listAdapter instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter adapter = (HeaderViewListAdapter) listAdapter;
			if (adapter != null) {
				int count = adapter.getHeadersCount();
				if (this.getFirstVisiblePosition() < count) {
					return false;
				}
			}
		}
		return true;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (currentSectionView != null) {
			canvas.save();
			boolean onTop = isPastHeaderViews();
			if (onTop && getChildCount() != 0 && sectionKeys.size() != 0) {
				int firstVisibleItem = getPositionForView(getChildAt(0));
				String section = "";
				String key = "" + currentSection;
				this.pinnedOffset = 0;
				this.paint.setAlpha(UISwipeTableView.MAX_ALPHA);
				// The top row is above the current section, so the previous key in sectionKeys is
				// pinned. If topOffset is 0 and the current section row's top is within its own
				// height, the bitmap moves up by height minus top; height 40 and top 30 give
				// pinnedOffset -10.
				if (firstVisibleItem < this.currentSection) {
					if (sectionKeys.contains(key) && sectionKeys.indexOf(key) > 0) {
						section = sectionKeys.get(sectionKeys.indexOf(key) - 1);
					}else if (sectionKeys.size() == 0) {
						section = sectionKeys.get(0);
					}
					if (this.topOffset == 0) {
						if (currentSectionView.getTop() <= currentSectionView.getHeight()) {
							// Push the pinned section up as the next section header approaches
							pinnedOffset -= (currentSectionView.getHeight() - currentSectionView.getTop());
							int ALPHA_CONST = (int) (UISwipeTableView.MAX_ALPHA * ((currentSectionView.getTop() * 1.0F) / currentSectionView.getHeight()));
						}
					}
				}
				else if (firstVisibleItem == this.currentSection && !sectionKeys.isEmpty()){
					// The section row itself is at the top, so its own bitmap is pinned with no
					// shift.
					section = key;
					pinnedOffset = 0;
				}
				else if (firstVisibleItem > this.currentSection && !sectionKeys.isEmpty() && sectionKeys.indexOf(key) == sectionKeys.size()-1) {
					// Past the current section, the last cached key is pinned only when the
					// current section is that last key.
					section = sectionKeys.get(sectionKeys.size()-1);
					pinnedOffset = 0;
				}
				
				// Saved for dispatchTouchEvent so that taps are tested against the bitmap actually
				// drawn.
				drawnSection = section;
				if (sectionBitmaps.get(section) != null) {
					int width = sectionBitmaps.get(section).getWidth();
					int height = sectionBitmaps.get(section).getHeight();
					Rect dstRect = new Rect(0, topOffset+pinnedOffset, width, (topOffset+pinnedOffset) + height);
					canvas.drawBitmap(sectionBitmaps.get(section), null, dstRect, this.paint);	
				}
				canvas.restore();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// Caches a snapshot of the first visible section row and drops the last cached one once scrolled back above it
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Stays MAX_VALUE when no section row is visible, which keeps the removal below from
		// running.
		int currentFirstVisibleItem = Integer.MAX_VALUE;
		for (int i = 0;i < visibleItemCount;i++) {
			Object selectedObject = getAdapter().getItem(firstVisibleItem + i);
			// Only exact class matches count, so items of subclasses are skipped, and nothing is
			// cached until setSectionClass is given a class.
			if (selectedObject != null && selectedObject.getClass() != null && selectedObject.getClass() == sectionClass) {
				currentFirstVisibleItem = firstVisibleItem+i;
				// A row that is already cached is not snapshotted again; the drawing cache is
				// turned on only for the copy and turned off right after.
				if (sectionBitmaps.get("" + (firstVisibleItem + i)) == null) {
					getChildAt(i).setDrawingCacheEnabled(true);
					if (getChildAt(i).getDrawingCache() != null) {
						Bitmap bitmap = null;
						bitmap = Bitmap.createBitmap(getChildAt(i).getDrawingCache());
						if (bitmap != null && !bitmap.isRecycled()) {
							sectionBitmaps.put("" + (firstVisibleItem + i), bitmap);
							if (!this.sectionKeys.contains("" + (firstVisibleItem + i)))
								sectionKeys.add("" + (firstVisibleItem + i));
						}
					}
					getChildAt(i).setDrawingCacheEnabled(false);
				}
				currentSection = firstVisibleItem + i;
				currentSectionView = getChildAt(i);
				// Only the first section row among the visible rows is handled.
				break;
			}
		}
		// When more than one key is held and the first visible section lies above the newest key,
		// that newest snapshot is dropped, so scrolling back up discards sections below. With keys
		// 3 and 10 and section 3 at the top, 3 < 10 removes key 10.
		if (sectionKeys.size() > 1) {
			String key = sectionKeys.get(sectionKeys.size()-1);
			if (currentFirstVisibleItem < Integer.parseInt(key)) {
				sectionBitmaps.remove(key);
				sectionKeys.remove(key);
			}
		}
	}
	
	/**
	 * Keeps the snapshot when only one key is held; otherwise it removes the bitmap and key for
	 * the given position.
	 */
	public void removeSection(int id) {
		if (sectionKeys.size() > 1) {
			String key = Integer.toString(id);
			sectionBitmaps.remove(key);
			sectionKeys.remove(key);
		}
	}
	
	public void clearSections() {
		if (sectionKeys.size() > 0) {
			sectionBitmaps.clear();
			sectionKeys.clear();
		}
	}
	
	/**
	 * 提供点击sectionview的点击事件回调接口
	 */
	public interface SectionClickListener {
		/**
		 * id is the section row's list position; the offsets are the touch coordinates inside this
		 * view.
		 */
		public void onSectionClick(int id, int xOffset, int yOffset);
	}

}
