/*
 * Mirrors the app's open and done jobs, plus completed jobs when the company id is empty, into a
 * device calendar as events. It keeps an in-memory map from job id to calendar event id. The
 * singleton fills that map once, at construction, by scanning the first calendar's events and
 * recovering each job id from the event description. addEvent and the remove methods keep the map
 * in step with the inserts and deletes they make, and syncEvents drives a full pass over the job
 * lists. setSyncEnabled and isSyncEnabled store and read a per-user on/off flag in AppSettings,
 * and every public method except getInstance catches and prints its own exceptions.
 */
package com.smart.base;

import android.content.Context;

import com.tornero.ai.IKanApplication;
import com.solmevia.utility.CryptoUtils;
import com.smart.base.calendarDatabase.Calendar;
import com.smart.base.calendarDatabase.CalendarAccounts;
import com.smart.base.calendarDatabase.Event;
import com.smart.base.calendarDatabase.EventHelper;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.UserProfile;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class CalendarSync {
	private static CalendarSync instance = null;
	/**
	 * Key is the job id, or the whole description for events that don't start with the task
	 * prefix; the value is the event id as a decimal string.
	 */
	private HashMap<String, String> eventIds = new HashMap<String, String>();
	/**
	 * Each description that fillEvent builds starts with this prefix, and loadEventIds strips it
	 * to recover the job id.
	 */
	private final static String TASK_URL_PREFIX = "http://web.taskapp.example/mobile/wx_task_detail/";
	
	private CalendarSync() {
		// loadEventIds runs only here, so the map reflects the calendar as it was when the
		// singleton was first requested, plus the changes made through this class.
		loadEventIds(IKanApplication.appContext);
	}
	
	private void loadEventIds(Context context) {
		// Passing false avoids creating a calendar just to read it; with no calendar (id 0) the
		// map is left as it is.
		long calendar_id = getCalendarId(context,false);
		if(calendar_id != 0) {
			eventIds.clear();
			for(Event event : EventHelper.queryEventsForCalendar(context, calendar_id)) {
				if(event != null && event.description != null) {
					String desc = event.description;
					// Example: a description of the prefix followed by "42?company_id=7&..."
					// yields the key "42".
					if(event.description.startsWith(TASK_URL_PREFIX)) {
						//任务链接 -> 任务id
						desc = event.description.replace(TASK_URL_PREFIX, "").split("[?]")[0];
					}
					// When two events recover the same key, the one scanned last wins.
					eventIds.put(desc, ""+event.eventId);
				}
			}
		}
	}
	
	/**
	 * Uses the first calendar that CalendarAccounts.queryCalendars returns for an empty filter, or
	 * creates a local calendar when none exist and creation is allowed; 0 means no calendar.
	 */
	private long getCalendarId(Context context,boolean create_if_not_exist) {
		long calendar_id = 0;
		Calendar[] calendars = CalendarAccounts.queryCalendars(context,"");
		if(calendars.length == 0) {
			if(create_if_not_exist)
				calendar_id = CalendarAccounts.createLocalCalendar(context);
		}
		else {
			calendar_id = calendars[0].calendarId;
		}
		return calendar_id;
	}
	
	public static CalendarSync getInstance() {
		if(instance == null)
			instance = new CalendarSync();
		return instance;
	}
	
	private String getEventIdByContent(JobItemContent job) {
		return eventIds.get(job.getId());
	}
	
	private String getEventIdByKey(String event_key) {
		return eventIds.get(event_key);
	}
	
	private Event buildEvent(JobItemContent job) {
		Event event = new Event();
		fillEvent(event, job);
		return event;
	}
	
	/**
	 * Used both for new events and for updating existing ones, so each field set here is
	 * overwritten on update, while an empty job date leaves the event's existing time untouched.
	 */
	private void fillEvent(Event event, JobItemContent job) {
		event.title = CommonUtils.getJobDisplayText(job);
		if(!job.getStart_date().equals(""))
			event.dtStart = new DateTime(job.getStart_date()).getMilliseconds(TimeZone.getDefault());
		if(!job.getEnd_date_normal().equals(""))
			event.dtEnd = new DateTime(job.getEnd_date_normal()).getMilliseconds(TimeZone.getDefault());
		long timestamp = System.currentTimeMillis();
		// The check token is the first seven characters of the hash of the current millis, the
		// user id and a fixed suffix; the same millis value is sent as the time parameter.
		String checkToken = CryptoUtils.hash(timestamp + UserSession.getCurrentUser().getId() + "#gen_check_token").substring(0, 7);
		// The job id sits directly after the prefix so loadEventIds can cut it out at the first
		// '?'.
		event.description = TASK_URL_PREFIX + job.getId() +
				"?company_id=" + UserSession.getCompanyId() +
				"&user_id=" + UserSession.getCurrentUser().getId() +
				"&check_token=" + checkToken +
				"&time=" + timestamp +
				"&state=_&task_id=" + job.getId();
		// Only the first notice entry is used, e.g. "15" gives a 15-minute reminder; an entry that
		// parses to 0 or fails to parse leaves the reminder unset.
		if(job.getNotice_set() != null && job.getNotice_set().size() > 0) {
			String strMinutes = job.getNotice_set().get(0);
			int minutes = CommonUtils.parseIntOrDefault(strMinutes, 0);
			if(minutes != 0) {
				event.reminder = ""+minutes;
			}
		}
	}
	
	public void addEvent(Context context,JobItemContent job) {
		try {
			Event event = buildEvent(job);
			// Creates a local calendar here if none exists yet.
			long calendar_id = getCalendarId(context,true);
			long event_id = EventHelper.insertEvent(context, event, calendar_id);
			// Recording the id makes the next syncEvents update this event instead of inserting a
			// second one.
			eventIds.put(job.getId(), ""+event_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void removeEvent(Context context,JobItemContent job) {
		try {
			String eventId = getEventIdByContent(job);
			if(eventId != null)
				EventHelper.deleteEvent(context, eventId);
			// The map entry is dropped even when no event id was known.
			eventIds.remove(job.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void removeEventByKey(Context context,String event_key) {
		try {
			String eventId = getEventIdByKey(event_key);
			if(eventId != null)
				EventHelper.deleteEvent(context, eventId);
			eventIds.remove(event_key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An unparsable event_id becomes 0; when no event is found, the job is inserted as new and its
	 * map entry replaced.
	 */
	public void updateEvent(Context context,JobItemContent job,String event_id) {
		try {
			Event event = EventHelper.getEvent(context, CommonUtils.parseLongOrDefault(event_id, 0L));
			if(event != null) {
				fillEvent(event, job);
				EventHelper.updateEvent(context,event);
			}
			else {
				addEvent(context,job);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the whole calendar rather than its events one by one.
	 */
	public void clearEvents(Context context) {
		try {
			long calendar_id = getCalendarId(context,false);
			if(calendar_id != 0)
				CalendarAccounts.deleteCalendar(context, calendar_id);
			eventIds.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void syncEvents(Context context) {
		try {
			// A job present in more than one list is processed once per appearance.
			ArrayList<JobItemContent> jobs = new ArrayList<JobItemContent>();
			ArrayList<JobItemContent> activeJobs = ChatDataManager.getInstance().getOpenJobs();
			ArrayList<JobItemContent> approvedJobs = ChatDataManager.getInstance().getDoneJobs();
			if(activeJobs != null)
				jobs.addAll(activeJobs);
			if(approvedJobs != null)
				jobs.addAll(approvedJobs);
			
			//个人版额外同步所属任务
			if(UserSession.getCompanyId() != null && UserSession.getCompanyId().equals("")) {
				ArrayList<JobItemContent> all_jobs = ChatDataManager.getInstance().getCompletedJobs();
				if(all_jobs != null)
					jobs.addAll(all_jobs);
			}
			
			for(JobItemContent job : jobs) {
				//没有具体时间的计划不同步
				if(job.getStart_date().equals("") && job.getEnd_date_normal().equals(""))
					removeEvent(context, job);
				else {
					// Jobs already in the map are updated in place; others get a new event.
					String event_id = getEventIdByContent(job);
					if(event_id != null)
						updateEvent(context,job,event_id);
					else
						addEvent(context,job);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The flag is stored under "syncCalendar" plus the user id, as "1" or ""; enabling creates the
	 * calendar at once and disabling deletes it along with the map.
	 */
	public void setSyncEnabled(Context context,boolean sync) {
		try {
			UserProfile user = UserSession.getCurrentUser();
			if(user != null) {
				if(sync) {
					getCalendarId(context,true);
					AppSettings.putConfigString("syncCalendar"+user.getId(), "1");
				}
				else {
					clearEvents(context);
					AppSettings.putConfigString("syncCalendar"+user.getId(), "");
				}
				UserSession.refreshSavedUser(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isSyncEnabled() {
		boolean sync = false;
		try {
			UserProfile user = UserSession.getCurrentUser();
			if(user != null) {
				String config = AppSettings.getConfigString("syncCalendar"+user.getId());
				// Any non-empty stored value counts as enabled; with no current user the result is
				// false.
				sync = !config.equals("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sync;
	}
}
