/*
 * Decodes a 40-bit time: a 16-bit Modified Julian Date followed by hours, minutes and seconds as
 * three BCD bytes. Three constructors apply the same conversion to an array, an array plus offset,
 * or separate bytes. A fourth decodes only the time and zeroes the date. asCalendar turns the UTC
 * fields into a Calendar once and caches it.
 */
package com.galnovan.idtv;

import java.util.Calendar;
import java.util.TimeZone;

public class MJDBCD {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    boolean onlyBCD = false;
    /**
     * Built on the first asCalendar call and returned as-is afterwards, so later writes to the
     * public fields do not change it.
     */
    java.util.Calendar cal = null;

    public MJDBCD(byte[] values) {

        // 16 bit MJD date followed by 24 bit BCD time (hh mm ss)
        int mjd = 0;
        // Big-endian, and each byte is masked to avoid sign extension.
        mjd = ((values[0] & 0xFF) << 8) | (values[1] & 0xFF);
        // Example: MJD 49273 gives year 93; month (34316.9 - 33968) / 30.6001 = 11; day 34317 -
        // 33968 - 336 = 13. The result is 1993-10-13.
        year = (int) ((mjd - 15078.2) / 365.25);
        month = (int) ((mjd - 14956.1 - (int) (year * 365.25)) / 30.6001);
        day = mjd - 14956 - (int) (year * 365.25) - (int) (month * 30.6001);
        int k = 0;
        // An intermediate month of 14 or 15 means January or February of the following year. For
        // example, 14 becomes 14 - 1 - 12 = 1, that is, January.
        if (month == 14 || month == 15)
            k = 1;
        year = year + k + 1900;
        month = month - 1 - k * 12;
        month = month - 1; // Calendar month base 0
        // The high nibble gives tens and the low nibble units, so byte 0x12 gives 12. Masking with
        // 0xFF first keeps bytes such as 0x99 from going negative.
        hour = ((values[2] & 0xFF) >>> 4) * 10 + (values[2] & 0x0F);
        minute = ((values[3] & 0xFF) >>> 4) * 10 + (values[3] & 0x0F);
        second = ((values[4] & 0xFF) >>> 4) * 10 + (values[4] & 0x0F);
    }

    /**
     * Reads five bytes starting at offset, so offset + 4 must lie inside the array.
     */
    public MJDBCD(byte[] values, int offset) {

        // 16 bit MJD date followed by 24 bit BCD time (hh mm ss)
        int mjd = 0;
        mjd = ((values[offset + 0] & 0xFF) << 8) | (values[offset + 1] & 0xFF);
        year = (int) ((mjd - 15078.2) / 365.25);
        month = (int) ((mjd - 14956.1 - (int) (year * 365.25)) / 30.6001);
        day = mjd - 14956 - (int) (year * 365.25) - (int) (month * 30.6001);
        int k = 0;
        if (month == 14 || month == 15)
            k = 1;
        year = year + k + 1900;
        month = month - 1 - k * 12;
        month = month - 1; // Calendar month base 0
        hour = ((values[offset + 2] & 0xFF) >>> 4) * 10 + (values[offset + 2] & 0x0F);
        minute = ((values[offset + 3] & 0xFF) >>> 4) * 10 + (values[offset + 3] & 0x0F);
        second = ((values[offset + 4] & 0xFF) >>> 4) * 10 + (values[offset + 4] & 0x0F);
    }

    public MJDBCD(byte mjdHigh, byte mjdLow, byte hourBcd, byte minuteBcd,
            byte secondBcd) {

        int mjd = 0;
        mjd = ((mjdHigh & 0xFF) << 8) | (mjdLow & 0xFF);
        year = (int) ((mjd - 15078.2) / 365.25);
        month = (int) ((mjd - 14956.1 - (int) (year * 365.25)) / 30.6001);
        day = mjd - 14956 - (int) (year * 365.25) - (int) (month * 30.6001);
        int k = 0;
        if (month == 14 || month == 15)
            k = 1;
        year = year + k + 1900;
        month = month - 1 - k * 12;
        month = month - 1; // Calendar month base 0
        hour = ((hourBcd & 0xFF) >>> 4) * 10 + (hourBcd & 0x0F); // BCD -> INT
        minute = ((minuteBcd & 0xFF) >>> 4) * 10 + (minuteBcd & 0x0F); // BCD -> INT
        second = ((secondBcd & 0xFF) >>> 4) * 10 + (secondBcd & 0x0F); // BCD -> INT
    }

    /**
     * Decodes only a BCD time, and the date fields are set to zero. It suits asSecondsHMS rather
     * than asCalendar.
     */
    public MJDBCD(byte values3, byte values4, byte values5) {
        this.day = 0;
        this.month = 0;
        this.year = 0;
        this.hour = ((values3 & 0xFF) >>> 4) * 10 + (values3 & 0x0F);
        this.minute = ((values4 & 0xFF) >>> 4) * 10 + (values4 & 0x0F);
        this.second = ((values5 & 0xFF) >>> 4) * 10 + (values5 & 0x0F);
    }

    /**
     * Example: 12:45:00 gives 43200 + 2700 + 0 = 45900.
     */
    public int asSecondsHMS() {
        return (hour * 3600) + (minute * 60) + second;
    }

    public Calendar asCalendar() {
        if (cal == null) {
            // The fields are UTC; the calendar shows that instant in the default zone.
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Clearing also zeroes the milliseconds, so the instant depends only on the six fields
            // set next.
            utc.clear();
            utc.set(year, month, day, hour, minute, second);
            cal = Calendar.getInstance();
            cal.setTimeInMillis(utc.getTimeInMillis());
        }
        return cal;
    }
}
