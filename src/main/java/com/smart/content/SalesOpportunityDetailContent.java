/*
 * Models one sales opportunity. SalesOpportunityDetailContent carries a single
 * SalesOpportunityContent, and SalesOpportunityAllListContent and SalesOpportunityListContent
 * reuse that nested type as their element type. Text fields start as empty strings. Several
 * getters replace empty or null values with "0" or "" so callers get a string they can display.
 * The record can be serialized and can be shallow-copied through clone.
 */
package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class SalesOpportunityDetailContent extends BaseContent {

	private SalesOpportunityContent data = null;

	public void setData(SalesOpportunityContent data) {
		this.data = data;
	}

	public SalesOpportunityContent getData() {
		return data;
	}

	public static class SalesOpportunityContent implements Serializable, Cloneable {
		private static final long serialVersionUID = 8770264169471932549L;

		/**
		 * Object.clone makes a shallow copy, so the copy shares the file_ids, files and comments
		 * lists with the original, and changing a list through one changes it for the other. The
		 * class implements Cloneable, so the catch branch is not reached in practice; if it were,
		 * the method would return null.
		 */
		@Override
		public Object clone() {
			SalesOpportunityContent o = null;
			try {
				o = (SalesOpportunityContent) super.clone();
			} catch (CloneNotSupportedException e) {
				System.out.println(e.toString());
			}
			return o;
		}

		private String id = "";
		private String name = "";
		private String customer_id = "";
		private String customer_com_id = "";
		private String estimated_deal_date = "";
		private String estimated_deal_sum = "";
		private String real_deal_sum = "";
		private String real_deal_date = "";
		private String desc = "";
		private String sale_source = ""; // 机会来源
		private String sale_phase_key = "";// 销售阶段
		private String sale_phase_value = "";// 销售阶段
		private String province = "";
		private String creator_nickname = "";
		private String city = "";
		private String creator_uid = "";
		private String created = "";
		private String is_miss = "";

		/**
		 * Starts as an empty list, while files and comments stay null until set.
		 */
		private ArrayList<String> file_ids = new ArrayList<String>();
		private ArrayList<FileItemContent> files = null;
		private ArrayList<CustomerCommentsItemContent> comments = null;

		public String getCreator_nickname() {
			return creator_nickname;
		}

		public void setCreator_nickname(String creator_nickname) {
			this.creator_nickname = creator_nickname;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getCustomer_id() {
			return customer_id;
		}

		public void setCustomer_id(String customer_id) {
			this.customer_id = customer_id;
		}

		public String getCustomer_com_id() {
			return customer_com_id;
		}

		public void setCustomer_com_id(String customer_com_id) {
			this.customer_com_id = customer_com_id;
		}

		public String getEstimated_deal_date() {
			// Only null is mapped, to ""; any other value, including "", is returned unchanged.
			return estimated_deal_date == null ? "" : estimated_deal_date;
		}

		public void setEstimated_deal_date(String estimated_deal_date) {
			this.estimated_deal_date = estimated_deal_date;
		}

		public String getEstimated_deal_sum() {
			// An empty sum reads as "0": "" gives "0" and "1200" stays "1200". The field must not
			// be null, because equals is called on it.
			return estimated_deal_sum.equals("") ? "0" : estimated_deal_sum;
		}

		public void setEstimated_deal_sum(String estimated_deal_sum) {
			this.estimated_deal_sum = estimated_deal_sum;
		}

		public String getReal_deal_sum() {
			// Same rule as the estimated sum: "" reads as "0", and the field must not be null.
			return real_deal_sum.equals("") ? "0" : real_deal_sum;
		}

		public void setReal_deal_sum(String real_deal_sum) {
			this.real_deal_sum = real_deal_sum;
		}

		public String getReal_deal_date() {
			return real_deal_date;
		}

		public void setReal_deal_date(String real_deal_date) {
			this.real_deal_date = real_deal_date;
		}

		public String getDesc() {
			// A null description reads as "", so it can be shown directly.
			return desc == null ? "" : desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public String getSale_source() {
			return sale_source;
		}

		public void setSale_source(String sale_source) {
			this.sale_source = sale_source;
		}

		public String getSale_phase_key() {
			return sale_phase_key;
		}

		public void setSale_phase_key(String sale_phase_key) {
			this.sale_phase_key = sale_phase_key;
		}

		public String getSale_phase_value() {
			// Unlike sale_phase_key, the phase value maps "" to "0". It too must not be null here.
			return sale_phase_value.equals("") ? "0" : sale_phase_value;
		}

		public void setSale_phase_value(String sale_phase_value) {
			this.sale_phase_value = sale_phase_value;
		}

		public String getProvince() {
			return province;
		}

		public void setProvince(String province) {
			this.province = province;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public ArrayList<String> getFile_ids() {
			return file_ids;
		}

		public void setFile_ids(ArrayList<String> file_ids) {
			this.file_ids = file_ids;
		}

		public ArrayList<CustomerCommentsItemContent> getComments() {
			return comments;
		}

		public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
			this.comments = comments;
		}

		public String getCreator_uid() {
			return creator_uid;
		}

		public void setCreator_uid(String creator_uid) {
			this.creator_uid = creator_uid;
		}

		public String getCreated() {
			return created;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public ArrayList<FileItemContent> getFiles() {
			return files;
		}

		public void setFiles(ArrayList<FileItemContent> files) {
			this.files = files;
		}

		public String getIs_miss() {
			// A null is_miss reads as "".
			return is_miss == null ? "" : is_miss;
		}

		public void setIs_miss(String is_miss) {
			this.is_miss = is_miss;
		}

	}

}
