package com.fortysevendeg.swipelistview;

/**
 * Follows the swipes of a SwipeListView. Positions are list positions, header views included.
 */
public interface SwipeListViewListener {

	/** A row was opened, to the right or the left. */
	void a(int position, boolean toRight);

	/** An open row was closed. */
	void b(int position, boolean fromRight);

	/** The list's data changed. */
	void a();

	/** A row moves while being swiped; x is its offset. */
	void a(int position, float x);

	/** The finger lifts after a swipe of x; the listener may mark the row for dismissal. */
	void a(int position, float x, SwipeListView.a_2 decision);

	/** A swipe starts, with the action set for that side. */
	void a(int position, int action, boolean right);

	/** A row starts to close. */
	void c(int position, boolean right);

	/** A row is shown or hidden while the list is moved. */
	void d(int position, boolean shown);

	/** A row was tapped. */
	void b(int position);

	/** A row's back was tapped. */
	void c(int position);

	/** A row was pressed long; true when the press was used. */
	boolean a(int position);

	/** The rows were dismissed, positions from the last to the first. */
	void a(int[] reverseSortedPositions);

	/** The swipe mode of a row, or -1 for the list's own. */
	int d(int position);

	/** Whether the row can be swiped at all. */
	boolean e(int position);

	/** Whether the row can be opened to the right. */
	boolean f(int position);

	/** Whether the row can be opened to the left. */
	boolean g(int position);

	/** Choosing rows started. */
	void b();

	/** Choosing rows ended. */
	void c();

	/** The first row came into view. */
	void d();

	/** The last row came into view. */
	void e();
}
