/*
 * Models one chat message: top-level fields hold sender, target, message id, text and display
 * state, while the nested Params carries the payload that varies by message kind, and BotAction
 * with BotActionUrlItem describe action items listed inside Params. Some getters turn null into an
 * empty string and others return the field as stored, so null handling differs per accessor.
 * Messages sort by the numeric value of mid, and a mid that does not parse to a positive number
 * marks a message as fake. Chat ids are derived against the signed-in user from UserSession. clone
 * copies references only, while deepClone copies the whole graph through serialization.
 */
package com.smart.content;

import com.smart.base.CommonUtils;
import com.smart.base.FeedManager;
import com.smart.base.UserSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Natural ordering comes from compareTo on mid parsed as a long, so Collections.sort places
 * messages in ascending numeric id order.
 */
public class GroupChatContent implements Serializable,Cloneable,Comparable<GroupChatContent>
{
	/**
	 * Keeps the serialized form's version fixed, so adding compatible fields does not by itself
	 * break reading previously written messages.
	 */
	private static final long serialVersionUID = 2444408525052980764L;
	private String rid				="";
	private String content		="";
	private String from 			="";
	private String origin         ="";
	private String target       ="";
	private String route          ="";
	/**
	 * Server message id as a decimal string; compareTo and isFake parse it as a long, and getMid
	 * returns an empty string in place of null.
	 */
	private String mid             ="";
	private String isSendByP2P  ="";
	private String checktoken="";
	private String time      ="";
	/**
	 * Holds the kind-specific payload; it starts null and getParams returns it unchanged, so
	 * callers must check before reading from it. clone shares this same object between the copy
	 * and the source.
	 */
	private Params params = null;
	private int sendPercent = 0;
	private String type   ="";
	private boolean isPlaying = false;
	private boolean isReaded = false;//是否已读
	private String avatar = "";
	private String nickname = "";
	//for P2P msg
	private String p2p_another_uid = "";
	/**
	 * Vote tallies are kept as strings, not numbers; their getters return an empty string for
	 * null, so an unset count reads as "" rather than "0".
	 */
	private String vote_count = "";
	private String vote_down_count = "";
	private String vote_middle_count = "";

	private String forHelp = "";

	/**
	 * Separate from Params.user_id and Params.task_id; nothing in this class copies values between
	 * the two levels.
	 */
	private String user_id = "";
	private String task_id = "";
	/**
	 * created is also the fallback that getModified returns whenever modified is null or empty.
	 */
	private String created = "";
	private String modified = "";

	//这两个字段都是本地使用的数据
	private long checkTime = 0;
	private long removeTime = 0;

	//ssl
	private String ssl = "";
	/**
	 * Tracks read state for ssl conversations separately from isReaded; no method here sets one
	 * from the other.
	 */
	private boolean sslRead = false;

	private boolean feedback_helpful = false;
	private boolean feedback_unhelpful = false;
	private boolean ai_customer_online = false;



	// 浅层克隆
	@Override
	public Object clone()
	{
		// Shallow copy: strings and primitives are copied, but params and any other object field
		// stay shared, so editing the copy's params also edits the source message. The catch path
		// returns null, yet since the class implements Cloneable, Object.clone does not throw
		// here.
		GroupChatContent ret = null;
		try
		{
			ret = (GroupChatContent)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			System.out.println(e.toString());
		}
		return ret;
	}

