/*
 * Turns a chosen sort label into a pair of numeric-string codes. applySort compares the label with
 * the twelve preset constants and writes a field code from "1" to "6" plus an order of "1" or
 * "-1". The label itself is kept in selectedSort, which only applySort writes. Callers therefore
 * read the label with getSelectedSort, and the codes with getSortField and getSortOrder, after
 * calling it. The other string fields and the sortValues list are plain getter/setter pairs that
 * start empty and are not touched by applySort.
 */
package com.smart.content;

import java.util.ArrayList;

/**
 * 专门针对排序的封装类
 */

public class SortOptionContent {
	/**
	 * Presets come in pairs over the same field code: odd-numbered presets get order "1" and
	 * even-numbered ones get "-1" in applySort.
	 */
	public static final String presetSortOption1 = "预计成交时间从前到后";

	public static final String presetSortOption2 = "预计成交时间从后到前";

	public static final String presetSortOption3 = "预计成交金额从小到大";

	public static final String presetSortOption4 = "预计成交金额从大到小";

	public static final String presetSortOption5 = "成交可能性从小到大";

	public static final String presetSortOption6 = "成交可能性从大到小";

	public static final String presetSortOption7 = "最早创建的销售机会";

	public static final String presetSortOption8 = "最新创建的销售机会";

	public static final String presetSortOption9 = "成交时间从前到后";

	public static final String presetSortOption10 = "成交时间从后到前";

	public static final String presetSortOption11 = "成交金额从小到大";

	public static final String presetSortOption12 = "成交金额从大到小";

	/**
	 * Extra string attributes. Each starts as an empty string, so its getter returns null only if
	 * a setter stored null.
	 */
	private String sortGroup = "";
	private String sortDirection = "";
	private String sortLabel = "";
	private String sortHint = "";
	private String sortScope = "";
	private String sortRank = "";
	private String sortNote = "";
	private String sortTag = "";
	private String sortColumn = "";
	private String sortIndex = "";
	private String sortWeight = "";
	private String sortStatus = "";
	private String sortBias = "";
	private String sortMode = "";
	private String sortSource = "";
	private String sortTarget = "";
	private String sortExtra = "";

	/**
	 * Field code written by applySort, from "1" to "6", with one code per pair of presets; it
	 * stays empty until a matching label is applied.
	 */
	private String sortField = "";
	private String sortOrder = "";
	/**
	 * Starts as an empty, non-null list; setSortValues replaces the reference with the caller's
	 * list.
	 */
	private ArrayList<String> sortValues = new ArrayList<String>();
	/**
	 * Last label passed to applySort, stored even when it matches no preset.
	 */
	private String selectedSort = "";

	/**
	 * Stores the label first, then picks the codes by exact, case-sensitive comparison. A label
	 * matching no preset falls through every branch, so the previous field and order codes stay
	 * while selectedSort already holds the new label. A null argument throws NullPointerException
	 * at the first equals call, after selectedSort has been set to null.
	 */
	public void applySort(String sort) {
		this.selectedSort = sort;
		// Example: presetSortOption4 fails the first three comparisons and sets field "2" with
		// order "-1".
		if (sort.equals(presetSortOption1)) {
			this.setSortField("1");
			this.setSortOrder("1");
		} else if (sort.equals(presetSortOption2)) {
			this.setSortField("1");
			this.setSortOrder("-1");
		} else if (sort.equals(presetSortOption3)) {
			this.setSortField("2");
			this.setSortOrder("1");
		} else if (sort.equals(presetSortOption4)) {
			this.setSortField("2");
			this.setSortOrder("-1");
		} else if (sort.equals(presetSortOption5)) {
			this.setSortField("3");
			this.setSortOrder("1");
		} else if (sort.equals(presetSortOption6)) {
			this.setSortField("3");
			this.setSortOrder("-1");
		} else if (sort.equals(presetSortOption7)) {
			this.setSortField("4");
			this.setSortOrder("1");
		} else if (sort.equals(presetSortOption8)) {
			this.setSortField("4");
			this.setSortOrder("-1");
		} else if (sort.equals(presetSortOption9)) {
			this.setSortField("5");
			this.setSortOrder("1");
		} else if (sort.equals(presetSortOption10)) {
			this.setSortField("5");
			this.setSortOrder("-1");
		} else if (sort.equals(presetSortOption11)) {
			this.setSortField("6");
			this.setSortOrder("1");
		} else if (sort.equals(presetSortOption12)) {
			this.setSortField("6");
			this.setSortOrder("-1");
		}
	}

	public String getSortGroup() {
		return sortGroup;
	}

	public void setSortGroup(String sortGroup) {
		this.sortGroup = sortGroup;
	}

	public String getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(String sortDirection) {
		this.sortDirection = sortDirection;
	}

	public String getSortLabel() {
		return sortLabel;
	}

	public void setSortLabel(String sortLabel) {
		this.sortLabel = sortLabel;
	}

	public String getSortHint() {
		return sortHint;
	}

	public void setSortHint(String sortHint) {
		this.sortHint = sortHint;
	}

	public String getSortScope() {
		return sortScope;
	}

	public void setSortScope(String sortScope) {
		this.sortScope = sortScope;
	}

	public String getSortRank() {
		return sortRank;
	}

	public void setSortRank(String sortRank) {
		this.sortRank = sortRank;
	}

	public String getSortStatus() {
		return sortStatus;
	}

	public void setSortStatus(String sortStatus) {
		this.sortStatus = sortStatus;
	}

	public String getSortMode() {
		return sortMode;
	}

	public void setSortMode(String sortMode) {
		this.sortMode = sortMode;
	}

	public String getSortSource() {
		return sortSource;
	}

	public void setSortSource(String sortSource) {
		this.sortSource = sortSource;
	}

	public String getSortTarget() {
		return sortTarget;
	}

	public void setSortTarget(String sortTarget) {
		this.sortTarget = sortTarget;
	}

	public String getSortExtra() {
		return sortExtra;
	}

	public void setSortExtra(String sortExtra) {
		this.sortExtra = sortExtra;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	/**
	 * Accepts any string without checking. applySort writes only "1" or "-1".
	 */
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public ArrayList<String> getSortValues() {
		return sortValues;
	}

	public void setSortValues(ArrayList<String> sortValues) {
		this.sortValues = sortValues;
	}

	/**
	 * There is no setter, so this value changes only through applySort.
	 */
	public String getSelectedSort() {
		return selectedSort;
	}

	public void setSortNote(String sortNote) {
		this.sortNote = sortNote;
	}

	public String getSortNote() {
		return sortNote;
	}

	public void setSortTag(String sortTag) {
		this.sortTag = sortTag;
	}

	public String getSortTag() {
		return sortTag;
	}

	public void setSortColumn(String sortColumn) {
		this.sortColumn = sortColumn;
	}

	public String getSortColumn() {
		return sortColumn;
	}

	public void setSortIndex(String sortIndex) {
		this.sortIndex = sortIndex;
	}

	public String getSortIndex() {
		return sortIndex;
	}

	public void setSortWeight(String sortWeight) {
		this.sortWeight = sortWeight;
	}

	public String getSortWeight() {
		return sortWeight;
	}

	public void setSortBias(String sortBias) {
		this.sortBias = sortBias;
	}

	public String getSortBias() {
		return sortBias;
	}
}
