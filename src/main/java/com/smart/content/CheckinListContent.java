package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.getCheckinList and getTodayDutyInfo.
 */
public class CheckinListContent extends BaseContent {
	private ArrayList<CheckinItemContent> data = new ArrayList<CheckinItemContent>();

	public ArrayList<CheckinItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<CheckinItemContent> data) {
		this.data = data;
	}

	public static class CheckinItemContent implements Serializable {
		private CheckinSettingContent.WifiContent wifi = null;
		private String wifi_mac = "";
		private String wifi_name = "";
		private String type = "";
		private String upload_type = "";
		private String user_id = "";
		private String company_id = "";
		private String time = "";
		private String device_name = "";
		private String device_no = "";
		private String is_force = "";
		private String lng = "";
		private String lat = "";
		private String location = "";
		private String remark = "";
		private FileItemContent file = null;
		private String file_id = "";
		private String nickname = "";
		private String today_duty_rank = "";
		private String keep_normal_day = "";
		private String rule_index = "";
		private String rule_duty_num = "";
		private String rule_time = "";

		public CheckinSettingContent.WifiContent getWifi() {
			return wifi;
		}

		public void setWifi(CheckinSettingContent.WifiContent wifi) {
			this.wifi = wifi;
		}

		public String getWifi_mac() {
			return wifi_mac;
		}

		public void setWifi_mac(String wifi_mac) {
			this.wifi_mac = wifi_mac;
		}

		public String getWifi_name() {
			return wifi_name;
		}

		public void setWifi_name(String wifi_name) {
			this.wifi_name = wifi_name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getUpload_type() {
			return upload_type;
		}

		public void setUpload_type(String upload_type) {
			this.upload_type = upload_type;
		}

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getCompany_id() {
			return company_id;
		}

		public void setCompany_id(String company_id) {
			this.company_id = company_id;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getDevice_name() {
			return device_name;
		}

		public void setDevice_name(String device_name) {
			this.device_name = device_name;
		}

		public String getDevice_no() {
			return device_no;
		}

		public void setDevice_no(String device_no) {
			this.device_no = device_no;
		}

		public String getIs_force() {
			return is_force;
		}

		public void setIs_force(String is_force) {
			this.is_force = is_force;
		}

		public String getLng() {
			return lng;
		}

		public void setLng(String lng) {
			this.lng = lng;
		}

		public String getLat() {
			return lat;
		}

		public void setLat(String lat) {
			this.lat = lat;
		}

		public String getLocation() {
			return location;
		}

		public void setLocation(String location) {
			this.location = location;
		}

		public String getRemark() {
			return remark;
		}

		public void setRemark(String remark) {
			this.remark = remark;
		}

		public FileItemContent getFile() {
			return file;
		}

		public void setFile(FileItemContent file) {
			this.file = file;
		}

		public String getFile_id() {
			return file_id;
		}

		public void setFile_id(String file_id) {
			this.file_id = file_id;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public String getToday_duty_rank() {
			return today_duty_rank;
		}

		public void setToday_duty_rank(String today_duty_rank) {
			this.today_duty_rank = today_duty_rank;
		}

		public String getKeep_normal_day() {
			return keep_normal_day;
		}

		public void setKeep_normal_day(String keep_normal_day) {
			this.keep_normal_day = keep_normal_day;
		}

		public String getRule_index() {
			return rule_index;
		}

		public void setRule_index(String rule_index) {
			this.rule_index = rule_index;
		}

		public String getRule_duty_num() {
			return rule_duty_num;
		}

		public void setRule_duty_num(String rule_duty_num) {
			this.rule_duty_num = rule_duty_num;
		}

		public String getRule_time() {
			return rule_time;
		}

		public void setRule_time(String rule_time) {
			this.rule_time = rule_time;
		}

		/** A check-in made although the rule's place or wifi did not match. */
		public boolean isForce() {
			return is_force.equals("1");
		}
	}
}