	// 深层克隆
	public Object deepClone()
	{
		try
		{
			// 序列化
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			// Throws NotSerializableException if any reachable object does not implement
			// Serializable; the catch below then turns that into a null result.
			oos.writeObject(this);
			// 反序列化
			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bis);
			return  ois.readObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Callers get null on any failure and must cast the Object result to GroupChatContent
			// themselves.
			return null;
		}
	}

	public boolean isFeedback_helpful()
	{
		return feedback_helpful;
	}

	public void setFeedback_helpful(boolean feedback_helpful)
	{
		this.feedback_helpful = feedback_helpful;
	}

	public boolean isFeedback_unhelpful()
	{
		return feedback_unhelpful;
	}

	public void setFeedback_unhelpful(boolean feedback_unhelpful)
	{
		this.feedback_unhelpful = feedback_unhelpful;
	}

	public boolean isAi_customer_online() {
		return ai_customer_online;
	}

	public void setAi_customer_online(boolean ai_customer_online) {
		this.ai_customer_online = ai_customer_online;
	}

	public String getForHelp() {
		return forHelp;
	}

	public void setForHelp(String forHelp) {
		this.forHelp = forHelp;
	}

	public String getVote_down_count()
	{
		return vote_down_count==null ? "":vote_down_count;
	}


	public void setVote_down_count(String vote_down_count)
	{
		this.vote_down_count = vote_down_count;
	}

	public String getVote_middle_count()
	{
		return vote_middle_count==null ? "":vote_middle_count;
	}

	public void setVote_middle_count(String vote_middle_count)
	{
		this.vote_middle_count = vote_middle_count;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}


	/**
	 * Holds one link per client platform for a bot action; each field defaults to an empty string
	 * and the setters store whatever is passed, null included.
	 */
	public static class BotActionUrlItem implements Serializable
	{
		private String android = "";
		private String ios = "";
		private String web = "";

		public String getWeb()
		{
			return web;
		}

		public void setWeb(String web)
		{
			this.web = web;
		}

		public String getAndroid()
		{
			return android;
		}

		public void setAndroid(String android)
		{
			this.android = android;
		}

		public String getIos()
		{
			return ios;
		}

		public void setIos(String ios)
		{
			this.ios = ios;
		}
	}

	/**
	 * Describes one action item listed in Params.items, carrying display text, a per-platform url
	 * and optional linked feed or task data; feed and task start null and their getters return
	 * them as stored.
	 */
	public static class BotAction implements Serializable
	{
		private String layout = "";
		private String title = "";
		private BotActionUrlItem url = null;
		private String time = "";
		private String count = "";
		private FeedManager.FeedItem feed;
		private JobListContent.JobItemContent task;
		private String type = "app";//app or web
		private boolean bFirst = false;
		private String query = "";
		private String mid ="";
		private ArrayList<FeedManager.FeedItem> handle;
		private boolean bRemove = false;


		public String getMid() {
			return mid;
		}

		public void setMid(String mid) {
			this.mid = mid;
		}

		public String getQuery() {
			return query;
		}

		public void setQuery(String query) {
			this.query = query;
		}

		/**
		 * Creates and stores an empty list on first access, so items added to the returned list
		 * stay attached to this action and later calls return that same list; setHandle can still
		 * put null back.
		 */
		public ArrayList<FeedManager.FeedItem> getHandle() {
			if (handle == null) {
				handle = new ArrayList<>();
			}
			return handle;
		}

		public void setHandle(ArrayList<FeedManager.FeedItem> handle) {
			this.handle = handle;
		}

		public FeedManager.FeedItem getFeed() {
			return feed;
		}

		public void setFeed(FeedManager.FeedItem feed) {
			this.feed = feed;
		}

		public JobListContent.JobItemContent getTask() {
			return task;
		}

		public void setTask(JobListContent.JobItemContent task) {
			this.task = task;
		}

		public String getType()
		{
			// Treats null and an empty string alike and falls back to "app", matching the field's
			// default; any other value, such as "web", is returned unchanged.
			return type==null || type.equals("") ? "app":type;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public boolean isbFirst() {
			return bFirst;
		}

		public void setbFirst(boolean bFirst) {
			this.bFirst = bFirst;
		}

		public String getTime()
		{
			return time==null ? "":time;
		}

		public void setTime(String time)
		{
			this.time = time;
		}

		public String getCount()
		{
			return count==null ? "":count;
		}

		public void setCount(String count)
		{
			this.count = count;
		}

		public boolean isRemove() {
			return bRemove;
		}

		public void setbRemove(boolean bRemove) {
			this.bRemove = bRemove;
		}

		public String getLayout()
		{
			return layout;
		}

		public void setLayout(String layout)
		{
			this.layout = layout;
		}

		public String getTitle()
		{
			return title;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		public BotActionUrlItem getUrl()
		{
			// A missing url yields a new empty item that is not stored, so setting fields on the
			// returned object does not change this action; setUrl must be called to attach one.
			return url==null ? new BotActionUrlItem():url;
		}

		public void setUrl(BotActionUrlItem url)
		{
			this.url = url;
		}
	}


	/**
	 * Payload that varies with the message kind; most fields apply only to some kinds, and the
	 * rest keep their defaults of an empty string or null.
	 */
	public static class Params implements Serializable
	{
		private static final long serialVersionUID = -326400524255947279L;
		private String msg_type	= "";
		private String file_url	= "";
		private ProjectListContent.ProjectItemContent project_data;

		//用于显示发送的文件,传输过程中的loading状态那个缩略图
		private String fake_file_path = "";
		private String width = "";
		private String height = "";
		private GroupInfoContent.GroupInfo msg_group_data;
		private String msg_from_user = "";
		private String msg_data = "";
		private String title = "";
		private String file_id = "";
		/**
		 * Unlike most string fields this defaults to "0", and getLength returns it as stored.
		 */
		private String length = "0";
		private String size = "";
		/**
		 * List fields in Params start null and their getters return them as stored, so a message
		 * without recipients or ids yields null rather than an empty list.
		 */
		private ArrayList<String> show_notice_uids = null;
		private String task_content = "";
		private String group_id = "";
		private ArrayList<GroupInfoContent.GroupUser> group_users = null;
		private GroupInfoContent.GroupInfo group_info = null;
		private ArrayList<String> to_group_ids = null;
		private ArrayList<String> user_ids = null;
		private AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent ad_info = null;
		private String company_id = "";

		private ArrayList<BotAction> items = null;
		private String user_id = "";
		private String start_time = "";
		private String content = "";
		private String timer = "";
		private String task_id = "";
		private String id = "";
		private String server_time = "";
		private ApplicationConfigContent.InitConfigContent company_config_init = null;

		private String from = "";
		private String task_title = "";
		private String location = "";
		private String lat = "";
		private String lng = "";

		private VisitFileGroupListContent.VisitFileGroupContent folder_info = null;
		private VisitFileGroupListContent.FileTypeContent file_info = null;
		/**
		 * app_id and smartapp_id start null rather than empty, but their getters return an empty
		 * string in that case.
		 */
		private String app_id = null;
		private String smartapp_id = null;
		private String item_id = "";

		private String face_type = "";
		//task status
		private String statu = "";
		private String another_user_id = "";
		private String another_user_nickname = "";
		private String another_user_avatar = "";
		private String descr = "";
		private String end_date = "";
		private String value = "";
		private String project_id = "";
		private String field = "";
		private String sub_type = "";
		private String source_mid = "";
		/**
		 * A nested message, so a Params can hold a whole GroupChatContent that itself has Params;
		 * deepClone copies this chain recursively, while clone shares it.
		 */
		private GroupChatContent source_msg = null;
		private String payed_level = "";
		private String payed_time = "";
		private String dayis = "";
		private String custom_device_id = "";

		private ArrayList<String> notread_feeds = null;

		private String from_company_id = "";
		private String from_company_name = "";


		private CheckinSettingContent atd_conf = null;
		private String is_urgent = "";
		private CustomerListContent.CustomerItemContent customer = null;
		private String module = "";
		private String identify_id = "";
		private CrmModuleContent module_crm = null;

		private ArrayList<String> msg_ids = null;

		public String getTask_title() {
			return task_title;
		}

		public void setTask_title(String task_title) {
			this.task_title = task_title;
		}

		public String getFrom() {
			return from;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public String getLocation() {
			return location;
		}

		public void setLocation(String location) {
			this.location = location;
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

		public ApplicationConfigContent.InitConfigContent getCompany_config_init()
		{
			return company_config_init;
		}

		public void setCompany_config_init(ApplicationConfigContent.InitConfigContent company_config_init)
		{
			this.company_config_init = company_config_init;
		}

		public String getServer_time() {
			return server_time;
		}

		public void setServer_time(String server_time) {
			this.server_time = server_time;
		}

		public String getId()
		{
			return id;
		}

		public void setId(String id)
		{
			this.id = id;
		}

		public String getTask_id()
		{
			return task_id;
		}

		public void setTask_id(String task_id)
		{
			this.task_id = task_id;
		}

		public String getUser_id()
		{
			return user_id;
		}

		public void setUser_id(String user_id)
		{
			this.user_id = user_id;
		}

		public String getContent()
		{
			return content;
		}

		public void setContent(String content)
		{
			this.content = content;
		}

		public String getStart_time()
		{
			return start_time;
		}

		public void setStart_time(String start_time)
		{
			this.start_time = start_time;
		}

		public String getTimer()
		{
			return timer;
		}

		public void setTimer(String timer)
		{
			this.timer = timer;
		}

		public ArrayList<BotAction> getItems()
		{
			return items;
		}

		public void setItems(ArrayList<BotAction> items)
		{
			this.items = items;
		}

		public VisitFileGroupListContent.VisitFileGroupContent getFolder_info() {
			// Returns a fresh empty folder object when the field is null without storing it, so
			// changes made to the result are lost unless passed to setFolder_info; getFile_info
			// behaves the same way.
			return folder_info==null ? new VisitFileGroupListContent.VisitFileGroupContent():folder_info;
		}

		public void setFolder_info(VisitFileGroupListContent.VisitFileGroupContent folder_info) {
			this.folder_info = folder_info;
		}

		public VisitFileGroupListContent.FileTypeContent getFile_info() {
			return file_info==null ? new VisitFileGroupListContent.FileTypeContent():file_info;
		}

		public void setFile_info(VisitFileGroupListContent.FileTypeContent file_info) {
			this.file_info = file_info;
		}

		public String getApp_id() {
			return app_id == null ? "" : app_id;
		}

		public void setApp_id(String app_id) {
			this.app_id = app_id;
		}

		public String getItem_id() {
			return item_id == null ? "" : item_id;
		}

		public String getSmartapp_id() {
			return smartapp_id == null ? "" : smartapp_id;
		}

		public void setSmartapp_id(String smartapp_id) {
			this.smartapp_id = smartapp_id;
		}

		public void setItem_id(String item_id) {
			this.item_id = item_id;
		}

		public String getFace_type()
		{
			return face_type==null ? "":face_type;
		}

		public String getSize() {
			return size;
		}

		public void setSize(String size) {
			this.size = size;
		}

		public void setFace_type(String face_type)
		{
			this.face_type = face_type;
		}

		public String getSub_type()
		{
			return sub_type==null ? "" : sub_type;
		}

		public void setSub_type(String sub_type)
		{
			this.sub_type = sub_type;
		}

		public String getStatu()
		{
			return statu;
		}

		public void setStatu(String statu)
		{
			this.statu = statu;
		}

		public String getAnother_user_id()
		{
			return another_user_id;
		}

		public void setAnother_user_id(String another_user_id)
		{
			this.another_user_id = another_user_id;
		}

		public String getAnother_user_nickname()
		{
			return another_user_nickname;
		}

		public void setAnother_user_nickname(String another_user_nickname)
		{
			this.another_user_nickname = another_user_nickname;
		}

		public String getAnother_user_avatar()
		{
			return another_user_avatar;
		}

		public void setAnother_user_avatar(String another_user_avatar)
		{
			this.another_user_avatar = another_user_avatar;
		}

		public String getDescr()
		{
			return descr==null ? "" : descr;
		}

		public void setDescr(String descr)
		{
			this.descr = descr;
		}

		public String getEnd_date()
		{
			return end_date;
		}

		public void setEnd_date(String end_date)
		{
			this.end_date = end_date;
		}

		// 数字类型码映射为名称: 1->pic, 2->voice, 3->files
		public String getMsg_type()
		{
			// Unmapped values pass through, so "4" or "pic" comes back unchanged and null becomes
			// "". The setter stores the raw value, so after setMsg_type("2") the field still holds
			// "2" and only this getter shows "voice"; callers should compare against the names,
			// not the codes.
			return msg_type==null ? "":(msg_type.equals("1") ? "pic":(msg_type.equals("2") ? "voice":(msg_type.equals("3") ? "files":msg_type)));
		}

		public void setMsg_type(String msg_type)
		{
			this.msg_type = msg_type;
		}

		public String getFile_url()
		{
			return file_url;
		}

		public void setFile_url(String file_url)
		{
			this.file_url = file_url;
		}

		public void setFake_file_path(String fake_file_path)
		{
			this.fake_file_path = fake_file_path;
		}

		public String getFake_file_path()
		{
			return fake_file_path;
		}

		public String getMsg_from_user() {
			return msg_from_user;
		}

		public void setMsg_from_user(String msg_from_user) {
			this.msg_from_user = msg_from_user;
		}

		public String getMsg_data() {
			return msg_data;
		}

		public void setMsg_data(String msg_data) {
			this.msg_data = msg_data;
		}

		public GroupInfoContent.GroupInfo getMsg_group_data() {
			return msg_group_data;
		}

		public void setMsg_group_data(GroupInfoContent.GroupInfo msg_group_data) {
			this.msg_group_data = msg_group_data;
		}

		public void setWidth(String width)
		{
			this.width = width;
		}

		public String getWidth()
		{
			return width;
		}

		public void setHeight(String height)
		{
			this.height = height;
		}

		public String getHeight()
		{
			return height;
		}

		public void setValue(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}

		public GroupChatContent getSource_msg()
		{
			return source_msg;
		}

		public void setSource_msg(GroupChatContent source_msg)
		{
			this.source_msg = source_msg;
		}

		public String getSource_mid()
		{
			return source_mid;
		}

		public void setSource_mid(String source_mid)
		{
			this.source_mid = source_mid;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		public String getTitle()
		{
			return title;
		}

		public void setFile_id(String file_id)
		{
			this.file_id = file_id;
		}

		public String getFile_id()
		{
			return file_id==null ? "" : file_id;
		}

		public void setLength(String length)
		{
			this.length = length;
		}

		public String getLength()
		{
			return length;
		}

		public void setShow_notice_uids(ArrayList<String> show_notice_uids)
		{
			this.show_notice_uids = show_notice_uids;
		}

		public ArrayList<String> getShow_notice_uids()
		{
			return show_notice_uids;
		}

		public void setTask_content(String task_content)
		{
			this.task_content = task_content;
		}

		public String getTask_content()
		{
			return task_content;
		}

		public ProjectListContent.ProjectItemContent getProject_data()
		{
			return project_data;
		}

		public void setProject_data(ProjectListContent.ProjectItemContent project_data)
		{
			this.project_data = project_data;
		}

		public String getProject_id()
		{
			return project_id;
		}

		public void setProject_id(String project_id)
		{
			this.project_id = project_id;
		}

		public String getField()
		{
			return field;
		}

		public void setField(String field)
		{
			this.field = field;
		}

		public void setGroup_id(String group_id)
		{
			this.group_id = group_id;
		}

		public String getGroup_id()
		{
			return group_id;
		}

		public void setGroup_users(ArrayList<GroupInfoContent.GroupUser> group_users)
		{
			this.group_users = group_users;
		}

		public ArrayList<GroupInfoContent.GroupUser> getGroup_users()
		{
			return group_users;
		}

		public void setTo_group_ids(ArrayList<String> to_group_ids)
		{
			this.to_group_ids = to_group_ids;
		}

		public ArrayList<String> getTo_group_ids()
		{
			return to_group_ids;
		}

		public void setGroup_info(GroupInfoContent.GroupInfo group_info)
		{
			this.group_info = group_info;
		}

		public GroupInfoContent.GroupInfo getGroup_info()
		{
			return group_info;
		}

		public void setUser_ids(ArrayList<String> user_ids)
		{
			this.user_ids = user_ids;
		}

		public ArrayList<String> getUser_ids()
		{
			return user_ids;
		}

		public AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent getAd_info()
		{
			return ad_info;
		}

		public void setAd_info(AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent ad_info)
		{
			this.ad_info = ad_info;
		}

		public void setCompany_id(String company_id)
		{
			this.company_id = company_id;
		}

		public String getCompany_id()
		{
			return company_id==null ? "": company_id;
		}

		public void setPayed_level(String payed_level)
		{
			this.payed_level = payed_level;
		}

		public String getPayed_level()
		{
			return payed_level;
		}

		public void setPayed_time(String payed_time)
		{
			this.payed_time = payed_time;
		}

		public String getPayed_time()
		{
			return payed_time;
		}

		public void setDayis(String dayis)
		{
			this.dayis = dayis;
		}

		public String getDayis()
		{
			return dayis;
		}

		public String getCustom_device_id()
		{
			return custom_device_id==null ? "" : custom_device_id;
		}

		public void setCustom_device_id(String custom_device_id)
		{
			this.custom_device_id = custom_device_id;
		}

		public ArrayList<String> getNotread_feeds()
		{
			return notread_feeds;
		}

		public void setNotread_feeds(ArrayList<String> notread_feeds)
		{
			this.notread_feeds = notread_feeds;
		}

		public String getFrom_company_id()
		{
			return from_company_id;
		}

		public void setFrom_company_id(String from_company_id)
		{
			this.from_company_id = from_company_id;
		}

		public String getFrom_company_name()
		{
			return from_company_name;
		}

		public void setFrom_company_name(String from_company_name)
		{
			this.from_company_name = from_company_name;
		}

		public CheckinSettingContent getAtd_conf()
		{
			return atd_conf;
		}

		public void setAtd_conf(CheckinSettingContent atd_conf)
		{
			this.atd_conf = atd_conf;
		}

		public String getIs_urgent()
		{
			return is_urgent;
		}

		public void setIs_urgent(String is_urgent)
		{
			this.is_urgent = is_urgent;
		}

		public CustomerListContent.CustomerItemContent getCustomer()
		{
			return customer;
		}

		public void setCustomer(CustomerListContent.CustomerItemContent customer)
		{
			this.customer = customer;
		}

		public String getModule()
		{
			return module;
		}

		public void setModule(String module)
		{
			this.module = module;
		}

		public String getIdentify_id()
		{
			return identify_id==null ? "":identify_id;
		}

		public void setIdentify_id(String identify_id)
		{
			this.identify_id = identify_id;
		}

		public CrmModuleContent getModule_crm()
		{
			return module_crm;
		}

		public void setModule_crm(CrmModuleContent module_crm)
		{
			this.module_crm = module_crm;
		}

		public ArrayList<String> getMsg_ids() {
			return msg_ids;
		}

		public void setMsg_ids(ArrayList<String> msg_ids) {
			this.msg_ids = msg_ids;
		}
	}

	public String getRid()
	{
		return rid;
	}

	public void setRid(String rid)
	{
		this.rid = rid;
	}

	public String getContent()
	{
		// content and from map null to "" here, but getP2pChatID and getSSLChatID read the from
		// field directly rather than through this getter.
		return content==null?"":content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getFrom()
	{
		return from==null?"":from;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getRoute()
	{
		return route;
	}

	public void setRoute(String route)
	{
		this.route = route;
	}

	public void setParams(Params params)
	{
		this.params = params;
	}

	public Params getParams()
	{
		return params;
	}

	public String getP2pChatID(){
		// Gives both participants the same conversation key: when the current user sent the
		// message the other side is target, otherwise it is from. With current user id "7", a
		// message from "7" to "9" and one from "9" to "7" both give "p2p_9". Requires
		// UserSession.getCurrentUser() to return a user.
		return from.equals(UserSession.getCurrentUser().getId()) ? "p2p_" + target : "p2p_" + from;
	}

	public String getSSLChatID(){
		// Same choice of the other participant as getP2pChatID with the "ssl_" prefix, so the two
		// key spaces stay apart for one peer.
		return from.equals(UserSession.getCurrentUser().getId()) ? "ssl_" + target : "ssl_" + from;
	}

	public boolean isFake()
	{
		// A mid of "0" or any negative number counts as fake, as does any string for which the
		// parser returns its default of 0; "1024" does not.
		return CommonUtils.parseLongOrDefault(mid, 0L)<=0;
	}

	public void setSendPercent(int sendPercent)
	{
		this.sendPercent = sendPercent;
	}

	public int getSendPercent()
	{
		return sendPercent;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type==null ? "":type;
	}

	public void setMid(String mid)
	{
		this.mid = mid;
	}

	public String getMid()
	{
		return mid==null ? "":mid;
	}

	public void setPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsSendByP2P(String isSendByP2P)
	{
		this.isSendByP2P = isSendByP2P;
	}

	public String getIsSendByP2P()
	{
		return isSendByP2P==null ? "":isSendByP2P;
	}

	public void setAvatar(String avatar)
	{
		this.avatar = avatar;
	}

	public String getAvatar()
	{
		return avatar;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public String getNickname()
	{
		return nickname;
	}

	public boolean isReaded()
	{
		return isReaded;
	}

	public void setReaded(boolean isReaded)
	{
		this.isReaded = isReaded;
	}

	public String getUser_id()
	{
		return user_id;
	}

	public void setUser_id(String user_id)
	{
		this.user_id = user_id;
	}

	public String getTask_id()
	{
		return task_id;
	}

	public void setTask_id(String task_id)
	{
		this.task_id = task_id;
	}

	public String getCreated()
	{
		return created;
	}

	public void setCreated(String created)
	{
		this.created = created;
	}

	public void setP2p_another_uid(String p2p_another_uid)
	{
		this.p2p_another_uid = p2p_another_uid;
	}

	public String getP2p_another_uid()
	{
		return p2p_another_uid;
	}

	public void setVote_count(String vote_count)
	{
		this.vote_count = vote_count;
	}

	public String getVote_count()
	{
		return vote_count==null ? "":vote_count;
	}

	public void setChecktoken(String checktoken)
	{
		this.checktoken = checktoken;
	}

	public String getChecktoken()
	{
		return checktoken;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public String getTime()
	{
		return time;
	}

	public String getModified() {
		// An unset modified reads as created: with modified "" and created "c1" the result is
		// "c1"; if both are unset it returns created as stored, possibly null.
		if(!(modified==null || modified.equals(""))){
			return modified;
		}
		return created;
	}

	public void setModified(String modified)
	{
		this.modified = modified;
	}

	public long getCheckTime()
	{
		return checkTime;
	}

	public void setCheckTime(long checkTime)
	{
		this.checkTime = checkTime;
	}

	public long getRemoveTime()
	{
		return removeTime;
	}

	public void setRemoveTime(long removeTime)
	{
		this.removeTime = removeTime;
	}

	public String getSsl()
	{
		return ssl==null ? "":ssl;
	}

	public void setSsl(String ssl)
	{
		this.ssl = ssl;
	}

	@Override
	public int compareTo(GroupChatContent another)
	{
		// Both ids pass through getMid, so null is seen as "" before parsing, and an id the parser
		// cannot read compares as its default of 0.
		Long mid1 = CommonUtils.parseLongOrDefault(getMid(), 0L);
		Long mid2 = CommonUtils.parseLongOrDefault(another.getMid(), 0L);
		// Compares numerically rather than as text, so "9" sorts before "10"; the boxed Long
		// values unbox for the comparisons, and equal ids return 0.
		if(mid1 > mid2){
			return 1;
		}else if(mid1 < mid2){
			return -1;
		}else{
			return 0;
		}
	}
	public boolean isSslRead() {
		return sslRead;
	}

	public void setSslRead(boolean sslRead) {
		this.sslRead = sslRead;
	}
}
