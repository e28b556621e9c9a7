/*
 * A list that paints a bitmap of the current section row pinned at its top, and turns taps on that
 * bitmap into section clicks. During each scroll, onScroll finds the first visible item whose
 * class equals sectionClass and captures its row once per adapter position. It stores the bitmap
 * in titleBitmaps under the position string, appends the key to titleKeys and records the row as
 * stickyPosition and stickyView. dispatchDraw paints the children, then uses getCurTitleKey to
 * choose the heading in effect and draws it at topOffset + titleOffset. titleOffset goes negative
 * when a following section row pushes into it. Drawing and hit-testing are skipped while header
 * views are on screen, and the caller's scroll listener is kept aside and forwarded.
 */
package com.smart.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class UITableView extends BaseListView implements AbsListView.OnScrollListener {
	/**
	 * Full opacity for the drawn heading.
	 */
	private static final int OPAQUE_ALPHA = 255;

	/**
	 * Holds the caller's listener, because the list registers itself with super and forwards each
	 * callback here.
	 */
	private AbsListView.OnScrollListener scrollListener;

	/**
	 * Adapter position of the section row found in the latest onScroll.
	 */
	private int stickyPosition;
	/**
	 * Keys are adapter positions written as decimal strings, for example "12".
	 */
	private TreeMap<String, Bitmap> titleBitmaps;
	/**
	 * Kept in capture order; the last entry is treated as the newest section both when trimming
	 * and when looking up the heading.
	 */
	private List<String> titleKeys;
	private Paint paint;

	/**
	 * Live view of that section row; its top drives the push-up offset.
	 */
	private View stickyView;
	/**
	 * Pixel offset at which the heading is drawn; a nonzero value turns off the push-up effect.
	 */
	int topOffset = 0;
	/**
	 * Recomputed on every draw and reused by the touch hit test, so taps match the last drawn
	 * frame.
	 */
	int titleOffset;

	private Class<?> sectionClass = null;
	private SectionClickListener sectionClickListener = null;

	public UITableView(Context context) {
		super(context);
		createEmptyHintView(context);
	}

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createEmptyHintView(context);
	}

	public UITableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createEmptyHintView(context);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		this.scrollListener = l;
	}

	public void setTopOffset(int topOffset) {
		this.topOffset = topOffset;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && sectionClickListener != null) {
			// True only when no header view is among the visible rows.
			if (addEmptyHintView()) {
				float x = event.getX();
				float y = event.getY();
				int xInt = (int) x;
				int yInt = (int) y;
				if (this.titleKeys.size() >= 1) {
					String key = getCurTitleKey();
					Bitmap titleBitmap = titleBitmaps.get(key);
					if (titleBitmap != null) {
						float width = titleBitmap.getWidth();
						float height = titleBitmap.getHeight();
						// Example: topOffset 0, titleOffset -20 and a 60 px bitmap give a hit band
						// of y from -20 to 40.
						if (xInt >= 0 && xInt <= width && yInt >= topOffset + titleOffset && yInt <= (height + topOffset + titleOffset)) {
							int position = Integer.parseInt(key);
							sectionClickListener.onSectionClick(position, xInt, yInt);
							// Consumes the down event so the list does not also start a touch on
							// the row beneath.
							return true;
						}
					}
				}
			}
		}
		boolean handled = false;
		// Exceptions from the list's own dispatch are printed and the event counts as unhandled.
		try {
			handled = super.dispatchTouchEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return handled;
	}

	public interface SectionClickListener {
		public void onSectionClick(int position, int x, int y);
	}

	public void setOnSectionClickListener(SectionClickListener listener) {
		this.sectionClickListener = listener;
	}

	public void setSectionClass(Class<?> clazz) {
		this.sectionClass = clazz;
	}

	/**
	 * Sets up the sticky state and registers the list itself through super, so the overridden
	 * setter does not capture it.
	 */
	private void createEmptyHintView(Context context) {
		stickyPosition = 0;
		titleBitmaps = new TreeMap<String, Bitmap>();
		titleKeys = new ArrayList<String>();
		paint = new Paint();
		super.setVerticalFadingEdgeEnabled(false);
		super.setOnScrollListener(this);
	}

	/**
	 * Returns false only for a HeaderViewListAdapter whose first visible position lies inside the
	 * header range. Example: one header with first visible 0 returns false.
	 */
	private boolean addEmptyHintView() {
		ListAdapter adapter = this.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter al = (HeaderViewListAdapter) adapter;
			if (al != null) {
				int cnt = al.getHeadersCount();
				if (this.getFirstVisiblePosition() < cnt) {
					return false;
				}
			}
		}

		return true;
	}

	private String getCurTitleKey() {

		int cursecondposition = getPositionForView(getChildAt(0));

		String stickPositonStr = "" + stickyPosition;

		String key = "";
		// Above the sticky row, the previously captured section heading applies. Example:
		// titleKeys ["3","10"], stickyPosition 10 and first visible 7 give "3". If the sticky key
		// is first or missing, the key stays empty and nothing is drawn.
		if (cursecondposition < stickyPosition) {
			if (titleKeys.contains(stickPositonStr)) {
				int index = titleKeys.indexOf(stickPositonStr);
				if (index > 0) {
					key = titleKeys.get(index - 1);
				}

			}

		} else if (cursecondposition == stickyPosition) {
			// The sticky row itself is first, so its own bitmap applies if it was captured.
			if (titleKeys.indexOf(stickPositonStr) < 0) {
			} else {
				int index = titleKeys.indexOf(stickPositonStr);
				key = titleKeys.get(index);

			}

		} else if (cursecondposition > stickyPosition) {
			// This happens when no section row is visible now, so stickyPosition still names an
			// earlier one; its bitmap is reused only if it is the newest key.
			if (titleKeys.isEmpty()) {
			} else if (titleKeys.indexOf(stickPositonStr) == titleKeys.size() - 1) {
				key = titleKeys.get(titleKeys.size() - 1);
			}

		}
		return key;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first so the heading bitmap lands on top of them.
		super.dispatchDraw(canvas);

		// Nothing is drawn until onScroll has seen a section row.
		if (stickyView == null) {
			return;
		}

		canvas.save();

		if (!addEmptyHintView() || (getChildCount() == 0) || titleKeys.size() == 0) {
			canvas.restore();
			return;
		}

		int cursecondposition = getPositionForView(getChildAt(0));

		String key = getCurTitleKey();

		String stickPositonStr = "" + stickyPosition;

		titleOffset = 0;
		paint.setAlpha(OPAQUE_ALPHA);

		if (cursecondposition < stickyPosition) {
			// 第一个可见的元素位置 小于 吸标题的位置：下一个标题接近顶部时，把当前吸顶标题向上推
			if ((topOffset != 0)) {

			} else {
				if (stickyView.getTop() > stickyView.getHeight()) {
				} else {
					// The incoming section row pushes the heading up. Example: row top 40 with
					// height 60 gives titleOffset -20, so the heading's bottom meets the row's
					// top.
					titleOffset -= (stickyView.getHeight() - stickyView.getTop());
				}
			}

		} else if (cursecondposition == stickyPosition) {
			// 第一个可见的元素和吸标题位置相等
			if (titleKeys.indexOf(stickPositonStr) < 0) {
				titleOffset = 0;
			} else {
				titleOffset = 0;
			}
		} else if (cursecondposition > stickyPosition) {
			// 第一个可见元素的位置 > 吸标题的位置，就判断 吸标题是否是最后一个标题
			if (titleKeys.isEmpty()) {
				titleOffset = 0;
			} else if (titleKeys.indexOf(stickPositonStr) == titleKeys.size() - 1) {
				titleOffset = 0;
			}
		}

		// Nothing is drawn when the key has no bitmap.
		if (titleBitmaps.get(key) != null) {
			int width = titleBitmaps.get(key).getWidth();
			int height = titleBitmaps.get(key).getHeight();

			// The target rect matches the bitmap size, so it is drawn unscaled.
			Rect rect = new Rect(0, topOffset + titleOffset, width, topOffset + titleOffset + height);
			canvas.drawBitmap(titleBitmaps.get(key), null, rect, paint);
		}
		canvas.restore();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Stays at MAX_VALUE when no section row is visible, so the trimming below removes
		// nothing.
		int curTitlePosition = Integer.MAX_VALUE;
		for (int i = 0; i < visibleItemCount; i++) {
			// Indexes the adapter as returned by getAdapter, so captured positions match
			// getFirstVisiblePosition.
			Object item = getAdapter().getItem(firstVisibleItem + i);
			if (item == null) {
				continue;
			}
			if (item.getClass() == null) {
				continue;
			}
			// Class equality is exact, so subclasses of sectionClass never count as sections.
			if (item.getClass() == sectionClass) {
				curTitlePosition = firstVisibleItem + i;
				// Each position is captured once; later changes to that row are not reflected
				// until removeCachedTitle or clearCache drops it.
				if (titleBitmaps.get("" + (firstVisibleItem + i)) == null) {

					getChildAt(i).setDrawingCacheEnabled(true);

					Bitmap bitmap = null;
					if (getChildAt(i).getDrawingCache() != null) {
						try {
							Log.i("createBitmap 1", System.currentTimeMillis() + "");
							bitmap = Bitmap.createBitmap(getChildAt(i).getDrawingCache());
							Log.i("createBitmap 2", System.currentTimeMillis() + "");
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (bitmap != null && !bitmap.isRecycled()) {
							titleBitmaps.put("" + (firstVisibleItem + i), bitmap);
							if (!this.titleKeys.contains("" + (firstVisibleItem + i))) {
								this.titleKeys.add("" + (firstVisibleItem + i));
							}
						}
					}

					// The cache is turned off again whether or not a bitmap was stored.
					getChildAt(i).setDrawingCacheEnabled(false);
				}

				stickyPosition = firstVisibleItem + i;
				stickyView = getChildAt(i);
				// Only the first section row in view is used.
				break;
			}
		}

		// 最后缓存的标题位于当前标题之后时，移除它的缓存
		if (this.titleKeys.size() > 1) {
			String key = this.titleKeys.get(this.titleKeys.size() - 1);
			if (curTitlePosition < Integer.parseInt(key)) {
				// 清理图片
				titleBitmaps.remove(key);
				this.titleKeys.remove(key);
			}
		}

		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	public void removeCachedTitle(int position) {
		// Does nothing while one or no titles are cached, so the sole heading survives.
		if (this.titleKeys.size() > 1) {
			String key = Integer.toString(position);
			titleBitmaps.remove(key);
			this.titleKeys.remove(key);
		}
	}

	public void clearCache() {
		// Clears both collections together so they stay in step; the next scroll captures headings
		// again.
		if (this.titleKeys.size() > 0) {
			titleBitmaps.clear();
			this.titleKeys.clear();
		}
	}
}
