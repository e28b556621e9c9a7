/*
 * Holds one application record as a tree of plain data holders: the outer object carries an
 * ApplicationWrapper, which holds flow identifiers and status strings, item lists, approval
 * records, a description with attachments, comments, followers and dynamic approver conditions.
 * Beyond getters and setters, the logic is limited to a few null-to-empty fallbacks, a lazily
 * created condition list, and ApprIsManagerSetting, which combines that list with the
 * is_dyn_approver flag. Every nested type implements Serializable, so the whole tree can go
 * through Java serialization. No method enforces a call order; a field can be read before it is
 * set, and most list and object fields are then null.
 */
package com.smart.content;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Top-level holder; data stays null until setData is called, so callers must check getData for
 * null before reading the wrapper.
 */
public class ApplicationContent extends BaseContent {
    private ApplicationWrapper data = null;
    public ApplicationWrapper getData() {
        return data;
    }
    public void setData(ApplicationWrapper data) {
        this.data = data;
    }


    /**
     * Body of one application. String fields start as "" rather than null, so getters return "" on
     * a fresh instance. Only getFlow_nickname and getFlow_no also turn a later null into ""; the
     * rest hand back whatever was set, null included. List and object fields start null and are
     * returned as the stored reference, so changes made through a getter's result change this
     * instance.
     */
    public static class ApplicationWrapper extends BaseContent implements Serializable{
        /**
         * Fixed stream identifier for Java serialization; changing it makes previously serialized
         * wrappers fail to deserialize with InvalidClassException.
         */
        private static final long serialVersionUID = 5557756350700744104L;
        /**
         * Conditions read by ApprIsManagerSetting; when this is null, only is_dyn_approver decides
         * the result.
         */
        private ConditionContent dyn_shen_pi_ren;
        /**
         * Eleven string fields share one declaration, each starting as ""; amount is held as text,
         * so any arithmetic on it needs parsing by the caller.
         */
        private String  flow_tid="",flow_tname="",flow_id="", flow_uid="",flow_type="",flow_stime="", flow_status="",cur_apr_uid="", amount="",  flow_no="", flow_nickname="";
        /**
         * items holds a list of ItemsData rows while item holds a single ItemData; both start null
         * and nothing here keeps the two consistent with each other.
         */
        private ArrayList<ItemsData> items = null;
        private ItemData item = null;
        private ArrayList<ApproverItem> aprs_info = null;
        /**
         * The element type comes from SettingApplicationListContent, unlike aprs_info, which uses
         * the ApproverItem type declared below.
         */
        private ArrayList<SettingApplicationListContent.ApproverItemContent> custom_shen_pi_ren = null;
        private ArrayList<ShenpiCustomItemContent> custom_items = null;
        private ArrayList<String> follower_uids = null;
        private DescribeContent desc = null;
        private ArrayList<CustomerCommentsItemContent> comments = null;
        /**
         * Flag read by ApprIsManagerSetting, where only the exact string "1" counts as set; the
         * starting value "" counts as not set.
         */
        private String is_dyn_approver = "";

        /**
         * Returns "" instead of null, so callers can concatenate or compare the nickname without a
         * null check even after a null was stored.
         */
        public String getFlow_nickname() {
            return flow_nickname==null ? "": flow_nickname;
        }

        public void setFlow_nickname(String flow_nickname) {
            this.flow_nickname = flow_nickname;
        }

        /**
         * Marked with fastjson's serialize = false so it is excluded from JSON output. Returns
         * true when dyn_shen_pi_ren exists and holds at least one condition, or when
         * is_dyn_approver is exactly "1"; because of the ||, the flag alone is enough. Example:
         * dyn_shen_pi_ren null and is_dyn_approver "1" gives true; dyn_shen_pi_ren with no list
         * set and is_dyn_approver "" gives false. In that case the lazy getter also stores a new
         * empty list inside dyn_shen_pi_ren.
         */
        @JSONField(serialize = false)
        public boolean ApprIsManagerSetting(){
            return
                    ( dyn_shen_pi_ren!=null&& dyn_shen_pi_ren.getCondition_list().size()>0) ||
                    is_dyn_approver.equals("1");
        }

        public String getIs_dyn_approver() {
            return is_dyn_approver;
        }

        public void setIs_dyn_approver(String is_dyn_approver) {
            this.is_dyn_approver = is_dyn_approver;
        }

        public ConditionContent getDyn_shen_pi_ren() {
            return dyn_shen_pi_ren;
        }

        public void setDyn_shen_pi_ren(ConditionContent dyn_shen_pi_ren) {
            this.dyn_shen_pi_ren = dyn_shen_pi_ren;
        }

        public ArrayList<CustomerCommentsItemContent> getComments() {
            return comments;
        }

