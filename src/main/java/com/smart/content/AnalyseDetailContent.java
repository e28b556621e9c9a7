/*
 * Groups the statistics shown for one user into a single wrapper held in data. The wrapper
 * combines an AnalyseSummaryContent summary, a list of task category labels, a
 * UserAnalysisContent.UserAnalysis level and four counts that are kept as strings. Every getter
 * returns its field as stored, so the object fields may be null and the count strings start empty.
 */
package com.smart.content;

import java.util.ArrayList;

/**
 * 统计内容
 */

public class AnalyseDetailContent extends BaseContent
{

    /**
     * Stays null until setData is called, so callers should check it before reading any statistic.
     */
    private AnalyseDetailContentWrapper data = null;

    public void setData(AnalyseDetailContentWrapper data)
    {
        this.data = data;
    }

    public AnalyseDetailContentWrapper getData()
    {
        return data;
    }

    /**
     * Has no null guards of its own: getSummary, getItems and getLevel return null unless their
     * setters have been called.
     */
    public static class AnalyseDetailContentWrapper
    {

        /**
         * Holds the same AnalyseSummaryContent type that is also used on its own, so total,
         * weekly, score, icon and refresh time are reached through this one reference.
         */
        private AnalyseSummaryContent summary = null;
        /**
         * 任务总分类标签
         */
        private ArrayList<String> items = null;
        /**
         * 用户经验等级
         */
        private UserAnalysisContent.UserAnalysis level = null;
        /**
         * 当天完成工作任务个数
         */
        private String today_count = "";

        /**
         * 工作任务总分类个数
         */
        private String total_complete_count = "";

        /**
         * 当天完成番茄钟个数
         */
        private String tomato_today = "";

        /**
         * 总共完成番茄钟个数
         */
        private String tomato_total = "";

        public AnalyseSummaryContent getSummary()
        {
            return summary;
        }

        public void setSummary(AnalyseSummaryContent summary)
        {
            this.summary = summary;
        }

        public ArrayList<String> getItems()
        {
            return items;
        }

        public void setItems(ArrayList<String> items)
        {
            this.items = items;
        }

        public void setLevel(UserAnalysisContent.UserAnalysis level)
        {
            this.level = level;
        }

        public UserAnalysisContent.UserAnalysis getLevel()
        {
            return level;
        }

        /**
         * The counts are strings that start as empty; an unset count reads as "" rather than "0",
         * so parse it with care.
         */
        public String getToday_count()
        {
            return today_count;
        }

        public void setToday_count(String today_count)
        {
            this.today_count = today_count;
        }

        public String getTotal_complete_count()
        {
            return total_complete_count;
        }

        public void setTotal_complete_count(String total_complete_count)
        {
            this.total_complete_count = total_complete_count;
        }

        /**
         * The tomato counts follow the same rule as the task counts: they are strings that default
         * to "" and are returned without any null check.
         */
        public String getTomato_today()
        {
            return tomato_today;
        }

        public void setTomato_today(String tomato_today)
        {
            this.tomato_today = tomato_today;
        }

        public String getTomato_total()
        {
            return tomato_total;
        }

        public void setTomato_total(String tomato_total)
        {
            this.tomato_total = tomato_total;
        }

    }

}
