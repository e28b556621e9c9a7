/*
 * Holds one attendance-group check-in configuration: members, groups, on- and off-duty times,
 * workdays, office locations, Wi-Fi networks and a list of duty shifts. The object can be passed
 * as an Android Parcel and is also Serializable. writeToParcel and the CREATOR's readContent must
 * handle the fields in the same order. hasWifi matches a network against the configured Wi-Fi
 * list. The static getDutyRange family reads the shift list from the current user's session rather
 * than from this instance, splitting the day at midpoints between neighbouring shifts. The nested
 * AddressContent, WifiContent and DutyContent types parcel themselves through their own CREATORs.
 */
package com.smart.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.smart.base.UserSession;

import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.util.ArrayList;

public class CheckinSettingContent extends BaseContent implements Parcelable,Serializable {

	private static final long serialVersionUID = -5159293103213992395L;
	private String atd_name;       //考勤组名称
	/**
	 * The list fields start as empty lists so that readContent can fill them in place through the
	 * getters with readStringList and readTypedList.
	 */
	private ArrayList<String> atd_uids = new ArrayList<String>();	//考勤组成员 uid列表
	private ArrayList<String> atd_gids = new ArrayList<String>();	//考勤组群组 gid列表
	private String switch_value="";	//值为1时开启, 值为0时关闭
	private String onduty_time ="";   //上班时间
	private String offduty_time ="";	//下班时间
	private String location_distance ="";        //判断用户当前位置与考勤位置间距离阈值
	private ArrayList<String> workdays= new ArrayList<String>();         //需要签到的日
	private ArrayList<AddressContent> company_address_list = new ArrayList<AddressContent>(); //考勤办公地点列表 
	private ArrayList<WifiContent> wifi_list = new ArrayList<WifiContent>();    //考勤WIFI列表
	private ArrayList<DutyContent> duty_list = new ArrayList<DutyContent>();    //多班次考勤列表
	private ArrayList<String> no_atd_uids = new ArrayList<String>();   //免签到成员uid列表
	private ArrayList<String> atd_admin_uids = new ArrayList<String>();	//外勤审批人列表

	public ArrayList<String> getNo_atd_uids() {
		// A null list reads as a new empty list that is not stored back, so adding to the returned
		// list in that case changes nothing in this object.
		return no_atd_uids==null? new ArrayList<String>():no_atd_uids;
	}

	public void setNo_atd_uids(ArrayList<String> no_atd_uids) {
		this.no_atd_uids = no_atd_uids;
	}

	public ArrayList<String> getAtd_uids() {
		return atd_uids;
	}

	public void setAtd_uids(ArrayList<String> atd_uids) {
		this.atd_uids = atd_uids;
	}

	public ArrayList<String> getAtd_gids() {
		return atd_gids;
	}

	public void setAtd_gids(ArrayList<String> atd_gids) {
		this.atd_gids = atd_gids;
	}

	public String getAtd_name() {
		// Null reads as an empty string.
		return atd_name==null? "":atd_name;
	}

	public void setAtd_name(String atd_name) {
		this.atd_name = atd_name;
	}

	public ArrayList<String> getAtd_admin_uids() {
		return atd_admin_uids;
	}

	public void setAtd_admin_uids(ArrayList<String> atd_admin_uids) {
		this.atd_admin_uids = atd_admin_uids;
	}

	public String getSwitch_value() {
		/// 如果免签到列表中存在当前用户,需要屏蔽考勤
		if (no_atd_uids != null && !no_atd_uids.isEmpty() && no_atd_uids.contains(UserSession.getUserId())) {
			return "0";
		}
		return switch_value;
	}

	public void setSwitch_value(String switch_value) {
		this.switch_value = switch_value;
	}

	public String getOnduty_time() {
		return onduty_time;
	}

	public void setOnduty_time(String onduty_time) {
		this.onduty_time = onduty_time;
	}

	public String getOffduty_time() {
		return offduty_time;
	}

	public void setOffduty_time(String offduty_time) {
		this.offduty_time = offduty_time;
	}

