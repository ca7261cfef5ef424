/*
 * Holds one day's opening and closing times for a location, each stored as seconds after midnight,
 * and turns them into display text. toContentValues writes a database row and the Cursor
 * constructor reads one back, both using the columns LocationId, DayOfWeek,
 * OpenSecondsFromMidnight and CloseSecondsFromMidnight, so a rename in one place must be made in
 * the other.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.DbValueHelper;

import java.util.Calendar;

/**
 * Pharmacy hours of operation
 */
public class Hours {
    private String locationId;
    /**
     * Zero-based day index: getDayName adds 1 to match Calendar constants, where SUNDAY is 1, so 0
     * gives Sunday and 6 gives Saturday.
     */
    private int dayOfWeek;
    private int openSecondsFromMidnight;
    private int closeSecondsFromMidnight;

    public Hours(String locationId) {
        this.locationId = locationId;
    }

    public String getDayName() {
        // Starts from the current date and only changes the weekday, so the name comes from a date
        // in the current week; "EEEE" gives the full name in the device locale.
        Calendar dayOfWeekCalendar = Calendar.getInstance();
        dayOfWeekCalendar.set(Calendar.DAY_OF_WEEK, dayOfWeek+1);
        return DateFormat.format("EEEE", dayOfWeekCalendar).toString();
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public String getHoursText(Context context) {
        // Both times go through the same CollectionUtils.formatSeconds call and are joined with "
        // - ", so they share one format.
        return CollectionUtils.formatSeconds(context, openSecondsFromMidnight) + " - " + CollectionUtils.formatSeconds(context, closeSecondsFromMidnight);
    }

    public void setCloseSecondsFromMidnight(int closeSecondsFromMidnight) {
        this.closeSecondsFromMidnight = closeSecondsFromMidnight;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setOpenSecondsFromMidnight(int openSecondsFromMidnight) {
        this.openSecondsFromMidnight = openSecondsFromMidnight;
    }



    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("LocationId", locationId);
        values.put("DayOfWeek", dayOfWeek);
        values.put("OpenSecondsFromMidnight", openSecondsFromMidnight);
        values.put("CloseSecondsFromMidnight", closeSecondsFromMidnight);

        return values;
    }

    /**
     * Reads the same column names that toContentValues writes, so a row saved from one Hours
     * object rebuilds an equal one.
     */
    public Hours(Cursor cursor) {
        locationId = DbValueHelper.getString(cursor, "LocationId");
        dayOfWeek = DbValueHelper.getInt(cursor, "DayOfWeek");
        openSecondsFromMidnight = DbValueHelper.getInt(cursor, "OpenSecondsFromMidnight");
        closeSecondsFromMidnight = DbValueHelper.getInt(cursor, "CloseSecondsFromMidnight");
    }
}
