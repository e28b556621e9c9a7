/*
 * Response wrapper holding a list of customer sales stages, each a pair of key and value strings.
 * It also provides a comparator that orders stages by the numeric value of their value field.
 */
package com.smart.content;

import com.smart.base.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class SaleStepContent extends BaseContent {
	private ArrayList<SaleStep> data = null;

	public ArrayList<SaleStep> getData() {
		return data;
	}

	public void setData(ArrayList<SaleStep> data) {
		this.data = data;
	}

	public static class SaleStep implements Serializable {
		/**
		 * 客户销售阶段
		 */
		private static final long serialVersionUID = -2602900890441998682L;
		private String key = "";
		private String value = "";

		public SaleStep() {
			super();
		}

		public SaleStep(String theKey, String theValue) {
			setKey(theKey);
			setValue(theValue);
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

	}

	/**
	 * Sorts in ascending order of value parsed as an int, falling back to 0 when parsing fails;
	 * compare casts its raw arguments to SaleStep. Comparing numbers rather than strings puts "3"
	 * before "10", where string order would put "10" first.
	 */
	public static class SaleStepValueComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			SaleStep item0 = (SaleStep) arg0;
			SaleStep item1 = (SaleStep) arg1;
			return compareValue(item0, item1);
		}

		public int compareValue(SaleStep item0, SaleStep item1) {
			int flag = 0;
			int value0 = CommonUtils.parseIntOrDefault(item0.value, 0);
			int value1 = CommonUtils.parseIntOrDefault(item1.value, 0);
			if (value0 != value1){
				flag = (value0 > value1 ? 1 : -1);
			}
			return (flag);
		}
	}
}