	public String getLocation_distance() {
		// A null or empty value falls back to "300". Any other value, including a non-numeric one,
		// passes through unchanged.
		return location_distance == null || location_distance.equals("") ? "300" : location_distance;
	}

	public void setLocation_distance(String location_distance) {
		this.location_distance = location_distance;
	}

	public ArrayList<String> getWorkdays() {
		return workdays;
	}

	public void setWorkdays(ArrayList<String> workdays) {
		this.workdays = workdays;
	}
	
	public ArrayList<AddressContent> getCompany_address_list() {
		return company_address_list;
	}

	public void setCompany_address_list(ArrayList<AddressContent> company_address_list) {
		this.company_address_list = company_address_list;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel format. readContent reads the same thirteen values in exactly
		// this order, so adding or moving a field means changing both methods.
		dest.writeString(switch_value);
		dest.writeString(onduty_time);
		dest.writeString(offduty_time);
		dest.writeString(atd_name);
		dest.writeString(location_distance);
		dest.writeStringList(workdays);
		dest.writeTypedList(company_address_list);
		dest.writeTypedList(duty_list);
		dest.writeTypedList(wifi_list);
		dest.writeStringList(atd_admin_uids);
		dest.writeStringList(atd_gids);
		dest.writeStringList(atd_uids);
		dest.writeStringList(no_atd_uids);
	}

	/**
	 * 考勤办公地点
	 *
	 */
	public static class AddressContent implements Parcelable,Serializable {
		private static final long serialVersionUID = -4467053433971626327L;
		private String longitude ="";
		private String latitude ="";
		private String name="";
		public String getLongitude() {
			return longitude;
		}

		public void setLongitude(String longitude) {
			this.longitude = longitude;
		}

		public String getLatitude() {
			return latitude;
		}

		public void setLatitude(String latitude) {
			this.latitude = latitude;
		}

		public String getName() {
			return name==null? "":name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Order is longitude, latitude, name; readAddress reads them back in the same order.
			dest.writeString(longitude);
			dest.writeString(latitude);
			dest.writeString(name);
		}
		
		public static final Parcelable.Creator<AddressContent> CREATOR = new Parcelable.Creator<AddressContent>() 
		{  

			@Override  
			public AddressContent createFromParcel(Parcel source) {  
				return readAddress(source);
			}  
	
			@Override  
			public AddressContent[] newArray(int size) {  
				return createAddressArray(size);
			}  
			
			public AddressContent readAddress(Parcel source){
				AddressContent v = new AddressContent();
				v.setLongitude(source.readString());
				v.setLatitude(source.readString());
				v.setName(source.readString());
				return v;
			}
			
			public AddressContent[] createAddressArray(int size){
				return new AddressContent[size];
			}
		};  
	}
	
	public ArrayList<WifiContent> getWifi_list() {
		return wifi_list;
	}

	public void setWifi_list(ArrayList<WifiContent> wifi_list) {
		this.wifi_list = wifi_list;
	}
	
	/**
	 * 检测一个曾进行过连接的wifi是否在考勤设置中
	 * @param wifi 当前连接过的wifi
	 */
	public boolean hasWifi(WifiContent wifi){
		// Rejects a null network or one missing either its BSSID or its SSID. The setters turn
		// null into empty, so these equals calls see no null through them.
		if (wifi == null || wifi.getBssid().equals("") || wifi.getSsid().equals("")) {
			return false;
		}
		if (wifi_list == null || wifi_list.isEmpty()) {
			return false;
		}
		boolean result = false;
		for(WifiContent content : wifi_list){
            // A configured entry is compared by BSSID only when both it and the candidate have a
            // BSSID that is neither empty nor 00:00:00:00:00:00; otherwise the SSID decides.
            // Example: config {ssid Office, bssid ""} against candidate {ssid Office, bssid
            // aa:bb:cc:dd:ee:ff} matches by SSID. Config bssid 11:22:33:44:55:66 against the same
            // candidate does not match, even though the SSIDs are equal.
            if (!content.getBssid().equals("00:00:00:00:00:00") && !content.getBssid().equals("") && !wifi.getBssid().equals("")
                && !wifi.getBssid().equals("00:00:00:00:00:00")) {
                if (wifi.getBssid().equals(content.getBssid())) {
                    result = true;
                    break;
                }
            }
            else{
                /// bssid为空的情况用ssid来判断(用ssid判断，精确度不够准确)
                if (wifi.getSsid().equals(content.getSsid())) {
                    result = true;
                    break;
                }
            }
		}
		return  result;
	}
	
