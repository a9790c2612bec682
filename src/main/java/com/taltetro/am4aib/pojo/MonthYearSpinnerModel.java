/*
 * Pairs month and year text with a Calendar for a month and year choice, and orders entries by the
 * text alone.
 */
package com.taltetro.am4aib.pojo;

import java.util.Calendar;

public class MonthYearSpinnerModel implements Comparable<MonthYearSpinnerModel> {
    private String month;
    private String year;
    private Calendar calendarDate;


    public MonthYearSpinnerModel(String month, String year, Calendar calendarDate) {
        this.month = month;
        this.year = year;
        this.calendarDate = calendarDate;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public Calendar getCalendarDate() {
        return calendarDate;
    }

    public void setCalendarDate(Calendar calendarDate) {
        this.calendarDate = calendarDate;
    }

    @Override
    public int compareTo(MonthYearSpinnerModel o) {
        // Compares year plus month as one string, so order follows characters: "2023"+"09" sorts
        // before "2023"+"10", but "2023"+"9" sorts after it; calendarDate is ignored and a null o
        // throws NullPointerException.
        return (this.getYear() + this.getMonth()).compareTo(o.getYear() + o.getMonth());
    }
}
