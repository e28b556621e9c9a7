/*
 * Wraps a summary of promotion transactions. DataWrapper holds total, unpaid and paid counts and a
 * fee figure, all as strings, plus a list of TuiGuangTransItem records. Each record holds a user
 * id, nickname, fee, is_done flag, trans_type, alipay_passport, transaction date, description and
 * creation time, again all as strings. Nothing here converts or totals these values; counts and
 * fees are passed through exactly as received.
 */
package com.smart.content;

import java.util.ArrayList;

public class TuiGuangInfoContent extends BaseContent{
	/**
	 * Null until setData is called, so callers must check it before reading the nested counts.
	 */
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}
	
	public static class DataWrapper{
		private String total_count = "";
		private String notpay_count = "";
		private String pay_count = "";
		private String pay_fee = "";
		/**
		 * Stays null rather than empty until a list is set, so a missing list can be told apart
		 * from an empty one.
		 */
		private ArrayList<TuiGuangTransItem> trans = null;
		public String getTotal_count() {
			return total_count;
		}
		public void setTotal_count(String total_count) {
			this.total_count = total_count;
		}
		public String getNotpay_count() {
			return notpay_count;
		}
		public void setNotpay_count(String notpay_count) {
			this.notpay_count = notpay_count;
		}
		public String getPay_count() {
			return pay_count;
		}
		public void setPay_count(String pay_count) {
			this.pay_count = pay_count;
		}
		public String getPay_fee() {
			return pay_fee;
		}
		public void setPay_fee(String pay_fee) {
			this.pay_fee = pay_fee;
		}
		public ArrayList<TuiGuangTransItem> getTrans() {
			return trans;
		}
		public void setTrans(ArrayList<TuiGuangTransItem> trans) {
			this.trans = trans;
		}
	}
	
	public static class TuiGuangTransItem{
		private String user_id = "";
		private String nickname = "";
		private String pay_fee = "";
		/**
		 * Kept as a raw string; this class gives its values no meaning and does not check them.
		 */
		private String is_done = "";
		private String trans_type = "";
		private String alipay_passport = "";
		private String trans_date = "";
		private String descr = "";
		private String created = "";
		public String getUser_id() {
			return user_id;
		}
		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
		public String getNickname() {
			return nickname;
		}
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
		public String getPay_fee() {
			return pay_fee;
		}
		public void setPay_fee(String pay_fee) {
			this.pay_fee = pay_fee;
		}
		public String getIs_done() {
			return is_done;
		}
		public void setIs_done(String is_done) {
			this.is_done = is_done;
		}
		public String getTrans_type() {
			return trans_type;
		}
		public void setTrans_type(String trans_type) {
			this.trans_type = trans_type;
		}
		public String getAlipay_passport() {
			return alipay_passport;
		}
		public void setAlipay_passport(String alipay_passport) {
			this.alipay_passport = alipay_passport;
		}
		public String getTrans_date() {
			return trans_date;
		}
		public void setTrans_date(String trans_date) {
			this.trans_date = trans_date;
		}
		public String getDescr() {
			return descr;
		}
		public void setDescr(String descr) {
			this.descr = descr;
		}
		public String getCreated() {
			return created;
		}
		public void setCreated(String created) {
			this.created = created;
		}
	}
}
