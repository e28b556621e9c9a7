/*
 * Keeps one user's work summary: total and weekly task counts, a score and an icon as strings,
 * plus a refresh time as a boxed Long. It implements Serializable, so instances can be written
 * with Java object serialization.
 */
package com.smart.content;

import java.io.Serializable;

/**
 * 统计内容
 */

public class AnalyseSummaryContent implements Serializable
{

    /**
     * Java serialization compares this value when reading a stream, so changing it makes
     * previously serialized summaries unreadable.
     */
    private static final long serialVersionUID = 2254559321307434312L;


    /**
     * 工作任务总个数
     */
    private String total_count = "";

    /**
     * 本周工作任务个数
     */
    private String week_count = "";

    /**
     * 工作评分
     */
    private String score = "";

    /**
     * Starts as "", and getIcon also maps a later null to "".
     */
    private String icon = "";
    
    /**
     * 数据刷新时间
     */
    private Long refresh_time = 0L;

    public String getTotal_count()
    {
        return total_count;
    }

    public void setTotal_count(String total_count)
    {
        this.total_count = total_count;
    }

    public String getWeek_count()
    {
        return week_count;
    }

    public void setWeek_count(String week_count)
    {
        this.week_count = week_count;
    }

    public String getScore()
    {
        return score;
    }

    public void setScore(String score)
    {
        this.score = score;
    }

    /**
     * Returns the boxed Long as stored; it starts at 0 but becomes null if setRefresh_time(null)
     * was called, and unboxing that null throws NullPointerException.
     */
    public Long getRefresh_time()
    {
        return refresh_time;
    }

    public void setRefresh_time(Long refresh_time)
    {
        this.refresh_time = refresh_time;
    }


    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public String getIcon()
    {
        return icon == null ? "" : icon;
    }

}
