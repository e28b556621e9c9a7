package com.fortysevendeg.swipelistview;

/**
 * Follows the swipes of a SwipeListView. Positions are list positions, header views included.
 */
public interface SwipeListViewListener {

	/** A row was opened, to the right or the left. */
	void onOpened(int position, boolean toRight);

	/** An open row was closed. */
	void onClosed(int position, boolean fromRight);

	/** The list's data changed. */
	void onListChanged();

	/** A row moves while being swiped; x is its offset. */
	void onMove(int position, float x);

	/** The finger lifts after a swipe of x; the listener may mark the row for dismissal. */
	void onSwipeEnd(int position, float x, SwipeListView.SwipeDecision decision);

	/** A swipe starts, with the action set for that side. */
	void onStartOpen(int position, int action, boolean right);

	/** A row starts to close. */
	void onStartClose(int position, boolean right);

	/** A row is shown or hidden while the list is moved. */
	void onVisibilityChanged(int position, boolean shown);

	/** A row was tapped. */
	void onClickFrontView(int position);

	/** A row's back was tapped. */
	void onClickBackView(int position);

	/** A row was pressed long; true when the press was used. */
	boolean onLongClick(int position);

	/** The rows were dismissed, positions from the last to the first. */
	void onDismiss(int[] reverseSortedPositions);

	/** The swipe mode of a row, or -1 for the list's own. */
	int onChangeSwipeMode(int position);

	/** Whether the row can be swiped at all. */
	boolean canSwipe(int position);

	/** Whether the row can be opened to the right. */
	boolean canOpenToRight(int position);

	/** Whether the row can be opened to the left. */
	boolean canOpenToLeft(int position);

	/** Choosing rows started. */
	void onChoiceStarted();

	/** Choosing rows ended. */
	void onChoiceEnded();

	/** The first row came into view. */
	void onFirstListItem();

	/** The last row came into view. */
	void onLastListItem();
}