	/**
	 * 考勤wifi
	 *
	 */
	public static class WifiContent implements Parcelable,Serializable {

		private static final long serialVersionUID = 1753349491772762743L;
		private String ssid ="";
		private String bssid ="";
		public String getSsid() {
			return ssid;
		}

		public void setSsid(String ssid) {
			if (ssid == null) {
				this.ssid = "";
			}
			else{
				/// wifi名称包含在在双引号里面
				if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
					// Strips one surrounding pair of double quotes, so "\"Office\"" becomes
					// Office. A name quoted on only one side is kept as is.
					this.ssid = ssid.substring(ssid.indexOf("\"")+1,ssid.lastIndexOf("\""));
				}
				else{
					this.ssid = ssid;
				}
			}
		}

		public String getBssid() {
			return bssid;
		}

		public void setBssid(String bssid) {
			// Null becomes empty so that hasWifi can call equals without a null check.
			if (bssid == null) {
				this.bssid = "";
			}
			else{
				this.bssid = bssid;
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(ssid);
			dest.writeString(bssid);
		}
		
		public static final Parcelable.Creator<WifiContent> CREATOR = new Parcelable.Creator<WifiContent>() 
		{  

			@Override  
			public WifiContent createFromParcel(Parcel source) {  
				return readWifi(source);
			}  
	
			@Override  
			public WifiContent[] newArray(int size) {  
				return createWifiArray(size);
			}  
			
			public WifiContent readWifi(Parcel source){
				WifiContent v = new WifiContent();
				v.setSsid(source.readString());
				v.setBssid(source.readString());
				return v;
			}
			
			public WifiContent[] createWifiArray(int size){
				return new WifiContent[size];
			}
		};  
	}
	
	public ArrayList<DutyContent> getDuty_list() {
		return duty_list;
	}

	public void setDuty_list(ArrayList<DutyContent> duty_list) {
		this.duty_list = duty_list;
	}
	
	//判断指定时间所在的时间点是否在指定的时间段
	public static boolean isInDutyRange(String date,DutyContent p){
		// Matches when p has the same on-duty time as the shift getDutyRange picks for date;
		// off-duty times are not compared. getDutyRange returns an empty DutyContent when nothing
		// matches, so a p with an empty on-duty time matches in that case too. A null or empty
		// date gives false.
		DutyContent c = getDutyRange(date);
		return p != null && c != null && p.getOnduty_time().equals(c.getOnduty_time());
	}
	
