package com.smart.content;

import com.alibaba.fastjson.annotation.JSONField;
import com.smart.base.CommonUtils;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WorksInOneDayContent implements Serializable {
	private String user_id = "";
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
	private String start_time = "";
	private String is_sync = "";
	private String timer = "";
	private boolean ignore = false;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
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

	public boolean isIgnore() {
		return ignore;
	}

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}

	// start_time is in seconds on the device's clock once refreshStartTime has run; timer is the
	// planned length in minutes.
	/** Moves start_time onto the device's clock, given the server's time (seconds) of the answer. */
	public void refreshStartTime(String serverTime) {
		long server = CommonUtils.parseLongOrDefault(serverTime, 0L);
		long start = CommonUtils.parseLongOrDefault(start_time, 0L);
		if (server > 0 && start > 0)
			start_time = String.valueOf(start + System.currentTimeMillis() / 1000L - server);
	}

	private long elapsedMinutes() {
		long start = CommonUtils.parseLongOrDefault(start_time, 0L);
		return start <= 0 ? 0 : Math.max(0L, (System.currentTimeMillis() / 1000L - start) / 60L);
	}

	private long timerMinutes() {
		return CommonUtils.parseLongOrDefault(timer, 0L);
	}

	/** Minutes left of the timer. */
	@JSONField(serialize=false)
	public long getLastMinute() {
		return Math.max(0L, timerMinutes() - elapsedMinutes());
	}

	/** How much of the timer has passed, 0 to 100. */
	@JSONField(serialize=false)
	public int getPercent() {
		long timer = timerMinutes();
		return timer <= 0 ? 0 : (int) Math.min(100L, elapsedMinutes() * 100L / timer);
	}

	/** Start time as HH:mm. */
	@JSONField(serialize=false)
	public String getStart() {
		long start = CommonUtils.parseLongOrDefault(start_time, 0L);
		return start <= 0 ? "" : new SimpleDateFormat("HH:mm").format(new Date(start * 1000L));
	}

	@JSONField(serialize=false)
	public boolean isExpire() {
		return timerMinutes() > 0 && elapsedMinutes() >= timerMinutes();
	}

	/** A running work whose timer has run out, not yet reported. */
	@JSONField(serialize=false)
	public boolean isJustFinish() {
		return !id.equals("") && isExpire();
	}

	public void setIsIgnore(boolean ignore) {
		this.ignore = ignore;
	}
}
