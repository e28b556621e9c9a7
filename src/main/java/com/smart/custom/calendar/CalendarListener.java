/*
 * Callback set for calendar events; only a date click must be implemented, the others do nothing
 * unless overridden.
 */
package com.smart.custom.calendar;

import android.view.View;

import hirondelle.date4j.DateTime;

public abstract class CalendarListener
{
    
    public abstract void onDateClicked(DateTime dateTime, View view);

    public void onDateLongClick(DateTime dateTime, View view)
    {
    	
    }

    public void onMonthChanged(int year, int month)
    {
    	
    }

    public void onDateSelected(DateTime date)
    {
    	
    }

    public void onCalendarReset()
    {
    	
    }

    
}