        public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
            this.comments = comments;
        }

        public ArrayList<String> getFollower_uids() {
            return follower_uids;
        }

        public void setFollower_uids(ArrayList<String> follower_uids) {
            this.follower_uids = follower_uids;
        }


        public String getFlow_id() {
            return flow_id;
        }

        public void setFlow_id(String flow_id) {
            this.flow_id = flow_id;
        }

        public String getFlow_uid() {
            return flow_uid;
        }

        public void setFlow_uid(String flow_uid) {
            this.flow_uid = flow_uid;
        }

        public String getFlow_type() {
            return flow_type;
        }

        public void setFlow_type(String flow_type) {
            this.flow_type = flow_type;
        }

        public String getFlow_stime() {
            return flow_stime;
        }

        public void setFlow_stime(String flow_stime) {
            this.flow_stime = flow_stime;
        }

        public String getCur_apr_uid() {
            return cur_apr_uid;
        }

        public void setCur_apr_uid(String cur_apr_uid) {
            this.cur_apr_uid = cur_apr_uid;
        }

        public ArrayList<ItemsData> getItems() {
            return items;
        }

        public void setItems(ArrayList<ItemsData> items) {
            this.items = items;
        }

        public ItemData getItem() {
            return item;
        }

        public void setItem(ItemData item) {
            this.item = item;
        }

        public ArrayList<ApproverItem> getAprs_info() {
            return aprs_info;
        }

        public void setAprs_info(ArrayList<ApproverItem> aprs_info) {
            this.aprs_info = aprs_info;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public DescribeContent getDesc() {
            return desc;
        }

        public void setDesc(DescribeContent desc) {
            this.desc = desc;
        }

        public String getFlow_status() {
            return flow_status;
        }

        public void setFlow_status(String flow_status) {
            this.flow_status = flow_status;
        }

        public ArrayList<ShenpiCustomItemContent> getCustom_items() {
            return custom_items;
        }

        public void setCustom_items(ArrayList<ShenpiCustomItemContent> custom_items) {
            this.custom_items = custom_items;
        }

        public String getFlow_tid() {
            return flow_tid;
        }

        public void setFlow_tid(String flow_tid) {
            this.flow_tid = flow_tid;
        }

        public String getFlow_tname() {
            return flow_tname;
        }

        public void setFlow_tname(String flow_tname) {
            this.flow_tname = flow_tname;
        }

        /**
         * Same null-to-"" fallback as getFlow_nickname, so a flow number read here is never null.
         */
        public String getFlow_no() {
            return flow_no==null ?"":flow_no;
        }

        public void setFlow_no(String flow_no) {
            this.flow_no = flow_no;
        }

        /**
         * Returns the stored list itself, so a null setting reaches the caller unchanged.
         */
        public ArrayList<SettingApplicationListContent.ApproverItemContent> getCustom_shen_pi_ren() {
            return custom_shen_pi_ren;
        }

        public void setCustom_shen_pi_ren(ArrayList<SettingApplicationListContent.ApproverItemContent> custom_shen_pi_ren) {
            this.custom_shen_pi_ren = custom_shen_pi_ren;
        }
    }

    /**
     * Wraps the dynamic approver condition list. Its getter never returns null, which lets
     * ApprIsManagerSetting call size() directly.
     */
    public static class ConditionContent implements Serializable{

        private ArrayList<DnyAproConditionContent> condition_list;

        public ArrayList<DnyAproConditionContent> getCondition_list() {
            // The new list is stored in the field, so later reads and additions use the same
            // instance; after setCondition_list(null), the next read creates a fresh empty list.
            if(condition_list==null){
                condition_list=new ArrayList<>();
            }
            return condition_list;
        }

        public void setCondition_list(ArrayList<DnyAproConditionContent> condition_list) {
            this.condition_list = condition_list;
        }
    }

    /**
     * One condition entry: a condition string plus two lists of CoditonContent. Both lists stay
     * null until set, because these getters, unlike getCondition_list, create nothing.
     */
    public static class DnyAproConditionContent implements Serializable{

        private String condition="";
        private ArrayList<CoditonContent> shen_pi_ren_list;
        private ArrayList<CoditonContent> shen_pi_follower_list;

        public ArrayList<CoditonContent> getShen_pi_ren_list() {
            return shen_pi_ren_list;
        }

        public void setShen_pi_ren_list(ArrayList<CoditonContent> shen_pi_ren_list) {
            this.shen_pi_ren_list = shen_pi_ren_list;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public ArrayList<CoditonContent> getShen_pi_follower_list() {
            return shen_pi_follower_list;
        }

        public void setShen_pi_follower_list(ArrayList<CoditonContent> shen_pi_follower_list) {
            this.shen_pi_follower_list = shen_pi_follower_list;
        }
    }

