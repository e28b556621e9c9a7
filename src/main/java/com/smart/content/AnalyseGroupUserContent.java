/*
 * Holds per-user work statistics for a group. data is an AnalyseGroupUserWrapper whose items list
 * has one AnalyseGroupUserItem per user. Each item keeps its counts, its score and its icon as
 * strings that start empty. Only getIcon changes a null into "", while the other getters return
 * exactly what was set.
 */
package com.smart.content;

import java.util.ArrayList;

/**
 * 统计内容
 */

public class AnalyseGroupUserContent extends BaseContent
{

    /**
     * Stays null until setData is called.
     */
    private AnalyseGroupUserWrapper data = null;

    public void setData(AnalyseGroupUserWrapper data)
    {
        this.data = data;
    }

    public AnalyseGroupUserWrapper getData()
    {
        return data;
    }

    /**
     * complete_count, on_time_count and after_time_count are separate strings set by the caller;
     * nothing here adds them up or checks that they agree.
     */
    public static class AnalyseGroupUserItem
    {
        /**
         * 按时完成任务数量
         */
        private String on_time_count = "";

        /**
         * 延期完成的工作任务个数
         */
        private String after_time_count = "";

        /**
         * 总完成的工作任务个数
         */
        private String complete_count = "";

        /**
         * 用户id
         */
        private String user_id = "";

        /**
         * 分数
         */
        private String score = "";

        /**
         * Unlike the other fields, this one is read through a getter that guards against null.
         */
        private String icon = "";

        public String getOn_time_count()
        {
            return on_time_count;
        }

        public void setOn_time_count(String on_time_count)
        {
            this.on_time_count = on_time_count;
        }

        public String getAfter_time_count()
        {
            return after_time_count;
        }

        public void setAfter_time_count(String after_time_count)
        {
            this.after_time_count = after_time_count;
        }

        public String getComplete_count()
        {
            return complete_count;
        }

        public void setComplete_count(String complete_count)
        {
            this.complete_count = complete_count;
        }

        public String getUser_id()
        {
            return user_id;
        }

        public void setUser_id(String user_id)
        {
            this.user_id = user_id;
        }

        public void setScore(String score)
        {
            this.score = score;
        }

        public String getScore()
        {
            return score;
        }

        /**
         * Returns "" when setIcon was given null, so callers get a string without checking.
         */
        public String getIcon()
        {
            return icon == null ? "" : icon;
        }

        public void setIcon(String icon)
        {
            this.icon = icon;
        }
    }

    /**
     * Holds only the items list, which is null until setItems is called; an empty group can
     * therefore show up as either null or an empty list.
     */
    public static class AnalyseGroupUserWrapper
    {

        private ArrayList<AnalyseGroupUserItem> items = null;

        public void setItems(ArrayList<AnalyseGroupUserItem> items)
        {
            this.items = items;
        }

        public ArrayList<AnalyseGroupUserItem> getItems()
        {
            return items;
        }
    }

}
