/*
 * Holds best and worst ranking results for three measures: completed count, score and progress.
 * data is an AnalyseTopWrapper with six AnalyseTopItem slots, a top and a down entry for each
 * measure. Each item carries the three values as strings plus a list of user ids. Every getter
 * returns its field unchanged, so any slot or list can be null.
 */
package com.smart.content;

import java.util.ArrayList;

/**
 * 处理结果内容
 */

public class AnalyseTopList extends BaseContent
{

    /**
     * Stays null until setData is called, so readers must check it before reaching any ranking
     * slot.
     */
    private AnalyseTopWrapper data = null;

    public void setData(AnalyseTopWrapper data)
    {
        this.data = data;
    }

    public AnalyseTopWrapper getData()
    {
        return data;
    }

    /**
     * All three measures are kept on every item, whichever measure the item was ranked by. For
     * example, top_score still carries complete_count and progress alongside score.
     */
    public static class AnalyseTopItem
    {

        /**
         * 总完成量
         */
        private String complete_count = "";

        /**
         * 总评分
         */
        private String score = "";

        /**
         * 进度
         */
        private String progress = "";

        /**
         * 用户集合
         */
        private ArrayList<String> uids;

        public String getComplete_count()
        {
            return complete_count;
        }

        public void setComplete_count(String complete_count)
        {
            this.complete_count = complete_count;
        }

        public String getScore()
        {
            return score;
        }

        public void setScore(String score)
        {
            this.score = score;
        }

        public String getProgress()
        {
            return progress;
        }

        public void setProgress(String progress)
        {
            this.progress = progress;
        }

        /**
         * uids has no initializer, so this returns null until setUids is called. It is a list, so
         * one ranking entry can name more than one user.
         */
        public ArrayList<String> getUids()
        {
            return uids;
        }

        public void setUids(ArrayList<String> uids)
        {
            this.uids = uids;
        }


    }

    /**
     * Has six independent slots that all start as null; setting one leaves the others untouched,
     * so a result can have a top entry with no matching down entry.
     */
    public static class AnalyseTopWrapper
    {

        /**
         * 总完成量排名
         */
        private AnalyseTopItem top_complete_count = null;

        /**
         * 总完成量倒数排名
         */
        private AnalyseTopItem down_complete_count = null;

        /**
         * 总评分排名
         */
        private AnalyseTopItem top_score = null;

        /**
         * 总评分倒数排名
         */
        private AnalyseTopItem down_score = null;

        /**
         * 总进度排名
         */
        private AnalyseTopItem top_progress = null;

        /**
         * 总进度倒数排名
         */
        private AnalyseTopItem down_progress = null;

        /**
         * The getters and setters below go in top and down pairs, one pair per measure, and each
         * slot is handled on its own.
         */
        public AnalyseTopItem getTop_complete_count()
        {
            return top_complete_count;
        }

        public void setTop_complete_count(AnalyseTopItem top_complete_count)
        {
            this.top_complete_count = top_complete_count;
        }

        public AnalyseTopItem getDown_complete_count()
        {
            return down_complete_count;
        }

        public void setDown_complete_count(AnalyseTopItem down_complete_count)
        {
            this.down_complete_count = down_complete_count;
        }

        public AnalyseTopItem getTop_score()
        {
            return top_score;
        }

        public void setTop_score(AnalyseTopItem top_score)
        {
            this.top_score = top_score;
        }

        public AnalyseTopItem getDown_score()
        {
            return down_score;
        }

        public void setDown_score(AnalyseTopItem down_score)
        {
            this.down_score = down_score;
        }

        public AnalyseTopItem getTop_progress()
        {
            return top_progress;
        }

        public void setTop_progress(AnalyseTopItem top_progress)
        {
            this.top_progress = top_progress;
        }

        public AnalyseTopItem getDown_progress()
        {
            return down_progress;
        }

        public void setDown_progress(AnalyseTopItem down_progress)
        {
            this.down_progress = down_progress;
        }

    }

}
