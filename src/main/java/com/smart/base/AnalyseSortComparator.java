package com.smart.base;

import com.smart.content.AnalyseGroupUserContent.AnalyseGroupUserItem;

import java.util.Comparator;

/**
 * Orders members in an appraisal ranking by one of their numbers, highest first when descending.
 * A number that does not parse counts as 0.
 */
public class AnalyseSortComparator implements Comparator<AnalyseGroupUserItem> {

	public enum SORT_DATA_TYPE {
		SCORE, ON_TIME_COUNT, AFTER_TIME_COUNT, COMPLETE_COUNT
	}

	private final boolean descending;
	private final SORT_DATA_TYPE type;

	public AnalyseSortComparator(boolean descending, SORT_DATA_TYPE type) {
		this.descending = descending;
		this.type = type;
	}

	private double valueOf(AnalyseGroupUserItem item) {
		String value;
		switch (type) {
			case ON_TIME_COUNT:
				value = item.getOn_time_count();
				break;
			case AFTER_TIME_COUNT:
				value = item.getAfter_time_count();
				break;
			case COMPLETE_COUNT:
				value = item.getComplete_count();
				break;
			default:
				value = item.getScore();
				break;
		}
		try {
			return Double.parseDouble(value);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	@Override
	public int compare(AnalyseGroupUserItem first, AnalyseGroupUserItem second) {
		int order = Double.compare(valueOf(first), valueOf(second));
		return descending ? -order : order;
	}
}
