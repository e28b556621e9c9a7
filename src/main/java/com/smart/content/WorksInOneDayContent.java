package com.smart.content;

public class WorksInOneDayContent {
	private String user_id = "";
	private String percent = "";
	private String lastMinute = "";
	private String content = "";
	private String id = "";
	private String avatar = "";
	private String nickname = "";
	private String can_view = "";
	private String location = "";
	private String from = "";
	private String lat = "";
	private String lng = "";
	private String task_id = "";
	private String vote_click_type = "";
	private String start = "";
	private boolean expire = false;
	private String start_time = "";
	private String is_sync = "";
	private String timer = "";
	private boolean justFinish = false;
	private boolean ignore = false;
	private boolean isIgnore = false;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getPercent() {
		return percent;
	}

	public void setPercent(String percent) {
		this.percent = percent;
	}

	public String getLastMinute() {
		return lastMinute;
	}

	public void setLastMinute(String lastMinute) {
		this.lastMinute = lastMinute;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getCan_view() {
		return can_view;
	}

	public void setCan_view(String can_view) {
		this.can_view = can_view;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getTask_id() {
		return task_id;
	}

	public void setTask_id(String task_id) {
		this.task_id = task_id;
	}

	public String getVote_click_type() {
		return vote_click_type;
	}

	public void setVote_click_type(String vote_click_type) {
		this.vote_click_type = vote_click_type;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public boolean getExpire() {
		return expire;
	}

	public void setExpire(boolean expire) {
		this.expire = expire;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getIs_sync() {
		return is_sync;
	}

	public void setIs_sync(String is_sync) {
		this.is_sync = is_sync;
	}

	public String getTimer() {
		return timer;
	}

	public void setTimer(String timer) {
		this.timer = timer;
	}

	public boolean getJustFinish() {
		return justFinish;
	}

	public void setJustFinish(boolean justFinish) {
		this.justFinish = justFinish;
	}

	public boolean getIgnore() {
		return ignore;
	}

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}

	public boolean getIsIgnore() {
		return isIgnore;
	}

	public void setIsIgnore(boolean isIgnore) {
		this.isIgnore = isIgnore;
	}
}
