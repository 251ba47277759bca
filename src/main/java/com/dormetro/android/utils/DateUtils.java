package com.dormetro.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * DateUtil  데이터 처리
 */
public final class DateUtils {

    /**
     * DateUtil 객체
     */
    public static final DateUtils instance = new DateUtils();

    /**********************************************************************
     *  date format
     **********************************************************************/
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat dottedDateFormat = new SimpleDateFormat("yyyy. MM. dd");

    /**
     * 시간 변환
     *
     * @param longTime 밀리초
     * @return am/pm  시간  string
     */
    public final String formatTimeAmPm(long longTime) {
        // "aa" prints the default locale's am/pm marker, so its text depends on the device locale.
        return new SimpleDateFormat("aa h:mm").format(new Date(longTime));
    }

    /**
     * yyyy-MM-dd HH:mm 형식의 String date 변환
     *
     * @param expiredTime 밀리초
     * @return yyyy-MM-dd HH:mm 형식의 String date
     */
    public final String formatDateTimeMinutes(long expiredTime) {
        // A new formatter per call uses the default locale and time zone current at that moment.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(expiredTime));
    }

    /**
     * yyyy. MM. dd HH:mm까지 형식의 String date 변환
     *
     * @param expiredTime 밀리초
     * @return yyyy. MM. dd HH:mm까지  형식의 String date
     */
    public final String formatDotDateTimeKo(long expiredTime) {
        return new SimpleDateFormat("yyyy. MM. dd HH:mm까지").format(new Date(expiredTime));
    }

    /**
     * yyyy년 MM월 dd일의 String date 변환
     *
     * @param longtime 밀리초
     * @return yyyy년 MM월 dd일의  형식의 String date
     */
    public final String formatYearMonthDay(long longtime) {
        return new SimpleDateFormat("yyyy년 MM월 dd일").format(new Date(longtime));
    }

    /**
     * yyyy. MM. dd 형식의 String date 변환
     *
     * @param longtime 밀리초
     * @return yyyy. MM. dd  형식의 String date
     */
    public final String formatDotDate(long longtime) {
        return new SimpleDateFormat("yyyy. MM. dd").format(new Date(longtime));
    }

    /**
     * yyyy. MM. dd HH:mm 형식의 String date 변환
     *
     * @param longtime 밀리초
     * @return yyyy. MM. dd HH:mm  형식의 String date
     */
    public final String formatDotDateTime(long longtime) {
        return new SimpleDateFormat("yyyy. MM. dd HH:mm").format(new Date(longtime));
    }

    /**
     * String to Date 변환
     *
     * @param strDate yyyy-MM-dd 형식의 String date
     * @return Date date
     */
    public final Date parseDate(String strDate) throws ParseException {
        // Parses with the shared yyyy-MM-dd formatter and throws ParseException when the text does
        // not start with a date in that form.
        return dateFormat.parse(strDate);
    }

    /**
     * 상대적인 시간 형식으로 string 리턴
     *
     * @param target 변환 할 밀리초
     * @return 상대적인 시간 형식의 String
     */
    public final String formatRelativeTime(long target) {
        long now = System.currentTimeMillis();
        // Elapsed whole seconds, truncated; for example, 125000 ms ago gives 125, which shows "2분
        // 전".
        long diff = (now - target) / 1000; // 초 단위 변환

        // A target in the future gives a negative diff, so it also shows "방금 전".
        if (diff < 60) return "방금 전";
        if (diff < 3600) return (diff / 60) + "분 전";
        if (diff < 86400) return (diff / 3600) + "시간 전";
        // 2592000 seconds is 30 days; for example, 90000 seconds gives "1일 전".
        if (diff < 2592000) return (diff / 86400) + "일 전";

        // Older times show an absolute date such as "2020. 01. 05" instead of a relative one.
        return dottedDateFormat.format(new Date(target)); // 30일 이상이면 날짜 표시
    }

    /**
     * Private constructor
     */
    private DateUtils() {

    }
}
