/*
 * Carries the full detail of one announcement in an AnnouncementDetailWrapper held in data. The
 * wrapper stores title, content, author, issue time, an urgency flag, read and unread user id
 * lists, group ids and attached FileItemContent files. Only getAuthor_nickname changes a null into
 * "", and every other getter returns the field as stored.
 */
package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class AnnouncementDetailContent extends BaseContent
{
    /**
     * Has no initializer and stays null until setData is called.
     */
    private AnnouncementDetailWrapper data;

    public void setData(AnnouncementDetailWrapper data)
    {
        this.data = data;
    }

    public AnnouncementDetailWrapper getData()
    {
        return data;
    }

    /**
     * Implements Serializable, so each field type it holds, FileItemContent included, has to be
     * serializable too when the wrapper is written with Java serialization.
     */
    public static class AnnouncementDetailWrapper implements Serializable
    {

        /**
         * Java serialization checks this value when reading, so changing it makes wrappers written
         * before the change unreadable.
         */
        private static final long serialVersionUID = 866232367986101443L;

        /**
         * 姓名
         */
        private String author_nickname;

        /**
         * Has no initializer, so getContent returns null until setContent is called.
         */
        private String content;

        /**
         * 已读用户id集合
         */
        private ArrayList<String> read_ids;

        /**
         * 未读用户Id集合
         */
        private ArrayList<String> unread_ids;

        /**
         * 公告id
         */
        private String ann_id;

        /**
         * 文件集合
         */
        private ArrayList<FileItemContent> files;

        /**
         * 组id集合
         */
        private ArrayList<String> group_ids;

        /**
         * 作者id
         */
        private String author_user_id;

        /**
         * issue_time and title start as "", but their setters accept null and their getters pass
         * it straight through.
         */
        private String issue_time = "";

        private String title = "";

        /**
         * A primitive int, so it is 0 until set. The list class keeps the same flag as a String
         * instead.
         */
        private int is_urgent;

        /**
         * Returns "" when the nickname is null, so it can be displayed without a null check.
         */
        public String getAuthor_nickname()
        {
            return author_nickname == null ? "" : author_nickname;
        }

        public void setAuthor_nickname(String author_nickname)
        {
            this.author_nickname = author_nickname;
        }

        public String getContent()
        {
            return content;
        }

        public void setContent(String content)
        {
            this.content = content;
        }

        /**
         * read_ids and unread_ids are kept separately and never checked against each other, and
         * either one may be null.
         */
        public ArrayList<String> getRead_ids()
        {
            return read_ids;
        }

        public void setRead_ids(ArrayList<String> read_ids)
        {
            this.read_ids = read_ids;
        }

        public ArrayList<String> getUnread_ids()
        {
            return unread_ids;
        }

        public void setUnread_ids(ArrayList<String> unread_ids)
        {
            this.unread_ids = unread_ids;
        }

        public String getAnn_id()
        {
            return ann_id;
        }

        public void setAnn_id(String ann_id)
        {
            this.ann_id = ann_id;
        }

        public ArrayList<FileItemContent> getFiles()
        {
            return files;
        }

        public void setFiles(ArrayList<FileItemContent> files)
        {
            this.files = files;
        }

        public ArrayList<String> getGroup_ids()
        {
            return group_ids;
        }

        public void setGroup_ids(ArrayList<String> group_ids)
        {
            this.group_ids = group_ids;
        }

        /**
         * Both branches of the conditional give the field itself, so a null author id comes back
         * as null, unlike the nickname getter above.
         */
        public String getAuthor_user_id()
        {
            return author_user_id == null ? null : author_user_id;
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

        public String getTitle()
        {
            return title;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public int getIs_urgent()
        {
            return is_urgent;
        }

        public void setIs_urgent(int is_urgent)
        {
            this.is_urgent = is_urgent;
        }
    }
}
