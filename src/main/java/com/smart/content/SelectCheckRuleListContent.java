/*
 * Carries check-in rule selection data as a BaseContent payload: a list of CheckinSettingContent
 * configurations plus two lists of user ids, atd_admin_uids and no_atd_uids.
 * SelectCheckRuleContent is both Serializable and Parcelable. Its Parcel form writes the three
 * lists in a fixed order. CREATOR rebuilds an object by reading into the empty lists that the
 * constructor creates.
 */
package com.smart.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class SelectCheckRuleListContent extends BaseContent {
	private SelectCheckRuleContent data;

	public SelectCheckRuleContent getData() {
		return data;
	}

	public void setData(SelectCheckRuleContent data) {
		this.data = data;
	}

	public static class SelectCheckRuleContent extends BaseContent implements
			Parcelable, Serializable {

		private ArrayList<String> atd_admin_uids;
		private ArrayList<CheckinSettingContent> atd_configs;
		private ArrayList<String> no_atd_uids;

		/**
		 * Creates all three lists empty so that readContent has non-null lists to read into. A new
		 * object therefore reports empty lists rather than null.
		 */
		public SelectCheckRuleContent() {
			super();
			atd_admin_uids = new ArrayList<String>();
			atd_configs = new ArrayList<CheckinSettingContent>();
			no_atd_uids = new ArrayList<String>();
		}

		public ArrayList<String> getNo_atd_uids() {
			return no_atd_uids;
		}

		public void setNo_atd_uids(ArrayList<String> no_atd_uids) {
			this.no_atd_uids = no_atd_uids;
		}

		public ArrayList<CheckinSettingContent> getAtd_configs() {
			return atd_configs;
		}

		public void setAtd_configs(ArrayList<CheckinSettingContent> atd_configs) {
			this.atd_configs = atd_configs;
		}

		public ArrayList<String> getAtd_admin_uids() {
			return atd_admin_uids;
		}

		public void setAtd_admin_uids(ArrayList<String> atd_admin_uids) {
			this.atd_admin_uids = atd_admin_uids;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The order is configs, then admin ids, then excluded ids. readContent reads them back
			// in exactly this order, so both sides must change together.
			dest.writeTypedList(atd_configs);
			dest.writeStringList(atd_admin_uids);
			dest.writeStringList(no_atd_uids);
		}

		public static final Parcelable.Creator<SelectCheckRuleContent> CREATOR = new Parcelable.Creator<SelectCheckRuleContent>() {

			@Override
			public SelectCheckRuleContent createFromParcel(Parcel source) {
				return readContent(source);
			}

			@Override
			public SelectCheckRuleContent[] newArray(int size) {
				return createContentArray(size);
			}

			// readTypedList and readStringList fill the lists returned by the getters in place.
			// This works only because the new object's constructor has already created them.
			public SelectCheckRuleContent readContent(Parcel source) {
				SelectCheckRuleContent content = new SelectCheckRuleContent();
				source.readTypedList(content.getAtd_configs(),
						CheckinSettingContent.CREATOR);
				source.readStringList(content.getAtd_admin_uids());
				source.readStringList(content.getNo_atd_uids());
				return content;
			}

			public SelectCheckRuleContent[] createContentArray(int size) {
				return new SelectCheckRuleContent[size];
			}
		};

	}
}
