/*
 * Holds the result of a chat operation: data wraps string flags, messages and counts, plus an
 * optional GroupChatContent. The wrapper makes raw strings easier to read: count getters return
 * "0" and most message getters return "" when the field is null, and the four boolean helpers
 * return true only when the matching flag is exactly "1". All fields start as "" or null and are
 * filled through setters, with no required order.
 */
package com.smart.content;

import java.io.Serializable;

public class ChatOperateContent extends BaseContent{

    private ChatOperateDataWrapper data=null;

    public void setData(ChatOperateDataWrapper data) {
        this.data = data;
    }

    public ChatOperateDataWrapper getData() {
        return data;
    }

    public static class ChatOperateDataWrapper implements Serializable {


        /**
         * Eleven string fields, each starting as ""; the *_cnt fields hold counts as text.
         */
        private String is_owner="", is_voter="", voters_msg="", voters_up_msg="",
                is_downer="",is_middler="",downers_msg="",middlers_msg="",
                downers_cnt="",middlers_cnt="",voters_cnt="";

        private GroupChatContent p2p_msg;

        /**
         * Unlike the other message getters, this one passes back null if null was stored.
         */
        public String getVoters_up_msg() {
            return voters_up_msg;
        }

        public void setVoters_up_msg(String voters_up_msg) {
            this.voters_up_msg = voters_up_msg;
        }

        /**
         * Returns the raw flag, null included; isOwner gives the null-safe yes/no reading of the
         * same field.
         */
        public String getIs_owner() {
            return is_owner;
        }

        public void setIs_owner(String is_owner) {
            this.is_owner = is_owner;
        }

        public String getIs_voter() {
            return is_voter;
        }

        public void setIs_voter(String is_voter) {
            this.is_voter = is_voter;
        }


        public void setVoters_msg(String voters_msg) {
            this.voters_msg = voters_msg;
        }

        public String getIs_downer() {
            return is_downer;
        }

        public void setIs_downer(String is_downer) {
            this.is_downer = is_downer;
        }

        public String getIs_middler() {
            return is_middler;
        }

        public void setIs_middler(String is_middler) {
            this.is_middler = is_middler;
        }



        public GroupChatContent getP2p_msg() {
            return p2p_msg;
        }

        public void setP2p_msg(GroupChatContent p2p_msg) {
            this.p2p_msg = p2p_msg;
        }

        /**
         * Only null maps to "0". On a fresh instance the field is "", not null, so this returns ""
         * until a value is set, and Integer.parseInt on that result would throw.
         */
        public String getDowners_cnt() {
            return downers_cnt==null ? "0":downers_cnt;
        }

        public void setDowners_cnt(String downers_cnt) {
            this.downers_cnt = downers_cnt;
        }

        public String getMiddlers_cnt() {
            return middlers_cnt==null ? "0":middlers_cnt;
        }

        public void setMiddlers_cnt(String middlers_cnt) {
            this.middlers_cnt = middlers_cnt;
        }

        public String getVoters_cnt() {
            return voters_cnt==null ? "0":voters_cnt;
        }

        public void setVoters_cnt(String voters_cnt) {
            this.voters_cnt = voters_cnt;
        }

        /**
         * Null maps to "", so the message can be displayed directly; the same rule holds for the
         * middlers and voters message getters.
         */
        public String getDowners_msg() {
            return downers_msg==null ? "":downers_msg;
        }

        public void setDowners_msg(String downers_msg) {
            this.downers_msg = downers_msg;
        }

        public String getMiddlers_msg() {
            return middlers_msg==null ? "":middlers_msg;
        }

        public void setMiddlers_msg(String middlers_msg) {
            this.middlers_msg = middlers_msg;
        }

        public String getVoters_msg() {
            return voters_msg==null?"":voters_msg;
        }

        /**
         * True only for the exact string "1"; null, "", "0" or "true" all give false. The null
         * test comes first, so equals is never called on null; the three helpers below follow the
         * same rule for their own flags.
         */
        public boolean isVoter() {
            return is_voter != null && is_voter.equals("1");
        }

        public  boolean isVoter_down(){
            return is_downer != null && is_downer.equals("1");
        }

        public  boolean isVoter_middle(){
            return is_middler != null && is_middler.equals("1");
        }

        public boolean isOwner(){
            return is_owner != null && is_owner.equals("1");
        }
    }
}
