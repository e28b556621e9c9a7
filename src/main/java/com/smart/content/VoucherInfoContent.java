/*
 * Carries one voucher record as a response's data. The static nested VoucherContent holds fee,
 * add_days, payed_time and payed_level as strings that start empty.
 */
package com.smart.content;

/**
 *         用户卡券数据 对象封装类
 */
public class VoucherInfoContent extends BaseContent {
	/**
	 * Null until setData is called, so callers must check it before reading the nested values.
	 */
	private VoucherContent data = null;

	public VoucherContent getData() {
		return data;
	}

	public void setData(VoucherContent data) {
		this.data = data;
	}

	/**
	 * Static nested class, so it can be created without an outer instance.
	 */
	public static class VoucherContent {
		private String fee = "";

		private String add_days = "";

		private String payed_time = "";

		private String payed_level = "";

		public String getFee() {
			return fee;
		}

		public void setFee(String fee) {
			this.fee = fee;
		}

		public String getAdd_days() {
			return add_days;
		}

		public void setAdd_days(String add_days) {
			this.add_days = add_days;
		}

		public String getPayed_time() {
			return payed_time;
		}

		public void setPayed_time(String payed_time) {
			this.payed_time = payed_time;
		}

		public String getPayed_level() {
			return payed_level;
		}

		public void setPayed_level(String payed_level) {
			this.payed_level = payed_level;
		}
	}
}
