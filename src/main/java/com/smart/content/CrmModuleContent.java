/*
 * Holds the answer to whether the CRM module is enabled for a group: the group id, paid level,
 * paid time, init date and person count, all as strings. It can pass between Android components as
 * a Parcelable and can also be serialized. writeToParcel writes the five fields in one fixed
 * order, and the CREATOR reads them back in that same order through the setters.
 */
package com.smart.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

//crm 是否开通 接口返回

public class CrmModuleContent extends BaseContent implements Parcelable,
		Serializable {

	private static final long serialVersionUID = 3875751646789972948L;
	public static final Creator<CrmModuleContent> CREATOR = new Creator() {
		@Override
		public CrmModuleContent createFromParcel(Parcel source) {
			return readFromParcel(source);
		}

		@Override
		public CrmModuleContent[] newArray(int size) {
			return createArray(size);
		}

		// Reads the strings in exactly the order writeToParcel writes them. Adding or reordering a
		// field in one method but not the other moves every following value into the wrong field.
		public CrmModuleContent readFromParcel(Parcel parcel) {
			CrmModuleContent conf = new CrmModuleContent();
			conf.setGroup_id(parcel.readString());
			conf.setPayed_level(parcel.readString());
			conf.setPayed_time(parcel.readString());
			conf.setInit_date(parcel.readString());
			conf.setPerson_num(parcel.readString());
			return conf;
		}

		public CrmModuleContent[] createArray(int size) {
			return new CrmModuleContent[size];
		}
	};

	private String group_id = "";
	private String payed_level = "";
	private String payed_time = "";
	private String init_date = "";
	private String person_num = "";

	/**
	 * These getters turn null into "", because the setters and a parcel read can store null.
	 */
	public String getGroup_id() {
		return group_id == null ? "" : group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getPayed_level() {
		return payed_level == null ? "" : payed_level;
	}

	public void setPayed_level(String payed_level) {
		this.payed_level = payed_level;
	}

	public String getPayed_time() {
		return payed_time == null ? "" : payed_time;
	}

	public void setPayed_time(String payed_time) {
		this.payed_time = payed_time;
	}

	public String getInit_date() {
		return init_date == null ? "" : init_date;
	}

	public void setInit_date(String init_date) {
		this.init_date = init_date;
	}

	public String getPerson_num() {
		return person_num == null ? "" : person_num;
	}

	public void setPerson_num(String person_num) {
		this.person_num = person_num;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * Returning 0 declares that the parcel holds no special objects such as file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(group_id);
		parcel.writeString(payed_level);
		parcel.writeString(payed_time);
		parcel.writeString(init_date);
		parcel.writeString(person_num);
	}
}
