/*
 * Converts between date strings, Date objects and epoch milliseconds, and builds display text for
 * scheduling: the next half-hour slot, today/yesterday/tomorrow labels fetched through
 * CommonUtils2, and lists of dates that match an "Nth weekday of the month" repeat rule. Most
 * methods create a new SimpleDateFormat on each call, while the two ThreadLocal fields give each
 * thread its own shared instance. Weekday numbers throughout follow Calendar.DAY_OF_WEEK, with 1
 * for Sunday through 7 for Saturday. getMatchingDates reads the fourth space-separated token of
 * formatDateDetail's output as the week-of-month ordinal, so that output layout must stay as it
 * is.
 */
package com.priratia.svwentrynaviapp.util;

import android.content.Context;
import android.util.Log;

import com.priratia.fvwentrynaviapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateUtil {
    /**
     * SimpleDateFormat keeps mutable parse state and is not thread-safe, so initialValue gives
     * each thread its own instance on first get(). It uses the default locale.
     */
    public final static ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    /**
     * Same per-thread scheme as DATE_FORMAT, with seconds precision.
     */
    public final static ThreadLocal<SimpleDateFormat> DATE_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };


    /**
     * Returns 0 when parseDate yields no Date. Text that does not match the pattern throws
     * ParseException to the caller.
     */
    public static long parseToMillis(String paramString1, String paramString2)
            throws ParseException {
        Date localDate = parseDate(paramString1, paramString2);
        long ln = 0L;
        if (localDate != null) {
            ln = toMillis(localDate);
        }
        return ln;
    }

    /**
     * The first argument is the text and the second is the pattern. Parsing uses Locale.CHINA.
     */
    public static Date parseDate(String paramString1, String paramString2)
            throws ParseException {
        return new SimpleDateFormat(paramString2, Locale.CHINA)
                .parse(paramString1);
    }

    public static long toMillis(Date paramDate) {
        return paramDate.getTime();
    }

    /**
     * Returns "" when normalizeDate throws. The value is first truncated to the pattern's
     * precision and then formatted with the same pattern.
     */
    public static String formatMillis(long paramLong, String paramString) {
        String res = "";
        try {
            Date nd = normalizeDate(paramLong, paramString);
            SimpleDateFormat format = new SimpleDateFormat(paramString,
                    Locale.CHINA);
            res = format.format(nd);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Formatting and then reparsing with one pattern drops every field the pattern lacks. For
     * example, with "yyyy-MM-dd" a time of 15:42 becomes that day's local midnight.
     */
    public static Date normalizeDate(long paramLong, String paramString)
            throws ParseException {
        Date oDate = new Date(paramLong);
        return parseDate(formatDate(oDate, paramString), paramString);
    }

    public static String formatDate(Date paramDate, String paramString) {
        SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat(
                paramString, Locale.CHINA);
        return localSimpleDateFormat.format(paramDate);
    }


    /**
     * Rounds the current time up to a half-hour slot at least ten minutes ahead and returns it as
     * "yyyy-MM-dd HH:mm". Traces: 14:15 gives 14:30 (25 ≤ 30); 14:25 gives 15:00; 14:55 gives
     * 15:30 (65 > 60); any time from 23:21 to 23:59 gives 00:00 of the next day.
     */
    public static String nextHalfHourTime() {
        // 0：日期加1；1：进入下个月；2：进入下一年
        int rollover = 1;
        SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CANADA);
        String datetime = TIME_FORMAT.format(new Date());
        // Fields are kept as strings, so any field that gets incremented loses its zero padding.
        // For example, hour "08" becomes "9" and month "02" becomes "3".
        String year = datetime.split(" ")[0].split("-")[0];
        String month = datetime.split(" ")[0].split("-")[1];
        String day = datetime.split(" ")[0].split("-")[2];
        String hour = datetime.split(" ")[1].split(":")[0];
        String min = datetime.split(" ")[1].split(":")[1];
        String nextMin;

        if (Integer.valueOf(min) + 10 <= 30) {
            nextMin = "30";
        } else {
            // Before 23:00 the hour advances by one, and minute+10 decides the slot: up to 60
            // gives :00, otherwise :30.
            if (Integer.valueOf(hour) < 23) {
                hour = 1 + Integer.valueOf(hour) + "";
                if (Integer.valueOf(min) + 10 <= 60) {
                    nextMin = "00";
                } else {
                    nextMin = "30";
                }
            } else {
                // From 23:21 onward the date itself advances. Days below 28 always have a
                // successor in the same month.
                if (Integer.valueOf(day) < 28) {
                    day = (1 + Integer.valueOf(day)) + "";
                } else {
                    // rollover starts at 1 (next month), and each case lowers it to 0 when the day
                    // still has a successor in its month. Traces: 2023-02-28 stays 1 because 2023
                    // is not a leap year, giving "2023-3-1 00:00"; 2024-02-28 becomes 0, giving
                    // "2024-02-29 00:00".
                    switch (Integer.valueOf(day)) {
                        case 28:
                            // 非闰年的2月28日进入下个月
                            if (Integer.valueOf(month) != 2 || Integer.valueOf(year) % 4 == 0 && Integer.valueOf(year) % 100 != 0 || Integer.valueOf(year) % 400 == 0) {
                                rollover = 0;
                            }
                            break;
                        case 29:
                            // 闰年的2月29日进入下个月
                            if (Integer.valueOf(month) == 2 && (Integer.valueOf(year) % 4 == 0 && Integer.valueOf(year) % 100 != 0 || Integer.valueOf(year) % 400 == 0)) {
                                break;
                            }
                            rollover = 0;
                            break;
                        case 30:
                            // 4,6,9,11月30日进入下个月
                            if (Integer.valueOf(month) != (4) && Integer.valueOf(month) != (6) && !"09".equals(month) && Integer.valueOf(month) != (11)) {
                                rollover = 0;
                            }
                            break;
                        // Months 1, 3, 5, 7, 8 and 10 keep rollover 1, so only December reaches 2.
                        // For example, 2024-12-31 23:30 gives "2025-1-1 00:00".
                        case 31:
                            // 12月31日进入下一年
                            if (Integer.valueOf(month) != (1) && Integer.valueOf(month) != (3) && Integer.valueOf(month) != (5)
                                    && Integer.valueOf(month) != (7) && !month.equals("08") && Integer.valueOf(month) != (10)) {
                                rollover = 2;
                            }
                            break;
                        default:
                            rollover = -1;
                            break;
                    }
                    switch (rollover) {
                        case 0:
                            day = (1 + Integer.valueOf(day)) + "";
                            break;
                        case 1:
                            month = (1 + Integer.valueOf(month)) + "";
                            day = (1) + "";
                            break;
                        case 2:
                            year = (1 + Integer.valueOf(year)) + "";
                            month = (1) + "";
                            day = (1) + "";
                            break;
                        default:
                            break;
                    }
                }
                // After midnight both hour and minutes reset, whichever date branch ran.
                hour = "00";
                nextMin = "00";
            }
        }
        return year + "-" + month + "-" + day + " " + hour + ":" + nextMin;
    }


    /**
     * 获取相对（与现在）的时间或者指定时间的字符串
     */
    public static String formatRelativeTime(long time, boolean relative, Context context) {
        // A zero timestamp yields a single space, not an empty string.
        if (time == 0) return " ";
        Date date = new Date(time);

        // This full text is the result when relative is false, or when the time falls outside the
        // three labelled days.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String todayString = format.format(date);

        //今天
        final Calendar c = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        today.set(Calendar.YEAR, c.get(Calendar.YEAR));
        today.set(Calendar.MONTH, c.get(Calendar.MONTH));
        today.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
        today.set(Calendar.HOUR_OF_DAY, 00);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        //昨天
        Calendar yesterday = Calendar.getInstance();
        yesterday.set(Calendar.YEAR, c.get(Calendar.YEAR));
        yesterday.set(Calendar.MONTH, c.get(Calendar.MONTH));
        // Calendar is lenient by default, so day 0 or a day past the month's end rolls into the
        // adjacent month. On the 1st, for example, yesterday becomes the last day of the previous
        // month.
        yesterday.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - 1);
        yesterday.set(Calendar.HOUR_OF_DAY, 00);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);
        //明天
        Calendar nextDay = Calendar.getInstance();
        nextDay.set(Calendar.YEAR, c.get(Calendar.YEAR));
        nextDay.set(Calendar.MONTH, c.get(Calendar.MONTH));
        nextDay.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 1);
        nextDay.set(Calendar.HOUR_OF_DAY, 00);
        nextDay.set(Calendar.MINUTE, 0);
        nextDay.set(Calendar.SECOND, 0);

        Calendar nextDay2 = Calendar.getInstance();
        nextDay2.set(Calendar.YEAR, c.get(Calendar.YEAR));
        nextDay2.set(Calendar.MONTH, c.get(Calendar.MONTH));
        nextDay2.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 2);
        nextDay2.set(Calendar.HOUR_OF_DAY, 00);
        nextDay2.set(Calendar.MINUTE, 0);
        nextDay2.set(Calendar.SECOND, 0);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The window checks use strict before/after, so a time exactly on a boundary instant gets
        // no label. Example: relative is true and the time is later today, so the result is the
        // localized today label, a space, and "HH:mm".
        if (relative) {
            if (cal.after(today) && cal.before(nextDay)) {
                todayString = todayString.split(" ")[1];
                todayString = CommonUtils2.getString2(context, R.string.LANG_REPEAT_TADAY)
                        + " " + todayString;
            } else if (cal.before(today) && cal.after(yesterday)) {
                todayString = todayString.split(" ")[1];
                todayString = CommonUtils2.getString2(context, R.string.LANG_REPEAT_YESTODAY)
                        + " " + todayString;

            } else if (cal.after(nextDay) && cal.before(nextDay2)) {
                todayString = todayString.split(" ")[1];
                todayString = CommonUtils2.getString2(context, R.string.LANG_REPEAT_TOMORROW)
                        + " " + todayString;
            }
        }
        return todayString;
    }

    /**
     * 返回“年 月 日 当月第几个星期 星期几 是否工作日”格式的字符串
     */
    public static String formatDateDetail(String dataString, Context ctx) {
        String week = null;
        int what = 0;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CANADA);
        Date date = null;
        try {
            // Only the text before the first space is parsed, so a trailing time part is accepted.
            date = simpleDateFormat.parse(dataString.split(" ")[0]);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Year, month and day are cut from the input text rather than the parsed date, so they
        // keep the padding they were given.
        String year = dataString.split("-")[0];
        String month = dataString.split("-")[1];
        String day = dataString.split("-")[2].split(" ")[0];
        // DAY_OF_WEEK_IN_MONTH counts 7-day blocks from the 1st: days 1–7 give 1, days 8–14 give
        // 2, and so on up to 5 for days 29–31.
        what = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH) + 1 - 1;
        switch (what) {

            case 1:
                week = "1";
                break;
            case 2:
                week = "2";
                break;
            case 3:
                week = "3";
                break;
            case 4:
                week = "4";
                break;
            case 5:
                week = "5";
                break;

        }
        String isWeekdayAndWeekend = "工作日";
        // Saturday and Sunday are the only non-working days; no holiday table is consulted.
        if (cal.get(Calendar.DAY_OF_WEEK) == 1 || cal.get(Calendar.DAY_OF_WEEK) == 7) {
            isWeekdayAndWeekend = "非工作日";
        }

        switch (String.valueOf(cal.get(Calendar.DAY_OF_WEEK))) {
            case "1":
                week +=" " + "1";
                break;
            case "2":
                week +=" " + "2";
                break;
            case "3":
                week +=" " + "3";
                break;
            case "4":
                week +=" " +  "4";
                break;
            case "5":
                week +=" " + "5";
                break;
            case "6":
                week +=" " + "6";
                break;
            case "7":
                week +=" " + "7";
                break;
        }

        Log.d("工具类：",year + " " + month + " " + day + " " + week + " "+isWeekdayAndWeekend);
        // Example: "2024-03-05" gives "2024 03 05 1 3 工作日", the first Tuesday of March.
        return year + " " + month + " " + day + " " + week + " "+isWeekdayAndWeekend;
    }

    /**
     * 根据英文日期格式给出相对时间显示（昨天，今天，明天）
     */
    public static String getRelativeDayName(String dataString, Context context) {
        // Stays "" when dataString is none of the three days.
        String ysday = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Calendar cal = Calendar.getInstance();
        // Yesterday and tomorrow are found by shifting now by 24 hours and comparing as yyyy-MM-dd
        // strings. dataString must therefore be in exactly that zero-padded form, with no time
        // part.
        cal.setTime(new Date(cal.getTime().getTime() - 24 * 60 * 60 * 1000));
        String before = simpleDateFormat.format(cal.getTime()); // 得到前一天的日期
        if (dataString.equals(before)) {
            System.out.println("yesterday " + simpleDateFormat.format(cal.getTime()));
            ysday = CommonUtils2.getString2(context, R.string.LANG_REPEAT_YESTODAY);
        } else {
            cal = Calendar.getInstance();
            String today = simpleDateFormat.format(cal.getTime());
            if (dataString.equals(today)) {
                System.out.println("today " + simpleDateFormat.format(cal.getTime()));
                ysday = CommonUtils2.getString2(context, R.string.LANG_REPEAT_TADAY);
            } else {
                cal = Calendar.getInstance();
                cal.setTime(new Date(cal.getTime().getTime() + 24 * 60 * 60 * 1000));
                String tomorrow = simpleDateFormat.format(cal.getTime());
                if (dataString.equals(tomorrow)) {
                    System.out.println("tomorrow " + simpleDateFormat.format(cal.getTime()));
                    ysday = CommonUtils2.getString2(context, R.string.LANG_REPEAT_TOMORROW);
                }
            }
        }
        return ysday;
    }

    /**
     * 返回“年 月 日 星期几”格式的字符串
     */
    public static String formatDateWithWeekday(String dataString, Context ctx) {
        // Uses the default locale, unlike the Locale.CANADA format in formatDateDetail.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = simpleDateFormat.parse(dataString.split(" ")[0]);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        String year = dataString.split("-")[0];
        String month = dataString.split("-")[1];
        String day = dataString.split("-")[2].split(" ")[0];

        // Output is "year month day weekday". For example, "2024-03-05 10:00" gives "2024 03 05
        // 3".
        switch (String.valueOf(cal.get(Calendar.DAY_OF_WEEK))) {
            case "1":
                dataString = year + " " + month + " " + day + " " + "1";
                break;
            case "2":
                dataString = year + " " + month + " " + day + " " + "2";
                break;
            case "3":
                dataString = year + " " + month + " " + day + " " + "3";
                break;
            case "4":
                dataString = year + " " + month + " " + day + " " + "4";
                break;
            case "5":
                dataString = year + " " + month + " " + day + " " + "5";
                break;
            case "6":
                dataString = year + " " + month + " " + day + " " + "6";
                break;
            case "7":
                dataString = year + " " + month + " " + day + " " + "7";
                break;
        }

        return dataString;
    }


    /**
     * 比较前后两个时间，返回两个时间的天数差值
     */
    public static int daysBetween(Date smdate, Date bdate) {
        int between_days = 0;
        if (smdate != null && bdate != null) {
            // Integer division truncates, so 36 hours gives 1. The value is cast to int before
            // abs, which makes the argument order irrelevant. If either date is null, the result
            // is 0.
            long between_days2 = (smdate.getTime() - bdate.getTime()) / (1000 * 3600 * 24);
            between_days = Math.abs((int) between_days2);
            Log.d("用户设置开始时间与当前时间差值：",between_days + "");
        }
        return between_days;
    }


    /**
     * 该方法判断是否为周六日
     *
     * @param cal
     * @return
     */
    public static boolean isWeekend(Calendar cal) {
        // Shifts DAY_OF_WEEK down by one, so Sunday (1) becomes 0 and Saturday (7) becomes 6.
        int week = cal.get(Calendar.DAY_OF_WEEK) - 1;
        return week == 6 || week == 0 ? true : false;
    }

    /**
     * 根据字符串获取播报哪个月第几个的信息
     */
    public static String getRepeatOrdinal(Context context, String repeatOrdinal) {
        String ordinal = null;
        // parseInt throws NumberFormatException for non-numeric text. Numbers outside 1–5 leave
        // the result null.
        switch (Integer.parseInt(repeatOrdinal)) {

            case 1:
                ordinal = CommonUtils2.getString2(context, R.string.LANG_REPEAT_First);
                break;
            case 2:
                ordinal = CommonUtils2.getString2(context, R.string.LANG_REPEAT_Scend);
                break;
            case 3:
                ordinal = CommonUtils2.getString2(context, R.string.LANG_REPEAT_Third);
                break;

            case 4:
                ordinal = CommonUtils2.getString2(context, R.string.LANG_REPEAT_Forth);
                break;

            case 5:
                ordinal = CommonUtils2.getString2(context, R.string.LANG_REPEAT_Fifth);
                break;
        }
        return ordinal;
    }

    /**
     * 根据字符串数字获取星期几的名称
     */
    public static String getRepeatWeekdayName(Context context, String weekdayName) {
        String day = null;
        // "1" is Sunday through "7" Saturday, matching Calendar.DAY_OF_WEEK. Any other text
        // returns null.
        if ("1".equals(weekdayName)) {
            day = CommonUtils2.getString2(context, R.string.LANG_REPEAT_Sunday);
        } else if ("2".equals(weekdayName)) {
            day = CommonUtils2.getString2(context, R.string.LANG_REPEAT_Monday);
        } else if ("3".equals(weekdayName)) {
            day = CommonUtils2.getString2(context, R.string.LANG_REPEAT_Tuesday);
        } else if ("4".equals(weekdayName)) {
            day = CommonUtils2.getString2(context, R.string.LANG_REPEAT_Wednesday);
        } else if ("5".equals(weekdayName)) {
            day = CommonUtils2.getString2(context, R.string.LANG_REPEAT_Thursday);
        } else if ("6".equals(weekdayName)) {
            day = CommonUtils2.getString2(context, R.string.LANG_REPEAT_Friday);
        } else if ("7".equals(weekdayName)) {
            day = CommonUtils2.getString2(context, R.string.LANG_REPEAT_Saturday);
        }
        return day;
    }

    /**
     * 给出一个英文日期，及自定义周几，然后返回该日期中符合指定周几的所有日期的字符串
     */
    public static String[] getMatchingDates(Context context, String startDate, String endDate, String ordinal, String repeatWeekday) {
        List<String> dateList = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Despite its name, endTime holds startDate minus one day. The loop adds a day before
            // its first check, so startDate itself is the first candidate.
            long endTime = format.parse(startDate).getTime();//毫秒为单位
            endTime -= 24 * 60 * 60 * 1000;
            String day1 = format.format(endTime);
            while (true) {
                Calendar step = Calendar.getInstance();
                step.setTime(format.parse(day1));
                step.add(Calendar.DAY_OF_MONTH, 1);
                Date date2 = step.getTime();
                day1 = format.format(date2);
                // The lexicographic comparison matches chronological order only for zero-padded
                // yyyy-MM-dd text. endDate is inclusive, and an endDate before startDate gives an
                // empty array.
                if (day1.compareTo(endDate) > 0) {
                    break;
                }
                // repeatWeekday is a string of weekday digits checked by substring. For example,
                // "26" selects Mondays and Fridays.
                if (repeatWeekday.indexOf(getDayOfWeek(date2).toString()) != -1) {
                    System.out.println(day1);// 打印

                    Log.d("所有的星期：",day1 + " " + formatDateDetail(day1, context).split(" ")[3] + " " + ordinal);
                    // The fourth token is the week-of-month ordinal. Trace: startDate 2024-03-01,
                    // endDate 2024-03-31, ordinal "1" and repeatWeekday "3" yield only 2024-03-05.
                    if (formatDateDetail(day1, context).split(" ")[3].equals(ordinal)) {
                        Log.d("符合每个月第几个星期的数据：",day1 + "");
                        dateList.add(day1);
                    }

                }
            }
        } catch (ParseException e) {
            // A parse failure ends the loop, and the dates collected up to that point are still
            // returned.
            e.printStackTrace();
        }

        // List to Array
        String[] arra = new String[dateList.size()];
        dateList.toArray(arra);
        return arra;

    }


    /**
     * Returns 1 for Sunday through 7 for Saturday. The boxed Integer lets getMatchingDates call
     * toString on it.
     */
    public static Integer getDayOfWeek(Date oDate) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(oDate);
        return instance.get(Calendar.DAY_OF_WEEK);
    }

}
