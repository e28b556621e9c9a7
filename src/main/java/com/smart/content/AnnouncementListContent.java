/*
 * Holds a list of announcement summaries in data. Each AnnouncementItemContent keeps its ids,
 * title, author, issue time, read and unread counts and flags as strings, plus a list of group
 * ids. The getters differ in how they treat null. The read and unread counts fall back to "0", the
 * author id and flags fall back to "", and the remaining fields come back as stored.
 */
package com.smart.content;

import java.util.ArrayList;

public class AnnouncementListContent extends BaseContent
{
    /**
     * Stays null until setData is called.
     */
    private ArrayList<AnnouncementItemContent> data = null;

    public ArrayList<AnnouncementItemContent> getData()
    {
        return data;
    }

    public void setData(ArrayList<AnnouncementItemContent> data)
    {
        this.data = data;
    }

    /**
     * Keeps is_urgent as a String here, while AnnouncementDetailWrapper keeps it as an int. Moving
     * a value between the two means converting its type.
     */
    public static class AnnouncementItemContent
    {

        private String ann_id = "";

        private String title = "";

        private String author_user_id = "";

        private String issue_time = "";

        /**
         * read_num and unread_num are strings that start as "". Their getters only replace null,
         * so an unset count reads as "" and not as "0".
         */
        private String read_num = "";

        private String author_nickname = "";

        private String unread_num = "";

        private String is_urgent = "";

        private String is_read = "";

        private ArrayList<String> group_ids = null;

        public String getAuthor_nickname()
        {
            return author_nickname;
        }

        public void setAuthor_nickname(String author_nickname)
        {
            this.author_nickname = author_nickname;
        }

        public String getTitle()
        {
            return title;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public String getAuthor_user_id()
        {
            return author_user_id == null ? "" : author_user_id;
        }

        public void setAuthor_user_id(String author_user_id)
        {
            this.author_user_id = author_user_id;
        }

        public String getIssue_time()
        {
            return issue_time;
        }

        public void setIssue_time(String issue_time)
        {
            this.issue_time = issue_time;
        }

        /**
         * Turns only null into "0". For example, after setRead_num(null) this returns "0", but
         * before any set call it returns the initial "".
         */
        public String getRead_num()
        {
            return read_num == null ? "0" : read_num;
        }

        public void setRead_num(String read_num)
        {
            this.read_num = read_num;
        }

        public String getUnread_num()
        {
            return unread_num == null ? "0" : unread_num;
        }

        public void setUnread_num(String unread_num)
        {
            this.unread_num = unread_num;
        }

        /**
         * is_urgent and is_read both fall back to "" when null, which is different from the "0"
         * used by the count getters.
         */
        public String getIs_urgent()
        {
            return is_urgent == null ? "" : is_urgent;
        }

        public void setIs_urgent(String is_urgent)
        {
            this.is_urgent = is_urgent;
        }

        public String getIs_read()
        {
            return is_read == null ? "" : is_read;
        }

        public void setIs_read(String is_read)
        {
            this.is_read = is_read;
        }

        /**
         * Has no null guard and returns null until setGroup_ids is called.
         */
        public ArrayList<String> getGroup_ids()
        {
            return group_ids;
        }

        public void setGroup_ids(ArrayList<String> group_ids)
        {
            this.group_ids = group_ids;
        }

        public String getAnn_id()
        {
            return ann_id;
        }

        public void setAnn_id(String ann_id)
        {
            this.ann_id = ann_id;
        }
    }
}
