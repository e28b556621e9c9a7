/*
 * Carries the result of creating a payment order: order_no sits on the outer object and the two
 * amount strings sit in a PayOrderContentWrapper held in data. order_no starts empty, and data
 * stays null until setData is called.
 */
package com.smart.content;

public class PayOrderContent extends BaseContent {

	public static class PayOrderContentWrapper {
		private String pay_amount;
		private String pay_amonut_real;

		public PayOrderContentWrapper() {
			pay_amount = "";
			pay_amonut_real = "";
		}

		public String getPay_amount() {
			return pay_amount;
		}

		public void setPay_amount(String pay_amount) {
			this.pay_amount = pay_amount;
		}

		public String getPay_amonut_real() {
			return pay_amonut_real;
		}

		public void setPay_amonut_real(String pay_amonut_real) {
			this.pay_amonut_real = pay_amonut_real;
		}
	}

	private String order_no;
	private PayOrderContentWrapper data;

	public String getOrder_no() {
		return order_no;
	}

	public void setOrder_no(String order_no) {
		this.order_no = order_no;
	}

	public PayOrderContent() {
		order_no = "";
		data = null;
	}

	public void setData(PayOrderContentWrapper data) {
		this.data = data;
	}

	public PayOrderContentWrapper getData() {
		return data;
	}
}
