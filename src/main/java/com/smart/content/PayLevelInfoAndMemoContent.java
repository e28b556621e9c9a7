/*
 * Describes payment levels: data holds a list of PayLevelInfoAndMemo entries, each naming a level
 * and listing Price options with days, display and real price, a hint and an is_red flag, all as
 * strings. data stays null until setData is called.
 */
package com.smart.content;

import java.util.ArrayList;

public class PayLevelInfoAndMemoContent extends BaseContent {

	public static class PayLevelInfoAndMemo {
		public static class Price {
			private String days;
			private String display_price;
			private String real_price;
			private String hint;
			private String is_red;

			public String getDays() {
				return days;
			}

			public void setDays(String days) {
				this.days = days;
			}

			public String getDisplay_price() {
				return display_price;
			}

			public void setDisplay_price(String display_price) {
				this.display_price = display_price;
			}

			public String getReal_price() {
				return real_price;
			}

			public void setReal_price(String real_price) {
				this.real_price = real_price;
			}

			public String getHint() {
				return hint;
			}

			public void setHint(String hint) {
				this.hint = hint;
			}

			/**
			 * The only Price getter that replaces null, returning an empty string instead.
			 */
			public String getIs_red() {
				return is_red != null ? is_red : "";
			}

			public void setIs_red(String is_red) {
				this.is_red = is_red;
			}
		}

		private String level;

		public String getLevel() {
			return level;
		}

		public void setLevel(String level) {
			this.level = level;
		}

		/**
		 * Not set by the constructor, so getPrice returns null until setPrice is called, even
		 * though level starts as an empty string.
		 */
		private ArrayList<Price> price;

		public ArrayList<Price> getPrice() {
			return price;
		}

		public void setPrice(ArrayList<Price> price) {
			this.price = price;
		}

		public PayLevelInfoAndMemo() {
			level = "";
		}
	}

	public PayLevelInfoAndMemoContent() {
		data = null;
	}

	private ArrayList<PayLevelInfoAndMemo> data;

	public ArrayList<PayLevelInfoAndMemo> getData() {
		return data;
	}

	public void setData(ArrayList<PayLevelInfoAndMemo> data) {
		this.data = data;
	}
}