	public static DutyContent getDutyRange(String date){
		if (date == null || date.equals("")) {
			return null;
		}
		
		// Accepts a bare time or a "date time" pair separated by one space. With exactly two parts
		// only the time part is parsed, so the calendar date does not affect which shift is
		// chosen.
		String[] values = date.split(" ");
		DateTime say = null;
		if (values.length == 2) {
			say = new DateTime(values[1]);
		} else {
			say = new DateTime(date);
		}

		DutyContent curContent = null;
		// The shift list comes from the current user's session config, not from this instance.
		// Without a user, company info or config, the result is the empty fallback.
		if (UserSession.getCurrentUser() != null && UserSession.getCurrentUser().getCom_info() != null 
			&& UserSession.getCurrentUser().getCom_info().getAtd_config() != null) {
			ArrayList<DutyContent> cur_duty_list = UserSession.getCurrentUser().getCom_info().getAtd_config().getDuty_list();
			if (cur_duty_list != null) {
				for(int i = 0;i < cur_duty_list.size();i++){
					DutyContent pre = null;
					if(i > 0){
						pre= cur_duty_list.get(i-1);
					}
					DutyContent cur = cur_duty_list.get(i);
					DutyContent next = null;
					if(i < cur_duty_list.size() -1){
						next = cur_duty_list.get(i + 1);
					}
					// 班次的边界取相邻两个时间点的中点
					DateTime preDate = null;
					if(pre!= null){
						DateTime preOffDate = pre.offDutyDate();
						DateTime curOnDate = cur.onDutyDate();
						// The minutes since midnight of both ends are averaged with integer
						// division. A previous off time of 12:00 and a current on time of 13:00
						// give (720+780)/2 = 750, which is 12:30. Times of 12:00 and 13:01 also
						// give 750, because the half minute is dropped.
						int minutes = (preOffDate.getHour()*60 + curOnDate.getHour()*60 + preOffDate.getMinute() + curOnDate.getMinute()) / 2;
						int hours =minutes/60;
						minutes = minutes % 60;
						preDate = DateTime.forTimeOnly(hours, minutes, 0, 0);
					}
					else{
						// The first shift in list order starts at midnight and the last ends at
						// 23:59:59, so together the shifts cover the whole day. Boundaries come
						// from list neighbours, so the list order decides which shifts are
						// adjacent.
						preDate = DateTime.forTimeOnly(0, 0, 0, 0);
					}
					DateTime nextDate = null;
					if(next!= null){
						DateTime curOffDate = cur.offDutyDate();
						DateTime nextOnDate = next.onDutyDate();
						int minutes = (curOffDate.getHour()*60 + nextOnDate.getHour()*60 + curOffDate.getMinute() + nextOnDate.getMinute()) / 2;
						int hours =minutes/60;
						minutes = minutes % 60;
						nextDate = DateTime.forTimeOnly(hours, minutes, 0, 0);
					}
					else{
						nextDate = DateTime.forTimeOnly(23, 59, 59, 0);
					}
					// Both ends are inclusive and the loop stops at the first hit. A time exactly
					// on a boundary, such as 12:30 above, goes to the earlier shift.
					if(say.compareTo(preDate) >= 0 && say.compareTo(nextDate) <=0){				
						curContent = cur;
						break;
					}
				}
			}
		}
		// For a non-empty date the result is never null: when nothing matches, a new DutyContent
		// with empty times is returned.
		if (curContent == null) {
			curContent = new DutyContent();
		}
		
		return curContent;
	}
	
	//获取最早时间点
	public static DutyContent getFirstDutyRange(){
		// Returns the element at index 0 of the session's shift list. It returns null when there
		// is no user, company info or config, or when the list is empty.
		if (UserSession.getCurrentUser() != null && UserSession.getCurrentUser().getCom_info() != null 
				&& UserSession.getCurrentUser().getCom_info().getAtd_config() != null) {
				ArrayList<DutyContent> cur_duty_list = UserSession.getCurrentUser().getCom_info().getAtd_config().getDuty_list();
				if (!cur_duty_list.isEmpty()) {
					return cur_duty_list.get(0);
				}
			}
		return null;
	}
	
	//获取最晚时间点
	public static DutyContent getLastDutyRange(){
		// Uses the same session lookup as getFirstDutyRange but returns the element at the last
		// index.
		if (UserSession.getCurrentUser() != null && UserSession.getCurrentUser().getCom_info() != null 
				&& UserSession.getCurrentUser().getCom_info().getAtd_config() != null) {
				ArrayList<DutyContent> cur_duty_list = UserSession.getCurrentUser().getCom_info().getAtd_config().getDuty_list();
				if (!cur_duty_list.isEmpty()) {
					return cur_duty_list.get(cur_duty_list.size() -1);
				}
			}
		return null;
	}
	
	/**
	 * 多班次考勤归属类
	 *
	 */
	public static class DutyContent implements Parcelable,Serializable {
		private static final long serialVersionUID = 7475794684195143083L;
		private String onduty_time = "";   //上班时间
		private String offduty_time ="";	//下班时间
		/**
		 * These hold the parsed DateTime values of the two time strings. onDutyDate and
		 * offDutyDate fill them lazily, so getDutyRange does not reparse on every loop pass.
		 */
		private DateTime cacheOnDate = null;
		private DateTime cacheOffDate = null;

