/*
 * Converts between a packed eight-byte date-time record and Calendar millisecond values, and
 * formats those values as strings. The record holds the year as a little-endian short at bytes
 * 0-1, then month, day, weekday, hour, minute and second, one byte each. The constructor and
 * getEventTimeInMillis read this layout, and the parseContent overloads write it. Most conversions
 * take a flag that getTimeZone and getCalendar turn into GMT or the device's default zone. The
 * snapshot helpers expect the same record at the start of an event buffer, followed by an image
 * size and the image bytes.
 */
package com.p2p.extend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Ex_DayTime_t {
    public static String EVENT_DATE_FORMAT      = "yyyyMMddHHmmss"; //used for save file name
    public static String EVENT_LIST_LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";  //used for event display to list or log
    public static String EVENT_LIST_DATE_FORMAT      = "yyyy/MM/dd"+"    "+"HH:mm:ss";  //used for event display to list or log
    public static String EXPIRY_DATE_FORMAT = "yyyy-MM-dd HH:mm";

    public static String EXPIRY_DATE_FORMAT_ABUS = "yyyy-MM-dd HH:mm a";

    /**
     * Fields keep the raw record values, with a one-based month; wday is stored but takes no part
     * in any time computation here.
     */
    private short year;
    private byte month;
    private byte day;
    private byte wday;
    private byte hour;
    private byte minute;
    private byte second;

    /**
     * No length check is made, so the array must hold at least eight bytes.
     */
    public Ex_DayTime_t(byte data[]){
        this.year = Packet.byteArrayToShort_Little(data, 0);
        this.month = data[2];
        this.day = data[3];
        this.wday = data[4];
        this.hour = data[5];
        this.minute = data[6];
        this.second = data[7];
    }

    public boolean isExpire(){
        boolean bExpire = false;

        // The fields are read as local time and compared with the current local instant; a record
        // earlier than now is expired, and one exactly equal to now is not.
        long nTime = this.getTimeInMillis(false);
        Calendar cal = this.getCalendar(false);
        if(nTime < cal.getTimeInMillis()){
            bExpire = true;
        }

        return bExpire;
    }
    public long getTimeInMillis(boolean bgmt) {
        long nTime = this.getTimeInMillis(bgmt, this.year,this.month, this.day, this.hour, this.minute, this.second);
        return nTime;
    }

    /**
     * set the time with the gmt type which can be got.
     * @param bgmt true:gmt; false:local time.
     */
    private static long getTimeInMillis(boolean bgmt, short year, byte month, byte day, byte hour, byte minute, byte second) {
        Calendar cal = getCalendar(bgmt);
        // Calendar months are zero-based while the record's are one-based, so month 3 becomes
        // Calendar.MARCH (2). Milliseconds are cleared to zero.
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    private String getFormatTime(boolean bgmt, String strFormat){
        String strDate = null;
        Calendar cal = Calendar.getInstance();
        // The instant is built by reading the fields in the chosen zone and then formatted in that
        // same zone, so the printed fields match the stored ones for either flag.
        cal.setTimeInMillis(this.getTimeInMillis(bgmt));

        strDate = this.getFormatTime(bgmt, cal.getTime(), strFormat);

        return strDate;
    }

    public String getExpiryDateFormatTime(){
        return getFormatTime(false, EXPIRY_DATE_FORMAT);
    }

    /**
     * get time for display, must using Gmt time.
     * such as that used in event list.
     */
    public String getFormatDate(){
        // With GMT on both sides the stored hour 9 prints as 09 on any device, whatever its local
        // zone.
        return getFormatTime(true, EVENT_LIST_DATE_FORMAT);
    }

    /**
     * transfer day time from long to bytes.
     */
    public static byte[] parseContent(long nTime){
        byte contents[] = null;
        // A zero time yields eight zero bytes rather than a record for the epoch.
        if(nTime == 0L){
            contents = new byte[8];
        }else {
            // Other times are split into GMT fields; Calendar's zero-based month is shifted back
            // to one-based, and DAY_OF_WEEK passes through as 1 for Sunday up to 7 for Saturday.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
            calendar.setTimeInMillis(nTime);

            contents = parseContent(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.DAY_OF_WEEK),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND)
            );
        }

        return contents;
    }

    /**
     * pack the given date fields into 8 bytes, year as little-endian short.
     */
    public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second){
        byte contents[] = new byte[8];
        // The year is cast to short and packed little-endian, so a year of 0x07D0 becomes bytes
        // 0xD0, 0x07; the other fields keep only their low byte.
        byte byts[] = Packet.shortToByteArray_Little((short) year);
        System.arraycopy(byts, 0, contents, 0, 2);

        contents[2] = (byte)month;
        contents[3] = (byte)day;
        contents[4] = (byte)wday;
        contents[5] = (byte)hour;
        contents[6] = (byte)minute;
        contents[7] = (byte)second;

        return contents;
    }

    /**
     * gmt:  used for event buffer, which will be transfer by 'new Ex_DayTime_t' to get gmt type time.
     */
    public static long getEventTimeInMillis(byte[] eventBuffer) {
        // Uses the same layout as the constructor but skips the weekday at byte 4, and treats the
        // fields as GMT.
        return getTimeInMillis(
                true,
                Packet.byteArrayToShort_Little(eventBuffer, 0),
                eventBuffer[2],
                eventBuffer[3],
                eventBuffer[5],
                eventBuffer[6],
                eventBuffer[7]);
    }

    //去除IOCTRL头后，全为snapshot image的原始数据，与thumb区分开
    private static byte[] parseSnapshotRawData(byte[] data) {
        byte[] content = null;
        // The 32-bit little-endian size at offset 8 must equal everything after the 12-byte prefix
        // (8 record bytes plus 4 size bytes); a 5012-byte buffer therefore needs a size of 5000,
        // and a zero size or any mismatch gives null.
        int nImageSize = Packet.byteArrayToInt_Little(data, 8);
        if (nImageSize != 0 && (nImageSize == data.length - 12)){
            content = new byte[data.length - 12];
            System.arraycopy(data, 12, content, 0, content.length);
        }
        return content;
    }

    public static byte[] getEventSnapshot(byte[] bytHead) {
        return parseSnapshotRawData(bytHead);
    }

    public static String getSnapshotFileName(byte[] bytHead) {
        // The record's time is read as GMT and then named in local time.
        if (bytHead.length < 8) return null;
        return getSnapshotFileName(getEventTimeInMillis(bytHead));
    }

    public static boolean saveSnapshot(byte[] bytHeader, String strPath) {
        byte[] bytSnapshot = parseSnapshotRawData(bytHeader);
        if (bytSnapshot == null) return false;

        boolean bSuccess;

        File mPFile = new File(strPath);
        try {
            // An early false happens only when an existing file was deleted and createNewFile then
            // returned false; when the path does not exist, both calls are skipped and
            // FileOutputStream creates the file.
            bSuccess = mPFile.exists() ? mPFile.delete() : false;
            bSuccess = bSuccess && !mPFile.createNewFile();
            if(bSuccess) return false;

            FileOutputStream fos = new FileOutputStream(mPFile);
            try {
                fos.write(bytSnapshot);
            } finally {
                // Closing in finally releases the file even when the write throws; the IOException
                // is printed and reported as false.
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static String getSnapshotFileName(long nTime){
        // Local time in yyyyMMddHHmmss form gives snapshot_ followed by 14 digits and .jpg; video
        // names get no extension.
        return "snapshot_" + getLocalFormatTime(nTime, EVENT_DATE_FORMAT) + ".jpg";
    }

    public static String getVideoFileName(long nTime){
        return "video_" + getLocalFormatTime(nTime, EVENT_DATE_FORMAT);
    }

    public static String parseUtcToString (long nTime, TimeZone tzSrc, String fmDes){
        String strDate = null;

        Calendar cal = Calendar.getInstance(tzSrc);
        cal.setTimeInMillis(nTime);

        SimpleDateFormat sdf = new SimpleDateFormat(fmDes, Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        strDate = sdf.format(cal.getTime());

        return strDate;
    }

    public static Calendar getCalendar(boolean bgmt){
        return bgmt ? Calendar.getInstance(getTimeZone(true)) : Calendar.getInstance();
    }

    public static String getLocalFormatTime (long nTime){
        return getLocalFormatTime(nTime, EVENT_LIST_LOG_DATE_FORMAT);
    }

    public static String getLocalFormatTime (long nTime, String fmDes){
        Calendar cal = getCalendar(false);
        cal.setTimeInMillis(nTime);

        // The formatter uses the same zone as the calendar, so the local and GMT variants print
        // one instant as different wall-clock times.
        return getFormatTime(false, cal.getTime(), fmDes);
    }

    public static String getGmtFormatTime (long nTime){
        return getGmtFormatTime(nTime, EVENT_LIST_LOG_DATE_FORMAT);
    }

    public static String getGmtFormatTime (long nTime, String fmDes){
        Calendar cal = getCalendar(true);
        cal.setTimeInMillis(nTime);

        return getFormatTime(true, cal.getTime(), fmDes);
    }

    public static long getGmtTimeInTimeInMillis(Calendar cal){
        Calendar calLocal = Calendar.getInstance(TimeZone.getDefault());
        calLocal.setTime(cal.getTime());
        calLocal.setTimeZone(TimeZone.getTimeZone("gmt"));

        return calLocal.getTimeInMillis();
    }

    private static String getFormatTime(boolean bgmt, Date time, String fmDes){
        String strDate = null;

        SimpleDateFormat sdf = new SimpleDateFormat(fmDes, Locale.US);
        // Locale.US keeps the digits and any AM/PM marker in English on every device locale.
        sdf.setTimeZone(getTimeZone(bgmt));
        strDate = sdf.format(time);

        return strDate;
    }

    private static TimeZone getTimeZone(boolean bgmt){
        return bgmt ? TimeZone.getTimeZone("gmt") : TimeZone.getDefault();
    }

    /**
     * Getter & Setter
     */
    public short getYear() {
        return year;
    }

    public void setYear(short year) {
        this.year = year;
    }

    public byte getMonth() {
        return month;
    }

    public void setMonth(byte month) {
        this.month = month;
    }

    public byte getDay() {
        return day;
    }

    public void setDay(byte day) {
        this.day = day;
    }

    public byte getWday() {
        return wday;
    }

    public void setWday(byte wday) {
        this.wday = wday;
    }

    public byte getHour() {
        return hour;
    }

    public void setHour(byte hour) {
        this.hour = hour;
    }

    public byte getMinute() {
        return minute;
    }

    public void setMinute(byte minute) {
        this.minute = minute;
    }

    public byte getSecond() {
        return second;
    }

    public void setSecond(byte second) {
        this.second = second;
    }

    public static byte[] parseContentSensorCam(int year, int month, int day, int wday, int hour, int minute) {
        // Builds a seven-byte variant of the record with no seconds byte; shifting the year into
        // low and high bytes gives the same little-endian order as parseContent.
        byte[] contents = new byte[7];
        contents[0] = (byte) ((year & 0x00FF));
        contents[1] = (byte) ((year >> 8) & 0x00FF);
        contents[2] = (byte) month;
        contents[3] = (byte) day;
        contents[4] = (byte) wday;
        contents[5] = (byte) hour;
        contents[6] = (byte) minute;
        return contents;
    }
}