    /**
     * Carries a preset role and a user id, both "" by default. Getters and setters are provided.
     */
    public static class   CoditonContent implements Serializable{
        private String preset_role="";
        private String user_id="";

        public String getPreset_role() {
            return preset_role;
        }

        public void setPreset_role(String preset_role) {
            this.preset_role = preset_role;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }
    }

    /**
     * Free text plus an attachment list; content starts as "" while attachments stays null until
     * set.
     */
    public static class DescribeContent implements Serializable{
        /**
         * Pins the serialization identity of DescribeContent, so changing it breaks reading
         * previously serialized descriptions.
         */
        private static final long serialVersionUID = 7409265286849234837L;
        private ArrayList<FileItemContent> attachments;
        private String content = "";
        public String getContent() {
            return content;
        }
        public void setContent(String content) {
            this.content = content;
        }

        public ArrayList<FileItemContent> getAttachments() {
            return attachments;
        }

        public void setAttachments(ArrayList<FileItemContent> attachments) {
            this.attachments = attachments;
        }
    }

    /**
     * One approval record with eight string fields, all "" at first; getDesc is the only getter
     * here that maps a stored null back to "".
     */
    public static class ApproverItem implements Serializable{
        private static final long serialVersionUID = -7266307595270496225L;
        private String user_id="", status="", level="", from_user_id="";
        private String to_user_id="", desc="", dtime="", apr_id="";

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getFrom_user_id() {
            return from_user_id;
        }

        public void setFrom_user_id(String from_user_id) {
            this.from_user_id = from_user_id;
        }

        /**
         * Null falls back to "", so the text can be shown or compared without a null check.
         */
        public String getDesc() {
            return desc==null ? "":desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getDtime() {
            return dtime;
        }

        public void setDtime(String dtime) {
            this.dtime = dtime;
        }

        public String getTo_user_id() {
            return to_user_id;
        }

        public void setTo_user_id(String to_user_id) {
            this.to_user_id = to_user_id;
        }

        public String getApr_id() {
            return apr_id;
        }

        public void setApr_id(String apr_id) {
            this.apr_id = apr_id;
        }
    }

    /**
     * Single item detail. Its nine string fields start as "" and their getters pass back null if
     * null was stored; dsts stays null until set.
     */
    public static class ItemData implements Serializable{
        private static final long serialVersionUID = 2165166863432829259L;
        private String stime="", etime="", duration="", subtype="";
        private String dstloc="", startloc="", backloc="";
        private ArrayList<DestinationItem> dsts = null;
        private String title = "" , content = "";

        public String getStime() {
            return stime;
        }
        public void setStime(String stime) {
            this.stime = stime;
        }

        public String getEtime() {
            return etime;
        }
        public void setEtime(String etime) {
            this.etime = etime;
        }

        public String getDuration() {
            return duration;
        }
        public void setDuration(String duration) {
            this.duration = duration;
        }

        public String getSubtype() {
            return subtype;
        }
        public void setSubtype(String subtype) {
            this.subtype = subtype;
        }

        public String getDstloc() {
            return dstloc;
        }
        public void setDstloc(String dstloc) {
            this.dstloc = dstloc;
        }

        public String getStartloc() {
            return startloc;
        }
        public void setStartloc(String startloc) {
            this.startloc = startloc;
        }

        public String getBackloc() {
            return backloc;
        }
        public void setBackloc(String backloc) {
            this.backloc = backloc;
        }

        public ArrayList<DestinationItem> getDsts() {
            return dsts;
        }
        public void setDsts(ArrayList<DestinationItem> dsts) {
            this.dsts = dsts;
        }

        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }
        public void setContent(String content) {
            this.content = content;
        }
    }

    /**
     * Pairs a name with an arrdate string, both "" by default and returned without a null
     * fallback.
     */
    public static class DestinationItem implements Serializable{
        private static final long serialVersionUID = 4512457552472246581L;
        private String name="", arrdate="";

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getArrdate() {
            return arrdate;
        }

        public void setArrdate(String arrdate) {
            this.arrdate = arrdate;
        }
    }

    /**
     * Row of four strings, all "" by default; sum is kept as text, not as a number, so callers
     * parse it before adding rows together.
     */
    public static class ItemsData implements Serializable{
        private static final long serialVersionUID = -3837206987929588019L;
        private String subtype="", sum="", usage="", title="";

        public String getSubtype() {
            return subtype;
        }

        public void setSubtype(String subtype) {
            this.subtype = subtype;
        }

        public String getSum() {
            return sum;
        }

        public void setSum(String sum) {
            this.sum = sum;
        }

        public String getUsage() {
            return usage;
        }

        public void setUsage(String usage) {
            this.usage = usage;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
