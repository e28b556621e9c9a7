/*
 * Describes one approval configuration item, with a name, an id, a category, a flow type and an
 * ApplicationContent.ApplicationWrapper value. Items are ordered by the first character of their
 * names. compareTo turns that character into uppercase pinyin through PinyinUtil. It then puts
 * numeric initials ahead of all others and non-letter initials ahead of letters, and compares
 * letters as strings. Every getter except getValue turns null into "".
 */
package com.smart.content;

import com.segment.util.CharUtil;
import com.smart.base.CommonUtils;
import com.smart.base.PinyinUtil;

import java.io.Serializable;

public class ShenpiConfigItemContent extends BaseContent implements Serializable, Comparable<ShenpiConfigItemContent> {
	private static final long serialVersionUID = 3227915246434838109L;
	private ApplicationContent.ApplicationWrapper value = null;
	private String category_name = "";
	private String category_id = "";
	private String name = "";
	private String id = "";
	private String flow_type = "";

	public ApplicationContent.ApplicationWrapper getValue() {
		return value;
	}

	public void setValue(ApplicationContent.ApplicationWrapper value) {
		this.value = value;
	}

	@Override
	public int compareTo(ShenpiConfigItemContent another) {
		// str1 comes from the other item and str2 from this one. Example: if this item is named
		// "1x" and the other "3y", then m=3 and n=1, the result is 1, and this item sorts after
		// the other. Letters follow the same pattern through str1.compareTo(str2). Both names must
		// be non-empty, since substring(0, 1) on "" throws.
		int i = 0;
		String str1 = PinyinUtil.toPinyin(another.getName().substring(0, 1))
				.toUpperCase();
		String str2 = PinyinUtil.toPinyin(getName().substring(0, 1))
				.toUpperCase();
		if (CommonUtils.isNumeric(str1) && CommonUtils.isNumeric(str2)) {
			int m = CommonUtils.parseIntOrDefault(str1, 0);
			int n = CommonUtils.parseIntOrDefault(str2, 0);
			if (m == n) {
				i = 0;
			} else {
				i = (m > n) ? 1 : -1;
			}
		} else if (CommonUtils.isNumeric(str1)) {
			// Only the other item starts with a number, so the other item sorts first.
			i = 1;
		} else if (CommonUtils.isNumeric(str2)) {
			i = -1;
		} else {
			if (CharUtil.isLetter(str1.charAt(0)) || CharUtil.isLetter(str2.charAt(0))) {
				if (CharUtil.isLetter(str1.charAt(0))) {
					if (CharUtil.isLetter(str2.charAt(0))) {
						i = str1.compareTo(str2);
					} else {
						i = -1;
					}
				} else {
					i = 1;
				}
			} else {
				i = 0;
			}
		}
		return i;
	}

	public String getCategory_id() {
		return category_id == null ? "" : category_id;
	}

	public void setCategory_id(String category_id) {
		this.category_id = category_id;
	}

	public String getCategory_name() {
		return category_name == null ? "" : category_name;
	}

	public void setCategory_name(String category_name) {
		this.category_name = category_name;
	}

	public String getName() {
		return name == null ? "" : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id == null ? "" : id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFlow_type() {
		return flow_type == null ? "" : flow_type;
	}

	public void setFlow_type(String flow_type) {
		this.flow_type = flow_type;
	}
}
