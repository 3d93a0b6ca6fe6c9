/*
 * Mutable holder for two kinds of strip entries. The no-argument constructor plus setters fill the
 * weekday fields. The three-argument constructor sets only the id, the title in dayName and the
 * selected flag.
 */
package com.fenmelix.ecampus.models;

/**
 * One entry of a horizontal strip: a weekday of the time tables (id, day name, week, midnight
 * stamp in seconds) or a tab of a list screen (id, title).
 */
public class Weeks {

    private int id;
    private String dayName;
    private int currentWeek;
    /**
     * Seconds, so multiply by 1000 for a millisecond Date, e.g. 86400 becomes 86400000.
     */
    private long weekStamp;
    /**
     * Defaults to false with the no-argument constructor.
     */
    private boolean select;

    public Weeks() {
    }

    public Weeks(int id, String dayName, boolean select) {
        this.id = id;
        this.dayName = dayName;
        this.select = select;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDayName() {
        return dayName;
    }

    public void setDayName(String dayName) {
        this.dayName = dayName;
    }

    public int getCurrentWeek() {
        return currentWeek;
    }

    public void setCurrentWeek(int currentWeek) {
        this.currentWeek = currentWeek;
    }

    public long getWeekStamp() {
        return weekStamp;
    }

    public void setWeekStamp(long weekStamp) {
        this.weekStamp = weekStamp;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
