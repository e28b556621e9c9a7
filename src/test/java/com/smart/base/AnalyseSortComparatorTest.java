package com.smart.base;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.smart.content.AnalyseGroupUserContent.AnalyseGroupUserItem;

/** The appraisal rankings sort members by score or by a count, as numbers. */
public class AnalyseSortComparatorTest {

	private static AnalyseGroupUserItem member(String score, String completed) {
		AnalyseGroupUserItem item = new AnalyseGroupUserItem();
		item.setScore(score);
		item.setComplete_count(completed);
		return item;
	}

	@Test
	public void sortsByTheChosenNumberNotByText() {
		AnalyseGroupUserItem nine = member("9", "30");
		AnalyseGroupUserItem eighty = member("80.5", "4");
		AnalyseGroupUserItem none = member(null, "100");
		AnalyseGroupUserItem twelve = member("12", "");
		List<AnalyseGroupUserItem> list = new ArrayList<AnalyseGroupUserItem>();
		Collections.addAll(list, nine, none, eighty, twelve);

		Collections.sort(list, new AnalyseSortComparator(true, AnalyseSortComparator.SORT_DATA_TYPE.SCORE));
		assertEquals(eighty, list.get(0));
		assertEquals(twelve, list.get(1));
		assertEquals(nine, list.get(2));
		assertEquals(none, list.get(3));

		Collections.sort(list, new AnalyseSortComparator(false, AnalyseSortComparator.SORT_DATA_TYPE.COMPLETE_COUNT));
		assertEquals(twelve, list.get(0));
		assertEquals(eighty, list.get(1));
		assertEquals(nine, list.get(2));
		assertEquals(none, list.get(3));
	}
}