		public String getOnduty_time() {
			return onduty_time==null? "":onduty_time;
		}

		public void setOnduty_time(String onduty_time) {
			this.onduty_time = onduty_time;
			// Reparses only when a parsed value is already cached; otherwise parsing waits until
			// onDutyDate is first called.
			if (cacheOnDate != null && !onduty_time.equals("")) {
				cacheOnDate = new DateTime(onduty_time);
			}
		}

		public String getOffduty_time() {
			return offduty_time==null? "":offduty_time;
		}

		public void setOffduty_time(String offduty_time) {
			this.offduty_time = offduty_time;
			if (cacheOffDate != null && !offduty_time.equals("")) {
				cacheOffDate = new DateTime(offduty_time);
			}
		}

		public DateTime onDutyDate() {
			// Returns null while the on-duty string is empty.
			if (cacheOnDate == null && !onduty_time.equals("")) {
				cacheOnDate = new DateTime(onduty_time);
			}
			return cacheOnDate;
		}

		public DateTime offDutyDate() {
			if (cacheOffDate == null && !offduty_time.equals("")) {
				cacheOffDate = new DateTime(offduty_time);
			}
			return cacheOffDate;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Only the two strings are parcelled; the caches are rebuilt lazily after readDuty.
			dest.writeString(onduty_time);
			dest.writeString(offduty_time);
		}
		
		public static final Parcelable.Creator<DutyContent> CREATOR = new Parcelable.Creator<DutyContent>() 
		{  

			@Override  
			public DutyContent createFromParcel(Parcel source) {  
				return readDuty(source);
			}  
	
			@Override  
			public DutyContent[] newArray(int size) {  
				return createDutyArray(size);
			}  
			
			public DutyContent readDuty(Parcel source){
				DutyContent v = new DutyContent();
				v.setOnduty_time(source.readString());
				v.setOffduty_time(source.readString());
				return v;
			}
			
			public DutyContent[] createDutyArray(int size){
				return new DutyContent[size];
			}
		};  
		
		@Override
		public boolean equals(Object object) {
			// Two shifts are equal when both time strings match; the cached DateTime values play
			// no part.
			if (object instanceof DutyContent) {
				DutyContent p = (DutyContent)object;
				if (offduty_time.equals(p.getOffduty_time()) && onduty_time.equals(p.getOnduty_time())) {
					return true;
				}
			}
			return false;
		}
	}
	
	public static final Parcelable.Creator<CheckinSettingContent> CREATOR = new Parcelable.Creator<CheckinSettingContent>()
	{

		@Override
		public CheckinSettingContent createFromParcel(Parcel source) {
			return readContent(source);
		}

		@Override
		public CheckinSettingContent[] newArray(int size) {
			return createContentArray(size);
		}

		public CheckinSettingContent readContent(Parcel source) {
			CheckinSettingContent content = new CheckinSettingContent();
			// Reads values in the order writeToParcel wrote them. The list reads fill the empty
			// lists created by the field initialisers, reached through the getters.
			content.setSwitch_value(source.readString());
			content.setOnduty_time(source.readString());
			content.setOffduty_time(source.readString());
			content.setAtd_name(source.readString());
			content.setLocation_distance(source.readString());

			source.readStringList(content.getWorkdays());
			source.readTypedList(content.getCompany_address_list(), AddressContent.CREATOR);
			source.readTypedList(content.getDuty_list(), DutyContent.CREATOR);
			source.readTypedList(content.getWifi_list(), WifiContent.CREATOR);
			source.readStringList(content.getAtd_admin_uids());
			source.readStringList(content.getAtd_gids());
			source.readStringList(content.getAtd_uids());
			source.readStringList(content.getNo_atd_uids());
			return content;
		}

		public CheckinSettingContent[] createContentArray(int size){
			return new CheckinSettingContent[size];
		}
	};
}
