// Stand-in for the DynamicGrid library's grid (org.askerov.dynamicgrid), kept under the renamed
// copy's member names that the app calls. A long press starts edit mode on an item; the item then
// follows the finger as a floating image. Moving it over the edge of another cell moves it there;
// holding it over the middle of another cell marks that cell as a drop target, and letting go
// there merges the two items (the app makes or fills a folder). Letting go ends the drag.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DynamicGridView extends GridView {

    /** Drop listener. */
    public interface e {
        /** The dragged item was let go. */
        void a();
    }

    /** Told around the making of the floating image of a dragged item. */
    public interface g {
        /** Whether the item is a folder; a folder is never merged into another item. */
        boolean a(int position);

        /** Before the image of the item's view is taken. */
        void a(View view, int position, long id);

        /** After the image is taken. */
        void b(View view, int position, long id);
    }

    /** Drag listener. */
    public interface d {
        /** A drag started at this position. */
        void a(int position);

        /** The dragged item moved from one position to another. */
        void b(int oldPosition, int newPosition);

        /** The dragged item left this view, which is no longer a drop target. */
        void a(View view);

        /** The dragged item is over this view, which becomes the drop target. */
        void b(View view);

        /** Whether the item at this position may take the dragged item. */
        boolean b(int position);

        /** The dragged item was let go on another item. */
        void a(int draggedPosition, int targetPosition);
    }

    private final Paint hoverPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private e dropListener;
    private g bitmapListener;
    private d dragListener;
    private boolean editMode;
    private long draggedId = -1;
    private Bitmap hover;
    private float hoverLeft, hoverTop, touchOffsetX, touchOffsetY;
    private float lastX, lastY;
    private int targetPosition = -1;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof b_2) {
            setNumColumns(((b_2) adapter).getColumnCount());
        }
    }

    public void setOnDropListener(e listener) {
        dropListener = listener;
    }

    public void setOnSelectedItemBitmapCreationListener(g listener) {
        bitmapListener = listener;
    }

    public void setOnDragListener(d listener) {
        dragListener = listener;
    }

    /** Puts a view above the grid, in the grid's parent. */
    public void a(View header) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null && header.getParent() == null) {
            parent.addView(header, parent.indexOfChild(this));
        }
    }

    /** Whether the grid is in edit mode. */
    public boolean b() {
        return editMode;
    }

    /** Starts edit mode and drags the item at this position. */
    public void a(int position) {
        editMode = true;
        View view = getChildAt(position - getFirstVisiblePosition());
        if (view == null) {
            return;
        }
        long id = getAdapter().getItemId(position);
        if (bitmapListener != null) {
            bitmapListener.a(view, position, id);
        }
        hover = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(hover));
        if (bitmapListener != null) {
            bitmapListener.b(view, position, id);
        }
        draggedId = id;
        hoverLeft = view.getLeft();
        hoverTop = view.getTop();
        touchOffsetX = lastX - hoverLeft;
        touchOffsetY = lastY - hoverTop;
        view.setVisibility(View.INVISIBLE);
        if (dragListener != null) {
            dragListener.a(position);
        }
        invalidate();
    }

    /** Ends edit mode. */
    public void c() {
        editMode = false;
        endDrag();
    }

    /** The view that shows the item with this id, or null when it is off screen. */
    public View b(long itemId) {
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return null;
        }
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount() && adapter.getItemId(position) == itemId) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private int positionOf(long itemId) {
        ListAdapter adapter = getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == itemId) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        }
        if (hover == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                lastX = event.getX();
                lastY = event.getY();
                hoverLeft = lastX - touchOffsetX;
                hoverTop = lastY - touchOffsetY;
                dragTo((int) lastX, (int) lastY);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                drop();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            default:
                return true;
        }
    }

    private void dragTo(int x, int y) {
        int from = positionOf(draggedId);
        int over = pointToPosition(x, y);
        if (from == INVALID_POSITION || over == INVALID_POSITION || over == from) {
            setTarget(-1);
            return;
        }
        View cell = getChildAt(over - getFirstVisiblePosition());
        boolean inMiddle = cell != null
                && Math.abs(x - (cell.getLeft() + cell.getRight()) / 2) < cell.getWidth() / 4
                && Math.abs(y - (cell.getTop() + cell.getBottom()) / 2) < cell.getHeight() / 4;
        boolean mergeable = (bitmapListener == null || !bitmapListener.a(from))
                && (dragListener == null || dragListener.b(over));
        if (inMiddle && mergeable) {
            setTarget(over);
            return;
        }
        setTarget(-1);
        if (!inMiddle && getAdapter() instanceof b_2) {
            b_2 adapter = (b_2) getAdapter();
            org.askerov.dynamicgrid.d.a(adapter.d(), from, over);
            adapter.notifyDataSetChanged();
            if (dragListener != null) {
                dragListener.b(from, over);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    hideDragged();
                }
            });
        }
    }

    private void setTarget(int position) {
        if (position == targetPosition) {
            return;
        }
        if (targetPosition != -1 && dragListener != null) {
            dragListener.a(getChildAt(targetPosition - getFirstVisiblePosition()));
        }
        targetPosition = position;
        if (targetPosition != -1 && dragListener != null) {
            dragListener.b(getChildAt(targetPosition - getFirstVisiblePosition()));
        }
    }

    private void drop() {
        int from = positionOf(draggedId);
        int target = targetPosition;
        endDrag();
        if (target != -1 && from != INVALID_POSITION && dragListener != null) {
            dragListener.a(from, target);
        }
        if (dropListener != null) {
            dropListener.a();
        }
    }

    private void endDrag() {
        setTarget(-1);
        draggedId = -1;
        hover = null;
        hideDragged();
        invalidate();
    }

    /** Shows every cell but the dragged item's (views are reused for other items as they move). */
    private void hideDragged() {
        View dragged = hover == null ? null : b(draggedId);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(child == dragged ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hover != null) {
            canvas.drawBitmap(hover, hoverLeft, hoverTop, hoverPaint);
        }
    }
}
