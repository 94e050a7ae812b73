/*
 * Computes when stored reminder schedules next fire, when their repetition ends, and whether a
 * reminder is due today, and builds localized repeat and reminder labels. getDueCalendarEvents
 * reads every schedule from NaviDatabaseHelper and uses getStopTime, which may call
 * getRepeatEndTime, to find each end date. It then moves each model's start time to its next
 * occurrence on or after today and keeps the ones that pass isWithinWindow. scheduleRemind runs
 * through getRemindTime and isNotStopped before sendRemind delivers the reminder through
 * TripSendManager or DialogActivity. The date helpers addToTime, truncateToDay and
 * combineDateAndTime return 0 when DateUtil parsing fails. Instance methods are reached through
 * the lazily created getInstance singleton, which also holds the calendarService listener.
 */
package com.priratia.svwentrynaviapp.calendar;

import android.content.Context;
import android.content.Intent;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.fromhu.TripSendManager;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.DateUtil;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 日程工具类
 */
public class CalendarUtils {

    /**
     * Tag passed to every Logger.logDebug call made by instance methods; the static helpers log
     * under their own tag or none.
     */
    private String logTag = "Dev_CalendarUtils";
    /**
     * Holds the single instance that getInstance creates on first use. Instance methods call each
     * other through getInstance(), so they all share this object and its calendarService field.
     */
    private static CalendarUtils instance = null;
    public static boolean dialogShowing = false;
    /**
     * Listener that sendRemind calls with the due reminders when DialogActivity.isShowing is true.
     * It starts out null.
     */
    public CalendarService.OnRemindListener calendarService;
    private CalendarUtils() {
    }

    /**
     * 单例模式
     */
    public static CalendarUtils getInstance(){
        // The first call creates the instance, and every later call returns that same object.
        if (instance == null)
            instance = new CalendarUtils();
        return instance;
    }


    /**
     * 获得重复次数 text
     */
    public static String getRepeatText(int repeatNum,Context context) {
        // Builds the "every" prefix of a repeat label from the count. A count of 0 gives an empty
        // string and 1 gives the lang_REPEAT_SD_Every text alone. Any other value, including a
        // negative one, appends a space and the number, so 3 gives that text followed by " 3".
        String resultText = "";
        switch(repeatNum){
            case 0:
                break;
            case 1:
                resultText = CommonUtils2.getString2(context,R.string.lang_REPEAT_SD_Every);
                break;
            default:
                resultText = CommonUtils2.getString2(context,R.string.lang_REPEAT_SD_Every) + " "+ repeatNum;
                break;
        }
        return resultText;
    }

    /**
     * 获取重复单位
     */
    public static String getRepeatUnit(int repeatType, int repeatNum,
                               Context context) {
        // Chooses a unit string by repeatType 0 to 3. It takes the plural resource when repeatNum
        // is above 1 and the singular one otherwise. Any other repeatType leaves the result empty,
        // which the description builders treat as no description.
        String resultText = "";
        switch (repeatType) {
            case 0:
                if(repeatNum > 1)
                    resultText = CommonUtils2.getString2(context, R.string.LANG_FREQUENCY_days);
                else
                    resultText = CommonUtils2.getString2(context, R.string.lang_BEGINTIME_DAY_LetterD);
                break;
            case 1:
                if (repeatNum > 1)
                    resultText = CommonUtils2.getString2(context, R.string.LANG_FREQUENCY_weeks);
                else
                    resultText = CommonUtils2.getString2(context, R.string.lang_FREQUENCY_weeks);
                break;
            case 2:
                if(repeatNum > 1)
                    resultText = CommonUtils2.getString2(context, R.string.lang_BEGINTIME_GEMONTHs);
                else
                    resultText = CommonUtils2.getString2(context, R.string.lang_BEGINTIME_GEMONTH);
                break;
            case 3:
                if (repeatNum > 1)
                    resultText = CommonUtils2.getString2(context, R.string.LANG_FREQUENCY_years);
                else
                    resultText = CommonUtils2.getString2(context, R.string.lang_FREQUENCY_year);
                break;
            default:
                break;
        }
        return resultText;
    }

    /**
     * 获得重复描述
     */
    public static String getRepeatDescription(int repeatType,int repeatNum, Context context) {
        String resultText = "";
        // Both parts must be non-empty, so a repeatNum of 0 or an unknown repeatType yields "". In
        // the Chinese-locale branch a count of 1 joins text and unit with no space. Every other
        // case puts one space between them, so repeatNum 2 gives the every-text, " 2", a space and
        // the plural unit.
        if(!getRepeatText(repeatNum,context).equals("") && !getRepeatUnit(repeatType,repeatNum,context).equals("")){
            if(!CommonUtils2.isNotChineseLocale(context)) {
                if(repeatNum == 1)
                    resultText = getRepeatText(repeatNum, context) + getRepeatUnit(repeatType, repeatNum, context);
                else
                    resultText = getRepeatText(repeatNum, context) + " " + getRepeatUnit(repeatType, repeatNum, context);
            }
            else{
                resultText = getRepeatText(repeatNum, context) + " " + getRepeatUnit(repeatType, repeatNum, context);
            }
        }
        return resultText;
    }

    /**
     * 格式化日程描述
     */
    public static String getFormattedRepeatDescription(int repeatType,int repeatNum, Context context) {
        String resultText = "";
        // Joins text and unit exactly as getRepeatDescription does. The joined phrase then fills
        // the first format specifier of the LANG_REPEAT_SD_Text resource through String.format.
        if(!getRepeatText(repeatNum,context).equals("") && !getRepeatUnit(repeatType,repeatNum,context).equals("")){
            if(!CommonUtils2.isNotChineseLocale(context)){
                if(repeatNum == 1)
                    resultText = String.format(CommonUtils2.getString2(context,R.string.LANG_REPEAT_SD_Text),getRepeatText(repeatNum,context) + getRepeatUnit(repeatType, repeatNum, context));
                else
                    resultText = String.format(CommonUtils2.getString2(context,R.string.LANG_REPEAT_SD_Text),getRepeatText(repeatNum,context) + " " + getRepeatUnit(repeatType, repeatNum, context));
            }
            else{
                resultText = String.format(CommonUtils2.getString2(context,R.string.LANG_REPEAT_SD_Text),getRepeatText(repeatNum,context) + " " + getRepeatUnit(repeatType, repeatNum, context));
            }
        }
        return resultText;
    }

    /**
     * 返回自定义提醒时间
     */
    public static String getSelfDefinedRemindText(String remindSelf,Context context) {
        // remindSelf holds space-separated numbers: one token is minutes, two are hours and
        // minutes, and three are days, hours and minutes. With four or more tokens no branch runs
        // and the method returns null. Tokens are parsed with Integer.parseInt, so a non-numeric
        // token throws NumberFormatException. So does the single empty token that an empty string
        // splits into.
        String resultText = null;
        int selfNum = 0;
        if (remindSelf.split(" ").length == 1) {
            selfNum = Integer.parseInt(remindSelf);
            // Values above 1 take the plural minute resource, while 1, 0 and negatives take the
            // singular one. For "45" the result is the self-defined label, "(45 ", the plural
            // minute text and ")".
            if (selfNum > 1)
                 resultText = CommonUtils2.getString2(context, R.string.LANG_REMINDER_self_defined) + "(" + remindSelf + " " + CommonUtils2.getString2(context,R.string.LANG_REMINDER_Text_Minute_s) + ")";
            else
                resultText = CommonUtils2.getString2(context, R.string.LANG_REMINDER_self_defined) + "(" + remindSelf + " " + CommonUtils2.getString2(context,R.string.LANG_REMINDER_Text_Minute) + ")";
        }
        else if(remindSelf.split(" ").length == 2){
            // Each zero part is skipped, and each non-zero part adds its number, its unit and a
            // trailing space after the opening "( ". For "2 0" the result is the label, "( 2 ",
            // the plural hour text, a space and ")".
            resultText = CommonUtils2.getString2(context, R.string.LANG_REMINDER_self_defined) + "( ";
            if(!remindSelf.split(" ")[0].equals("0")){
                selfNum = Integer.parseInt(remindSelf.split(" ")[0]);
                if(selfNum > 1)
                    resultText = resultText + remindSelf.split(" ")[0] + " " + CommonUtils2.getString2(context,R.string.LANG_REMINDER_Text_Hours_s) + " ";
                else
                    resultText = resultText + remindSelf.split(" ")[0] + " " + CommonUtils2.getString2(context,R.string.LANG_REMINDER_Text_Hours) + " ";
            }
            if(!remindSelf.split(" ")[1].equals("0")){
                selfNum = Integer.parseInt(remindSelf.split(" ")[1]);
                if(selfNum > 1)
                    resultText = resultText + remindSelf.split(" ")[1] + " " + CommonUtils2.getString2(context,R.string.LANG_REMINDER_Text_Minute_s) + " ";
                else
                    resultText = resultText + remindSelf.split(" ")[1] + " " + CommonUtils2.getString2(context,R.string.LANG_REMINDER_Text_Minute) + " ";
            }
            // When both parts are "0", nothing was added above, so an explicit "0" plus the minute
            // text keeps the parentheses from being empty. The test compares strings, so "00" is
            // not treated as zero here and is printed as a count.
            if((remindSelf.split(" ")[0]).equals("0") && remindSelf.split(" ")[1].equals("0"))
                resultText = resultText + "0 " + CommonUtils2.getString2(context,R.string.LANG_REMINDER_Text_Minute);
            resultText = resultText + ")";
        }
        else if(remindSelf.split(" ").length == 3){
            // Uses the same scheme with a leading day part that takes LANG_FREQUENCY_days or
            // LANG_FREQUENCY_day. For "1 0 30" the text is "( 1 ", the singular day text, " 30 ",
            // the plural minute text, " " and ")".
            resultText = CommonUtils2.getString2(context, R.string.LANG_REMINDER_self_defined) + "( ";
            if(!remindSelf.split(" ")[0].equals("0")){
                selfNum = Integer.parseInt(remindSelf.split(" ")[0]);
                if(selfNum > 1)
                    resultText = resultText +remindSelf.split(" ")[0] + " " + CommonUtils2.getString2(context,R.string.LANG_FREQUENCY_days) + " ";
                else
                    resultText = resultText +remindSelf.split(" ")[0] + " " + CommonUtils2.getString2(context,R.string.LANG_FREQUENCY_day) + " ";
            }
            if(!remindSelf.split(" ")[1].equals("0")){
                selfNum = Integer.parseInt(remindSelf.split(" ")[1]);
                if(selfNum > 1)
                    resultText = resultText + remindSelf.split(" ")[1] + " " + CommonUtils2.getString2(context,R.string.LANG_REMINDER_Text_Hours_s) + " ";
                else
                    resultText = resultText + remindSelf.split(" ")[1] + " " + CommonUtils2.getString2(context,R.string.LANG_REMINDER_Text_Hours) + " ";
            }
            if(!remindSelf.split(" ")[2].equals("0")){
                selfNum = Integer.parseInt(remindSelf.split(" ")[2]);
                if(selfNum > 1)
                    resultText = resultText + remindSelf.split(" ")[2] + " " + CommonUtils2.getString2(context,R.string.LANG_REMINDER_Text_Minute_s) + " ";
                else
                    resultText = resultText + remindSelf.split(" ")[2] + " " + CommonUtils2.getString2(context,R.string.LANG_REMINDER_Text_Minute) + " ";
            }
            // Only when all three parts are the string "0" is the explicit zero-minute text added.
            if(remindSelf.split(" ")[0].equals("0") && (remindSelf.split(" ")[1]).equals("0") && (remindSelf.split(" ")[2]).equals("0"))
                resultText = resultText + "0 " + CommonUtils2.getString2(context,R.string.LANG_REMINDER_Text_Minute);
            resultText = resultText + ")";
        }
        return resultText;
    }

    /**
     * 格式化重复时间
     *    根据重复次数，重复中止时间
     */
    public long getRepeatEndTime(Context context, int i,List<ReminderModel> listCalendar, long reptTime){
        // Returns the date of the last occurrence when a schedule repeats stopNum times, counting
        // reptTime itself as the first occurrence, so most branches add stopNum - 1 steps.
        // getRepeatNum picks the branch: 1 daily, 2 and 3 day-by-day scans using
        // DateUtil.isWeekend, 4 weekly, 5 matched dates from getMatchingDates, 6 monthly, 7 yearly
        // and 8 the custom "type,interval" data. Any other kind returns -1. getStopTime calls it
        // with the schedule's own start time.
        long resultTime = -1;
        // The count is stored as a string and parsed here, so a non-numeric value throws
        // NumberFormatException before any branch runs.
        int stopNum = Integer.parseInt((listCalendar.get(i)).getStoprepeatCount());
        Date startDate = null;
        Date addDate = null;
        try {
            // Both dates are reduced to day precision so that daysBetween counts whole days. The
            // resulting days value is used only by branch 5, to shift the matched date by the same
            // offset that reptTime has from the start.
            startDate = DateUtil.normalizeDate(listCalendar.get(i).getStarttime(), "yyyy-MM-dd");
            addDate = DateUtil.normalizeDate(reptTime, "yyyy-MM-dd");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //日期差
        int days = DateUtil.daysBetween(startDate, addDate);
        switch ((listCalendar.get(i)).getRepeatNum()) {
            case 1:
                Logger.logDebug(logTag,"1：" + DateUtil.formatMillis(reptTime, "yyyy-MM-dd HH:mm") + "2: "
                        + DateUtil.formatMillis(addToTime(stopNum, reptTime, 0), "yyyy-MM-dd HH:mm"));
                // A reptTime on the 10th with a count of 3 gives occurrences on the 10th, 11th and
                // 12th, so 2 days are added.
                resultTime = addToTime(stopNum - 1, reptTime, 0);
                return resultTime;
            case 2:
                Calendar cal = Calendar.getInstance();
                // stopNum grows by one for each day that isWeekend accepts, which lengthens the
                // loop. As a result the original count of other days is visited, and the last day
                // visited is the result. If isWeekend is true on Saturday and Sunday, a Friday
                // start with a count of 3 visits Friday through Tuesday and returns Tuesday. A
                // count of 0 skips the loop and returns the current time.
                for(int k = 0;k < stopNum;k++){
                    cal.setTimeInMillis(addToTime(k,reptTime,0));
                    if(DateUtil.isWeekend(cal)){
                        stopNum += 1;
                    }
                    Logger.logDebug(logTag,"stopNum:"+stopNum);
                }
                Logger.logDebug(logTag,"stop repeat:"+DateUtil.formatMillis(cal.getTimeInMillis(),"yyyy-MM-dd"));
                return cal.getTimeInMillis();
            case 3:
                Calendar cal2 = Calendar.getInstance();
                // Mirrors the branch above: days on which isWeekend is false lengthen the loop, so
                // only days it accepts are counted toward the original stopNum.
                for(int k = 0;k < stopNum;k++){
                    cal2.setTimeInMillis(addToTime(k,reptTime,0));
                    if(!DateUtil.isWeekend(cal2)){
                        stopNum += 1;
                    }
                    Logger.logDebug(logTag,"stopNum:"+stopNum);
                }
                Logger.logDebug(logTag,"stop repeat::"+DateUtil.formatMillis(cal2.getTimeInMillis(),"yyyy-MM-dd"));
                return cal2.getTimeInMillis();
            case 4:
                // Weekly repeats end (stopNum - 1) * 7 days after reptTime, so a count of 4 ends
                // 21 days later.
                resultTime = addToTime((stopNum -1) * 7, reptTime, 0);
                return resultTime;
            case 5:
                String day;
                Logger.logDebug(logTag,"count");
                String[] dateList = new String[0];
                int l = 1;
                // The search runs from the schedule's start day to a date l years later. l grows
                // by one each pass until getMatchingDates returns at least stopNum dates. It is
                // given fields 3 and 4 of formatDateDetail for the start day.
                while(dateList.length < stopNum){
                    day = DateUtil.formatMillis((listCalendar.get(i)).getStarttime(), "yyyy-MM-dd");
                    String  year = DateUtil.formatMillis(getInstance().addToTime(l,(listCalendar.get(i)).getStarttime(),2),"yyyy-MM-dd");
                    String dateDetail = DateUtil.formatDateDetail(DateUtil.formatMillis((listCalendar.get(i)).getStarttime(), "yyyy-MM-dd"),context);
                    String how = dateDetail.split(" ")[3];
                    String xq = dateDetail.split(" ")[4];
                    dateList =  DateUtil.getMatchingDates(context,day,year,how,xq);
                    l++;
                }
                Logger.logDebug(logTag,"dateList.lenth" + dateList.length);
                try {
                    //取回提醒日期
                    Logger.logDebug(logTag,"return stop repeat time ：" + DateUtil.parseToMillis(dateList[stopNum - 1],"yyyy-MM-dd") + " " + dateList[stopNum - 1]);
                    // The stopNum-th matching date, parsed at midnight, is shifted by -days so it
                    // keeps reptTime's offset from the start. A parse failure returns 0.
                    resultTime = getInstance().addToTime(-days, (DateUtil.parseToMillis(dateList[stopNum - 1],"yyyy-MM-dd")), 0);
                    return resultTime;
                } catch (ParseException e) {
                    e.printStackTrace();
                    return 0;
                }
            case 6:
                // Branches 6 and 7 use addToTime units 1 (months) and 2 (years). Calendar clamps
                // the day of the month, so a monthly start on the 31st with a count of 2 lands on
                // the last day of the next month when that month is shorter.
                resultTime = addToTime(stopNum - 1, reptTime, 1);
                return resultTime;
            case 7:
                resultTime = addToTime(stopNum - 1, reptTime, 2);
                return resultTime;
            case 8:
                String[] selfrepeat;
                // selfdefinedData is "type,interval": type 0 steps days, 1 steps interval * 7
                // days, 2 steps months and 3 steps years. For "1,2" with a count of 3, the end is
                // (3 - 1) * 7 * 2 = 28 days after reptTime. An unknown type leaves the result at
                // -1.
                selfrepeat = listCalendar.get(i).getSelfdefinedData().split(",");
                switch (Integer.parseInt(selfrepeat[0])) {
                    case 0:
                        resultTime = addToTime((stopNum -1)*Integer.parseInt(selfrepeat[1]), reptTime, 0);
                        break;
                    case 1:
                        resultTime = addToTime(((stopNum -1)*7)*Integer.parseInt(selfrepeat[1]), reptTime, 0);
                        break;
                    case 2:
                        resultTime = addToTime((stopNum -1)*Integer.parseInt(selfrepeat[1]), reptTime, 1);
                        break;
                    case 3:
                        resultTime = addToTime((stopNum -1)*Integer.parseInt(selfrepeat[1]), reptTime, 2);
                        break;
                }
                return resultTime;
        }
        return resultTime;
    }

    /**
     * 重复的日程获取日程的结束时间
     */
    public long getRepeatEndTimeFromFirst(Context context, int i,List<ReminderModel> ListCalendar, long remindTime){
        // Uses the same branches as getRepeatEndTime, but remindTime is not counted as an
        // occurrence, so each branch takes stopNum steps past it instead of stopNum - 1. A daily
        // count of 3 from the 10th therefore ends on the 13th. isNotStopped uses this result to
        // decide whether a counted repeat is over.
        long resultTime = -1;
        int stopNum = Integer.parseInt((ListCalendar.get(i)).getStoprepeatCount());
        Date startDate = null;
        Date addDate = null;
        try {
            startDate = DateUtil.normalizeDate(ListCalendar.get(i).getStarttime(), "yyyy-MM-dd");
            addDate = DateUtil.normalizeDate(remindTime, "yyyy-MM-dd");
        } catch(ParseException e) {
            e.printStackTrace();
        }
        //日期差
        int days = DateUtil.daysBetween(startDate, addDate);
        switch ((ListCalendar.get(i)).getRepeatNum()) {
            case 1:
                Logger.logDebug(logTag,"1：" + DateUtil.formatMillis(remindTime, "yyyy-MM-dd HH:mm") + "2: "
                        + DateUtil.formatMillis(addToTime(stopNum, remindTime, 0), "yyyy-MM-dd HH:mm"));
                resultTime = addToTime(stopNum, remindTime, 0);
                return resultTime;
            case 2:
                Logger.logDebug(logTag,"2");
                Calendar cal = Calendar.getInstance();
                // The scan starts one day after remindTime, since k starts at 1, and stopNum grows
                // for each day isWeekend accepts. The result is therefore the stopNum-th following
                // day that isWeekend rejects.
                for(int k = 1;k <= stopNum;k++){
                    cal.setTimeInMillis(addToTime(k,remindTime,0));
                    if(DateUtil.isWeekend(cal)){
                        stopNum += 1;
                    }
                    Logger.logDebug(logTag,"stopNum:"+stopNum);
                }
                Logger.logDebug(logTag,DateUtil.formatMillis(cal.getTimeInMillis(),"yyyy-MM-dd"));
                return cal.getTimeInMillis();
            case 3:
                Logger.logDebug(logTag,"3");
                Calendar cal2 = Calendar.getInstance();
                // Mirrors the scan above: days isWeekend rejects lengthen the loop, so the result
                // is the stopNum-th following day it accepts.
                for(int k = 1;k <= stopNum;k++){
                    cal2.setTimeInMillis(addToTime(k,remindTime,0));
                    if(!DateUtil.isWeekend(cal2)){
                        stopNum += 1;
                    }
                    Logger.logDebug(logTag,"stopNum:"+stopNum);
                }
                Logger.logDebug(logTag,DateUtil.formatMillis(cal2.getTimeInMillis(),"yyyy-MM-dd"));
                return cal2.getTimeInMillis();
            case 4:
                Logger.logDebug(logTag,"4");
                // A count of 3 ends 21 days after remindTime, one week more than getRepeatEndTime
                // gives for the same count.
                resultTime = addToTime(stopNum * 7, remindTime, 0);
                return resultTime;
            case 5:
                Logger.logDebug(logTag,"5");
                String day;
                String[] dateList = new String[0];
                int l = 1;
                // The loop needs stopNum + 1 matching dates, because the read below uses index
                // stopNum, one place further than getRepeatEndTime reads.
                while(dateList.length <= stopNum){
                    day = DateUtil.formatMillis((ListCalendar.get(i)).getStarttime(), "yyyy-MM-dd");
                    String  year = DateUtil.formatMillis(getInstance().addToTime(l,(ListCalendar.get(i)).getStarttime(),2),"yyyy-MM-dd");
                    String dateDetail = DateUtil.formatDateDetail(DateUtil.formatMillis((ListCalendar.get(i)).getStarttime(), "yyyy-MM-dd"),context);
                    String how = dateDetail.split(" ")[3];
                    String xq = dateDetail.split(" ")[4];
                    dateList =  DateUtil.getMatchingDates(context,day,year,how,xq);
                    l++;
                }
                Logger.logDebug(logTag,"dateList lenth" + dateList.length);
                try {
                    //取回提醒日期
                    Logger.logDebug(logTag,DateUtil.parseToMillis(dateList[stopNum],"yyyy-MM-dd") + " " + dateList[stopNum]);
                    resultTime = getInstance().addToTime(-days, DateUtil.parseToMillis(dateList[stopNum],"yyyy-MM-dd"), 0);
                    return  resultTime;
                } catch (ParseException e) {
                    e.printStackTrace();
                    return 0;
                }
            case 6:
                Logger.logDebug(logTag,"6");
                // Monthly and yearly repeats end stopNum months or years after remindTime, subject
                // to Calendar's day clamping in shorter months.
                resultTime = addToTime(stopNum, remindTime, 1);
                return resultTime;
            case 7:
                Logger.logDebug(logTag,"7");
                resultTime = addToTime(stopNum, remindTime, 2);
                return resultTime;
            case 8:
                Logger.logDebug(logTag,"8");
                String[] selfrepeat;
                // Custom ends multiply the full count by the interval, so "0,5" with a count of 2
                // ends 10 days after remindTime. An unknown type returns -1.
                selfrepeat = ListCalendar.get(i).getSelfdefinedData().split(",");
                switch (Integer.parseInt(selfrepeat[0])) {
                    case 0:
                        resultTime = addToTime(stopNum*Integer.parseInt(selfrepeat[1]), remindTime, 0);
                        break;
                    case 1:
                        resultTime = addToTime((stopNum*7)*Integer.parseInt(selfrepeat[1]), remindTime, 0);
                        break;
                    case 2:
                        resultTime = addToTime(stopNum*Integer.parseInt(selfrepeat[1]), remindTime, 1);
                        break;
                    case 3:
                        resultTime = addToTime(stopNum*Integer.parseInt(selfrepeat[1]), remindTime, 2);
                        break;
                }
                return resultTime;
        }
        return  resultTime;
    }


    /**
     * 时间累加
     * @param num 添加的数量
     * @param data 累加对象
     * @param month 单位 0:天 1:月 2:年
     */
    public long addToTime(int num,long data,int month) {
        // Returns data shifted by num units, where month selects 0 for days, 1 for months and 2
        // for years. Any other unit returns the normalized input unchanged, and a negative num
        // steps backwards. The input first goes through DateUtil.normalizeDate with a minute
        // pattern, and a ParseException yields 0. Calendar.add keeps the day inside the target
        // month, so 31 January plus one month gives the last day of February.
        long resultData = 0;
        try {
            //获取添加时间的日期
            Date date = DateUtil.normalizeDate(data, "yyyy-MM-dd HH:mm");
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            switch (month) {
                case 0:
                    //添加天
                    c.add(Calendar.DAY_OF_MONTH, num);
                    break;
                case 1:
                    //添加月
                    c.add(Calendar.MONTH, num);
                    break;
                case 2:
                    //添加年
                    c.add(Calendar.YEAR, num);
                    break;
            }
            Date dt1 = c.getTime();
            resultData = DateUtil.toMillis(dt1);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return resultData;
    }


    /**
     * 获取今天到期 即符合条件的日程
     */
    public List<ReminderModel> getDueCalendarEvents(Context context) {
        // Builds the list of schedules to remind about from every row that queryAllSchedules
        // returns. For repeating schedules, the model's start time is overwritten in place with
        // the next occurrence on or after today, or the last one before the end.
        // combineDateAndTime keeps the original time of day. A schedule is returned only when that
        // date passes isWithinWindow, and the returned models are the queried objects themselves.
        List<ReminderModel> listCalendarDB = new ArrayList<ReminderModel>();
        //获取当前本地日期YYYY-MM-DD
        long currentTime = truncateToDay(Calendar.getInstance().getTimeInMillis());
        NaviDatabaseHelper helper = NaviDatabaseHelper.getInstance(context);
        List<ReminderModel> listCalendar = helper.queryAllSchedules();
        Logger.logDebug(logTag,"currentTime:"+DateUtil.formatMillis(currentTime, "yyyy-MM-dd")+"calendarlist"+listCalendar.size());
        if (listCalendar != null && listCalendar.size() != 0) {
            //遍历日程列表
            for (int i = 0; i < listCalendar.size(); i++) {
                long timeP;
                // getRepeatNum selects the repeat kind named in each case label. Unknown values
                // fall out of the switch, and that schedule is not returned.
                switch (listCalendar.get(i).getRepeatNum()) {
                    case 0://不重复
                        Logger.logDebug(logTag, "one remind insert");
                        // A one-off schedule keeps its start time and is only checked against the
                        // window.
                        if (isWithinWindow(
                                (listCalendar.get(i)).getStarttime())) {
                            Logger.logDebug(logTag, "0time insert success:" + DateUtil.formatMillis(
                                    (listCalendar.get(i)).getStarttime(), "yyyy-MM-dd"));
                            listCalendarDB.add(listCalendar.get(i));
                        }
                        break;

                    case 1://每天
                        Logger.logDebug(logTag, "everyday remind insert");
                        // timeEnd is 0 when the schedule never ends. A start today or later keeps
                        // its own time; otherwise the occurrence is today. If today is past the
                        // end, the end date is used instead, so a start of 1 March 08:00 with an
                        // end of 10 March, seen on 15 March, becomes 10 March 08:00.
                        long timeEnd = getStopTime(i, listCalendar, context);
                        if (currentTime <= truncateToDay(listCalendar.get(i).getStarttime()))
                            listCalendar.get(i).setStarttime(listCalendar.get(i).getStarttime());
                        else if (timeEnd == 0)
                            listCalendar.get(i).setStarttime(combineDateAndTime(currentTime, (listCalendar.get(i)).getStarttime()));
                        else if (currentTime > timeEnd)
                            listCalendar.get(i).setStarttime(combineDateAndTime(timeEnd, (listCalendar.get(i)).getStarttime()));
                        else
                            listCalendar.get(i).setStarttime(combineDateAndTime(currentTime, (listCalendar.get(i)).getStarttime()));
                        if (isWithinWindow(listCalendar.get(i).getStarttime())) {
                            Logger.logDebug(logTag, "1time insert success:" + DateUtil.formatMillis(
                                    (listCalendar.get(i)).getStarttime(), "yyyy-MM-dd"));
                            listCalendarDB.add(listCalendar.get(i));
                        }
                        break;
                    case 2://工作日（周一至周五）
                        Logger.logDebug(logTag, "work day remind insert");
                        long ReminderTime = getStopTime(i, listCalendar, context);
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(currentTime);
                        // A start today or later is kept. Otherwise timeZ walks forward from
                        // today, each step computed from currentTime with a growing j, until
                        // isWeekend is false. That day is used when there is no end or when it is
                        // not after the end.
                        if (currentTime <= truncateToDay(listCalendar.get(i).getStarttime()))
                            listCalendar.get(i).setStarttime(listCalendar.get(i).getStarttime());
                        else {
                            int j = 1;
                            long timeZ = currentTime;
                            while (DateUtil.isWeekend(cal)) {
                                timeZ = getInstance().addToTime(j, currentTime, 0);
                                cal.setTimeInMillis(timeZ);
                                j++;
                            }

                            if (ReminderTime == 0)
                                listCalendar.get(i).setStarttime(combineDateAndTime(timeZ, (listCalendar.get(i)).getStarttime()));
                            else if (timeZ <= ReminderTime)
                                listCalendar.get(i).setStarttime(combineDateAndTime(timeZ, (listCalendar.get(i)).getStarttime()));
                            else {
                                // When the next accepted day lies past the end, the end date is
                                // used if isWeekend is false for it. Otherwise the end is walked
                                // back one day at a time to the nearest earlier day that isWeekend
                                // rejects.
                                cal.setTimeInMillis(ReminderTime);
                                if (DateUtil.isWeekend(cal)) {
                                    timeZ = ReminderTime;
                                    while (DateUtil.isWeekend(cal)) {
                                        timeZ = getInstance().addToTime(-1, timeZ, 0);
                                        cal.setTimeInMillis(timeZ);
                                    }
                                    listCalendar.get(i).setStarttime(combineDateAndTime(timeZ, (listCalendar.get(i)).getStarttime()));
                                } else
                                    listCalendar.get(i).setStarttime(combineDateAndTime(ReminderTime, (listCalendar.get(i)).getStarttime()));
                            }
                        }
                        if (isWithinWindow(listCalendar.get(i).getStarttime())) {
                            Logger.logDebug(logTag, "2time insert success" + DateUtil.formatMillis(
                                    (listCalendar.get(i)).getStarttime(), "yyyy-MM-dd"));
                            listCalendarDB.add(listCalendar.get(i));
                        }
                        break;
                    case 3://周末 周六周日
                        Logger.logDebug(logTag, "weekend remind insert");
                        ReminderTime = getStopTime(i, listCalendar, context);

                        cal = Calendar.getInstance();
                        cal.setTimeInMillis(currentTime);
                        // Mirrors the workday branch with the isWeekend test inverted. Today
                        // advances to the next day isWeekend accepts, and an end date that it
                        // rejects is walked back to the previous day it accepts.
                        if (currentTime <= truncateToDay(listCalendar.get(i).getStarttime()))
                            listCalendar.get(i).setStarttime(listCalendar.get(i).getStarttime());
                        else {
                            int j = 1;
                            long timeZ = currentTime;
                            while (!DateUtil.isWeekend(cal)) {
                                timeZ = getInstance().addToTime(j, currentTime, 0);
                                cal.setTimeInMillis(timeZ);
                                j++;
                            }

                            if (ReminderTime == 0)
                                listCalendar.get(i).setStarttime(combineDateAndTime(timeZ, (listCalendar.get(i)).getStarttime()));

                            else if (timeZ <= ReminderTime)
                                listCalendar.get(i).setStarttime(combineDateAndTime(timeZ, (listCalendar.get(i)).getStarttime()));
                            else {
                                cal.setTimeInMillis(ReminderTime);
                                if (!DateUtil.isWeekend(cal)) {
                                    timeZ = ReminderTime;
                                    while (!DateUtil.isWeekend(cal)) {
                                        timeZ = getInstance().addToTime(-1, timeZ, 0);
                                        cal.setTimeInMillis(timeZ);
                                    }
                                    listCalendar.get(i).setStarttime(combineDateAndTime(timeZ, (listCalendar.get(i)).getStarttime()));
                                } else
                                    listCalendar.get(i).setStarttime(combineDateAndTime(ReminderTime, (listCalendar.get(i)).getStarttime()));
                            }
                        }
                        if (isWithinWindow(listCalendar.get(i).getStarttime())) {
                            Logger.logDebug(logTag, "3time insert success" + DateUtil.formatMillis(
                                    (listCalendar.get(i)).getStarttime(), "yyyy-MM-dd"));
                            listCalendarDB.add(listCalendar.get(i));
                        }
                        break;
                    case 4://每周
                        Logger.logDebug(logTag, "every week remind insert ");
                        ReminderTime = getStopTime(i, listCalendar, context);
                        Date endDate = null;
                        Date addDate = null;
                        try {
                            //查看选择的日期是否已经小于提醒日期
                            long remindTime = truncateToDay(listCalendar.get(i).getStarttime());
                            long remindTimeNow = truncateToDay(currentTime);
                            endDate = DateUtil.normalizeDate(remindTime, "yyyy-MM-dd");
                            addDate = DateUtil.normalizeDate(remindTimeNow, "yyyy-MM-dd");
                            int started = DateUtil.daysBetween(endDate, addDate);
                            if (currentTime <= truncateToDay(listCalendar.get(i).getStarttime()))
                                timeP = listCalendar.get(i).getStarttime();
                            else if (ReminderTime == 0) {
                                if (started % 7 == 0)
                                    timeP = currentTime;
                                else
                                    timeP = getInstance().addToTime(7 - (started % 7), currentTime, 0);
                            } else if (currentTime > ReminderTime) {
                                // Past the end, stopDays is the day count from start to end, and
                                // the end is moved back by stopDays % 7. With stopDays of 17, it
                                // moves back 3 days to the last weekly occurrence.
                                int stopDays = DateUtil.daysBetween(DateUtil.normalizeDate(truncateToDay(listCalendar.get(i).getStarttime()), "yyyy-MM-dd"), DateUtil.normalizeDate(ReminderTime, "yyyy-MM-dd"));
                                if (stopDays % 7 == 0)
                                    timeP = ReminderTime;
                                else
                                    timeP = getInstance().addToTime(-(stopDays % 7), ReminderTime, 0);
                            } else {
                                if (started % 7 == 0)
                                    timeP = currentTime;
                                else {
                                    timeP = getInstance().addToTime(7 - (started % 7), currentTime, 0);
                                    // If the next weekly date reaches the end date, the end-based
                                    // step-back used above replaces it.
                                    if (timeP >= ReminderTime) {
                                        // 解析失败时保留已计算的下一次提醒日期
                                        try {
                                            int stopDays = DateUtil.daysBetween(DateUtil.normalizeDate(truncateToDay(listCalendar.get(i).getStarttime()), "yyyy-MM-dd"), DateUtil.normalizeDate(ReminderTime, "yyyy-MM-dd"));
                                            if (stopDays % 7 == 0) {
                                                timeP = ReminderTime;
                                            } else {
                                                timeP = getInstance().addToTime(-(stopDays % 7), ReminderTime, 0);
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } catch (ParseException e) {
                            // A parse failure in any of the date steps falls back to today as the
                            // occurrence.
                            e.printStackTrace();
                            timeP = currentTime;
                        }

                        // Unlike cases 1 to 3, the start time is rewritten only when the computed
                        // date is inside the window.
                        if (isWithinWindow(timeP)) {
                            Logger.logDebug(logTag, "4time insert success" + DateUtil.formatMillis(
                                    (listCalendar.get(i)).getStarttime(), "yyyy-MM-dd"));
                            listCalendar.get(i).setStarttime(combineDateAndTime(timeP, (listCalendar.get(i)).getStarttime()));
                            listCalendarDB.add(listCalendar.get(i));
                        }
                        break;
                    case 5://每月的第几个周几
                        Logger.logDebug(logTag, "every month week insert");
                        // timeP starts as the schedule's start and is kept when that start is
                        // today or later. ReminderTime is the end date from getStopTime, or 0 for
                        // none.
                        timeP = (listCalendar.get(i)).getStarttime();
                        ReminderTime = getStopTime(i, listCalendar, context);
                        //获取年
                        int year = Integer.parseInt(DateUtil.formatMillis((listCalendar.get(i)).getStarttime(), "yyyy"));
                        boolean isFirst = true;
                        String dateDetail = DateUtil.formatDateDetail(DateUtil.formatMillis((listCalendar.get(i)).getStarttime(), "yyyy-MM-dd"), context);
                        // Fields 3 and 4 of formatDateDetail for the start day are passed to
                        // getMatchingDates, which lists the matching dates for one calendar year
                        // at a time below.
                        String how = dateDetail.split(" ")[3];
                        String xq = dateDetail.split(" ")[4];
                        Logger.logDebug(logTag, "how:" + how + "xq:" + xq);
                        if(currentTime > timeP){
                            // Years are scanned from the start's year onward until a date is
                            // picked. The end check runs before the today check. The first listed
                            // date on or after the end makes the previous listed date the result,
                            // or the first date when it sits at index 0. Otherwise the first date
                            // on or after today is used with the start's time of day. A year with
                            // no qualifying date moves the search to the next year.
                            while(isFirst){
                                String[] dateList = DateUtil.getMatchingDates(context, year + "-01-01", (year + 1) + "-01-01", how, xq);
                                for (int j = 0; j < dateList.length; j++) {
                                    try {
                                        long time = DateUtil.parseToMillis(dateList[j], "yyyy-MM-dd");
                                        if (ReminderTime != 0) {
                                            if(time >= ReminderTime ){
                                                timeP = j>0? DateUtil.parseToMillis(dateList[j-1] ,"yyyy-MM-dd") : DateUtil.parseToMillis(dateList[0],"yyyy-MM-dd");
                                                isFirst = false;
                                                break;
                                            }
                                        }
                                        if (currentTime <= time) {
                                            timeP = combineDateAndTime(time, (listCalendar.get(i)).getStarttime());
                                            isFirst = false;
                                            break;
                                        }

                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                year++;
                            }

                        }
                        if(isWithinWindow(timeP)) {
                            Logger.logDebug(logTag, "5time insert success" + DateUtil.formatMillis(
                                    (listCalendar.get(i)).getStarttime(), "yyyy-MM-dd"));
                            listCalendar.get(i).setStarttime(combineDateAndTime(timeP, (listCalendar.get(i)).getStarttime()));
                            listCalendarDB.add(listCalendar.get(i));
                        }
                        break;
                    case 6://每月的第几天
                        Logger.logDebug(logTag, "every month remind insert");
                        ReminderTime = getStopTime(i, listCalendar, context);
                        timeP = (listCalendar.get(i)).getStarttime();

                        // Each occurrence is the start plus j months, always computed from the
                        // original start, so Calendar's clamping in one short month does not carry
                        // into later months. A 31 January start gives the end of February for j =
                        // 1 and then 31 March for j = 2. With an end date, the first occurrence
                        // past it is replaced by the previous one, and an occurrence exactly on it
                        // stops the search.
                        if(currentTime > timeP){
                            long getTimeNow = 0;
                            for(int j = 1;currentTime >getTimeNow ; j++) {
                                getTimeNow = getInstance().addToTime(j,(listCalendar.get(i)).getStarttime(),1);
                                if (ReminderTime != 0){
                                    if (truncateToDay(getTimeNow) > ReminderTime) {
                                        getTimeNow = getInstance().addToTime((j-1),(listCalendar.get(i)).getStarttime(),1);
                                        break;
                                    }else if((truncateToDay(getTimeNow) == ReminderTime)){
                                        break;
                                    }
                                }
                            }
                            timeP = getTimeNow;
                        }

                        if (isWithinWindow(timeP)) {
                            Logger.logDebug(logTag, "6time insert success" + DateUtil.formatMillis(
                                    listCalendar.get(i).getStarttime(), "yyyy-MM-dd"));
                            listCalendar.get(i).setStarttime(combineDateAndTime(timeP, (listCalendar.get(i)).getStarttime()));
                            listCalendarDB.add(listCalendar.get(i));
                        }
                        break;
                    case 7://每年
                        Logger.logDebug(logTag, "every yeart week insert");
                        ReminderTime = getStopTime(i, listCalendar, context);
                        timeP = (listCalendar.get(i)).getStarttime();
                        // Works like the monthly search but steps in years, so a 29 February start
                        // gives 28 February in years that are not leap years.
                        if(currentTime > timeP ){
                            long getTimeNow = 0;
                            for(int j = 1;currentTime >getTimeNow ; j++){
                                getTimeNow = getInstance().addToTime(j,(listCalendar.get(i)).getStarttime(),2);
                                if (ReminderTime != 0){
                                    if (truncateToDay(getTimeNow) > ReminderTime) {
                                        getTimeNow = getInstance().addToTime((j-1),(listCalendar.get(i)).getStarttime(),2);
                                        break;
                                    }else if(truncateToDay(getTimeNow) == ReminderTime){
                                        break;
                                    }
                                }
                            }
                            timeP = getTimeNow;
                        }
                        if (isWithinWindow(timeP)) {
                            Logger.logDebug(logTag, "7time insert success" + DateUtil.formatMillis(
                                    (listCalendar.get(i)).getStarttime(), "yyyy-MM-dd"));
                            listCalendar.get(i).setStarttime(combineDateAndTime(timeP, (listCalendar.get(i)).getStarttime()));
                            listCalendarDB.add(listCalendar.get(i));
                        }
                        break;
                    case 8://自定义
                        Logger.logDebug(logTag, "self defind remind insert");
                        ReminderTime = getStopTime(i, listCalendar, context);
                        timeP = (listCalendar.get(i)).getStarttime();
                        // selfdefinedData splits into the type and the interval. The log line
                        // already parses both with Integer.parseInt, so a non-numeric entry throws
                        // NumberFormatException there.
                        String[] selfR = (listCalendar.get(i)).getSelfdefinedData().split(",");
                        Logger.logDebug(logTag,"selfrepeat.lenth:"+selfR.length+"style ："+ Integer.parseInt(selfR[0])+"num:"+Integer.parseInt(selfR[1]));
                        switch (Integer.parseInt(selfR[0])) {
                            case 0:
                                Logger.logDebug(logTag, "self day");
                                if(currentTime > timeP){
                                    // Day steps continue from timeP itself, so the result keeps
                                    // the start's time of day. When a step lands on or after a set
                                    // end, timeS rebuilds the series from the start until it
                                    // passes the end day and then steps back one interval. A start
                                    // on the 1st with an interval of 3 and an end on the 8th
                                    // reaches the 10th, so the result is the 7th.
                                    while(currentTime > timeP){
                                        timeP = getInstance().addToTime(Integer.parseInt(selfR[1]),timeP, 0);
                                    }

                                    if(ReminderTime != 0) {
                                        if (timeP >= ReminderTime) {
                                            long timeS = (listCalendar.get(i)).getStarttime();
                                            while (truncateToDay(timeS) <= truncateToDay(ReminderTime)){
                                                timeS = getInstance().addToTime(Integer.parseInt(selfR[1]),timeS, 0);
                                            }
                                            timeP = getInstance().addToTime(-Integer.parseInt(selfR[1]),timeS,0);
                                        }
                                    }
                                }
                                break;
                            case 1:
                                Logger.logDebug(logTag, "self week");
                                // Week steps are interval * 7 days and get the same end handling
                                // as the day steps above.
                                if(currentTime > timeP){
                                    while(currentTime > timeP){
                                        timeP =  getInstance().addToTime((Integer.parseInt(selfR[1])*7),timeP, 0);
                                    }
                                    if(ReminderTime != 0){
                                        if(timeP >= ReminderTime) {
                                            long timeS = (listCalendar.get(i)).getStarttime();
                                            while (truncateToDay(timeS) <= truncateToDay(ReminderTime)){
                                                timeS = getInstance().addToTime((Integer.parseInt(selfR[1])*7),timeS, 0);
                                            }
                                            timeP = getInstance().addToTime(-(Integer.parseInt(selfR[1])*7),timeS,0);
                                        }
                                    }
                                }
                                break;
                            case 2:
                                Logger.logDebug(logTag, "self month");
                                if(currentTime > timeP){
                                    long getTimeNow = 0;
                                    // Month steps multiply the interval by j from the original
                                    // start, with the same end handling as the monthly case. An
                                    // interval of 2 visits the start plus 2, 4, 6 months and so
                                    // on.
                                    for(int j = 1;currentTime >getTimeNow ; j++) {
                                        getTimeNow = getInstance().addToTime((Integer.parseInt(selfR[1])*j),(listCalendar.get(i)).getStarttime(),1);
                                        if (ReminderTime != 0){
                                            if (truncateToDay(getTimeNow) > ReminderTime) {
                                                getTimeNow = getInstance().addToTime((Integer.parseInt(selfR[1])*(j-1)),(listCalendar.get(i)).getStarttime(),1);
                                                break;
                                            }else if(truncateToDay(getTimeNow) == ReminderTime){
                                                break;
                                            }
                                        }
                                    }
                                    timeP = getTimeNow;
                                }
                                break;
                            case 3:
                                Logger.logDebug(logTag, "self year");
                                if(currentTime > timeP){
                                    long getTimeNow = 0;
                                    // Year steps multiply the interval by j from the original
                                    // start and follow the same rules as the custom month steps.
                                    for(int j = 1;currentTime >getTimeNow ; j++){
                                        getTimeNow = getInstance().addToTime((Integer.parseInt(selfR[1])*j),(listCalendar.get(i)).getStarttime(),2);
                                        if (ReminderTime != 0){
                                            if (truncateToDay(getTimeNow) > ReminderTime) {
                                                getTimeNow = getInstance().addToTime(Integer.parseInt(selfR[1])*(j-1),(listCalendar.get(i)).getStarttime(),2);
                                                break;
                                            }else if(truncateToDay(getTimeNow) == ReminderTime){
                                                break;
                                            }
                                        }
                                    }
                                    timeP = getTimeNow;
                                }
                                break;
                        }

                        // The adjusted start time and the list entry are written only when the
                        // occurrence is inside the window.
                        if(isWithinWindow(timeP)){
                            Logger.logDebug(logTag, "8time insert success" + DateUtil.formatMillis(
                                    (listCalendar.get(i)).getStarttime(), "yyyy-MM-dd"));
                            listCalendar.get(i).setStarttime(combineDateAndTime(timeP, (listCalendar.get(i)).getStarttime()));
                            listCalendarDB.add(listCalendar.get(i));
                        }
                        break;
                }
            }
        }
        Logger.logDebug(logTag,"listGet："+"all insert list num :"+ listCalendarDB.size());
        return listCalendarDB;
    }

    /**
     * 判断提醒日期是否在前3年到后10年之间
     */
    public boolean isWithinWindow(long remindTime) {
        // The window runs from three years before now to ten years after now, compared by day with
        // both ends inclusive, so a reminder dated exactly three years ago today still passes.
        long timeNow = Calendar.getInstance().getTimeInMillis();
        long startTime = getInstance().addToTime(-3,timeNow,2);
        long endTime = getInstance().addToTime(10,timeNow,2);
        Logger.logDebug(logTag, DateUtil.formatMillis(startTime,"yyyy-MM-dd")+" "+DateUtil.formatMillis(endTime,"yyyy-MM-dd")+" "+DateUtil.formatMillis(remindTime,"yyyy-MM-dd"));
        return truncateToDay(startTime) <= truncateToDay(remindTime) && truncateToDay(remindTime) <= truncateToDay(endTime);
    }

    /**
     * 获取停止时间
     */
    public long getStopTime(int i, List<ReminderModel> ListCalendar, Context context) {
        // Returns 0 for a schedule that never ends and the stop date at midnight for an end date.
        // For a repeat count it returns the last occurrence from getRepeatEndTime, measured from
        // the start time. Any other stoprepeatNum returns -1.
        long stopTime;
        switch ((ListCalendar.get(i)).getStoprepeatNum()){
            case 0://永不终止
                return 0;
            case 1://终止到某天
                try {
                    stopTime = DateUtil.parseToMillis((ListCalendar.get(i)).getStoprepeatTime(),"yyyy-MM-dd");
                    Logger.logDebug(logTag,"stoptime"+DateUtil.formatMillis(stopTime,"yyyy-MM-dd"));
                    return stopTime;
                } catch (ParseException e) {
                    e.printStackTrace();
                    // A stop date that fails to parse breaks out of the switch and falls through
                    // to the repeat-count calculation below.
                    break;
                }
            case 2://重复次数
                break;
            default:
                return -1;
        }
        stopTime = getInstance().getRepeatEndTime(context, i, ListCalendar, ListCalendar.get(i).getStarttime());
        Logger.logDebug(logTag,"stopcount"+DateUtil.formatMillis(stopTime,"yyyy-MM-dd"));
        return stopTime;
    }

    /**
     * 获取当天时间 设置当天时间到0点
     */
    public long truncateToDay(long remindTime) {
        // Drops the time of day by formatting to yyyy-MM-dd and parsing back, which gives local
        // midnight of that day. A parse failure returns 0.
        long timePlus = 0;
        String timetr = DateUtil.formatMillis(remindTime,"yyyy-MM-dd");
        try {
            timePlus = DateUtil.parseToMillis(timetr, "yyyy-MM-dd");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timePlus;
    }

    /**
     * 组合日期 日期+时间
     */
    public long combineDateAndTime(long remindData, long times){
        // Joins the date of remindData with the hour and minute of times, dropping seconds and
        // milliseconds. remindData on 5 March with times at 08:30 on any day gives 5 March 08:30.
        // A parse failure returns 0.
        String timetr = DateUtil.formatMillis(remindData, "yyyy-MM-dd") + " " + DateUtil.formatMillis(times, "HH:mm");
        long timePlus = 0;
        try {
            timePlus = DateUtil.parseToMillis(timetr, "yyyy-MM-dd HH:mm");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Logger.logDebug(logTag,"return time ："+DateUtil.formatMillis(timePlus,"yyyy-MM-dd HH:mm"));
        return timePlus;
    }

    /**
     * 根据提醒方式获取提醒时间
     */
    public long getRemindTime(int conform,ReminderModel reminderModel){
        // conform picks how far before the start time the reminder fires. 0 and unknown values
        // return 0, which sendRemind treats as no reminder, and 1 keeps the start time itself. 2
        // to 9 subtract fixed offsets from 5 minutes up to 7 days, and 10 to 12 use the custom
        // string from getSelfRemindString.
        long conformTime = reminderModel.getStarttime();
        switch (conform){
            case 0:
                conformTime = 0;
                break;
            case 1://准时
                break;
            case 2://提前5分钟
                // 5 * 60 * 1000 is 300,000 ms. The L on the last factor makes that final
                // multiplication long, as for 7 * 24 * 60 * 60 * 1000L = 604,800,000 ms.
                conformTime -= 5 * 60 * 1000L;
                break;
            case 3:
                conformTime -= 10 * 60 * 1000L;
                break;
            case 4:
                conformTime -= 15 * 60 * 1000L;
                break;
            case 5:
                conformTime -= 30 * 60 * 1000L;
                break;
            case 6:
                conformTime -= 60 * 60 * 1000L;
                break;
            case 7:
                conformTime -= 24 * 60 * 60 * 1000L;
                break;
            case 8:
                conformTime -= 2 * 24 * 60 * 60 * 1000L;
                break;
            case 9:
                conformTime -= 7 * 24 * 60 * 60 * 1000L;
                break;
            case 10://自定义时间
            case 11:
            case 12:
                // The custom string is split on spaces. With three parts, the first part is whole
                // days and is subtracted through addToTime in calendar days, and getDurationMillis
                // then takes only the hours and minutes. One or two parts are subtracted directly,
                // so "1 2 30" moves back one day and then 9,000,000 ms.
                String[] conformTemp = reminderModel.getSelfRemindString().split(" ");
                List<String> remindT = new ArrayList<String>();
                for(int i = 0;i<conformTemp.length;i++)
                    remindT.add(conformTemp[i]);
                if(conformTemp.length == 3){
                    long addDay = getInstance().addToTime(-Integer.parseInt(remindT.get(0)),conformTime,0);
                    conformTime = addDay - getDurationMillis(remindT);
                }else
                    conformTime -= getDurationMillis(remindT);
                Logger.logDebug(logTag,"get will remind time:"+DateUtil.formatMillis(conformTime,"yyyy-MM-dd HH:mm"));
                break;
            default:
                conformTime = 0;
                break;
        }
        return conformTime;
    }


    /**
     * 获取重复时间段毫秒
     */
    public long getDurationMillis(List<String> data){
        // Converts one, two or three string parts to milliseconds: one part is minutes and two are
        // hours and minutes. With three parts the first, day part is skipped and the hours and
        // minutes are used. ["2", "30"] gives 2 * 3,600,000 + 30 * 60,000 = 9,000,000. Any other
        // size returns 0.
        long conformTime = 0l;
        switch (data.size()){
            case 1:
                conformTime = Integer.parseInt(data.get(0)) * 1000 * 60 ;
                break;
            case 2:
                conformTime = ((Integer.parseInt(data.get(0)) * 1000 * 60 * 60) + (Integer.parseInt(data.get(1)) * 1000 * 60));
                break;
            case 3:
                conformTime = ((Integer.parseInt(data.get(1)) * 1000 * 60 * 60) + (Integer.parseInt(data.get(2)) * 1000 * 60));
                break;
        }
        return conformTime;
    }

    /**
     * 判断重复日程今天是否需要提醒
     */
    public boolean isRepeatDue(Context context,List<ReminderModel> reminderModelList , int i,int remindNum, long times){
        // Decides whether a repeating schedule fires today, using fields 0 to 4 of
        // formatDateDetail for today and for times. remindNum 0 never fires and 1 always does. 2
        // and 3 go through isSameWeekday, 4 compares field 4, 5 to 7 step the start's series, and
        // 8 uses the custom type. Each field index read must exist in formatDateDetail's
        // space-separated output.
        long startTime = Calendar.getInstance().getTimeInMillis();
        String startData = DateUtil.formatMillis(startTime,"yyyy-MM-dd");
        String startYear = DateUtil.formatDateDetail(startData,context).split(" ")[0];
        String startMonth = DateUtil.formatDateDetail(startData,context).split(" ")[1];
        String startDay = DateUtil.formatDateDetail(startData,context).split(" ")[2];
        String startWeekOfMonth = DateUtil.formatDateDetail(startData,context).split(" ")[3];
        String startDayOfWeek = DateUtil.formatDateDetail(startData,context).split(" ")[4];
        Logger.logDebug(logTag,"getRepeatTime current:"+startData+"--"+startYear+"--"+startMonth+"--"+startDay+"--"+startWeekOfMonth+"--"+startDayOfWeek);

        String remindData = DateUtil.formatMillis(times,"yyyy-MM-dd");
        String remindMonth = DateUtil.formatDateDetail(remindData,context).split(" ")[1];
        String remindDay = DateUtil.formatDateDetail(remindData,context).split(" ")[2];
        String remindDayOfWeek = DateUtil.formatDateDetail(remindData,context).split(" ")[4];
        Logger.logDebug(logTag,"getRepeatTime remind:"+startData+"--"+startYear+"--"+startMonth+"--"+startDay+"--"+startWeekOfMonth+"--"+startDayOfWeek);

        switch (remindNum) {
            case 0:
                //不重复
                return false;
            case 1:
                // 每天
                return true;
            case 2:
                // 工作日（周一至周五）
                return !isSameWeekday(reminderModelList.get(i).getStarttime(), times, startDayOfWeek);
            case 3:
                // 周末 周六周日
                return isSameWeekday(reminderModelList.get(i).getStarttime(), times, startDayOfWeek);
            case 4://每周
                Logger.logDebug(logTag,"week:"+remindDayOfWeek+"-Nowweek:"+startDayOfWeek);
                // Weekly repeats fire when field 4 of the reminder date equals today's field 4.
                return remindDayOfWeek.equals(startDayOfWeek);
            case 5://每月的第几个周几
                try {
                    // days is the whole-day offset between times and the schedule start. Each
                    // matching date of the current year for the start's fields 3 and 4 is shifted
                    // by -days and compared with today as a yyyy-MM-dd string. A null list breaks
                    // out to the final return false.
                    Date endDate = DateUtil.normalizeDate(times,"yyyy-MM-dd");
                    Date addDate = DateUtil.normalizeDate(reminderModelList.get(i).getStarttime(), "yyyy-MM-dd");
                    int days = DateUtil.daysBetween(endDate, addDate);

                    String day;
                    day = DateUtil.formatDateDetail(DateUtil.formatMillis((reminderModelList.get(i)).getStarttime(), "yyyy-MM-dd"),context).split(" ")[3];

                    //获取星期几
                    String  xq = DateUtil.formatDateDetail(DateUtil.formatMillis((reminderModelList.get(i)).getStarttime(), "yyyy-MM-dd"),context).split(" ")[4];
                    Logger.logDebug(logTag,"dj:"+day+"xq:"+xq);
                    String[] dateList =  DateUtil.getMatchingDates(context,Integer.parseInt(startYear) + "-01-01",Integer.parseInt(startYear) + 1 + "-01-01",day,xq);

                    if(dateList == null)
                        break;
                    for (int j =0; j < dateList.length; j++){
                        String remind = DateUtil.formatMillis(getInstance().addToTime(-days,DateUtil.parseToMillis(dateList[j],"yyyy-MM-dd"),0),"yyyy-MM-dd");
                        Logger.logDebug(logTag,"remind:"+remind);
                        if(remind.equals(
                                DateUtil.formatMillis(Calendar.getInstance().getTimeInMillis(),"yyyy-MM-dd")
                        ))

                            return true;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return false;
            case 6://每月的第几天
                //获取所选取提醒日期
                Date endDate = null;
                Date addDate = null;
                try {
                    endDate = DateUtil.normalizeDate(times,"yyyy-MM-dd");
                    addDate = DateUtil.normalizeDate(reminderModelList.get(i).getStarttime(), "yyyy-MM-dd");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // With days of 0, the repeat fires when field 2 of both dates matches, or by the
                // end-of-month rule. Otherwise the series walks forward one month at a time until
                // it reaches today, and equality or the end-of-month rule means due.
                int days = DateUtil.daysBetween(endDate, addDate);
                Logger.logDebug(logTag,"days Q"+days);
                int l = 1;
                // timePlus starts as the start day shifted by -days. Each pass rebuilds it from
                // the start plus l months, so the shift stays fixed and month clamping does not
                // accumulate.
                long timePlus = getInstance().addToTime(-days,truncateToDay(reminderModelList.get(i).getStarttime()), 0);
                long timeP = truncateToDay(Calendar.getInstance().getTimeInMillis());
                Logger.logDebug(logTag,"tow time "+DateUtil.formatMillis(timePlus,"yyyy-MM-dd")+"timeN"+DateUtil.formatMillis(timeP,"yyyy-MM-dd"));
                if(days != 0){
                    while(timePlus < timeP ){
                        long timesL = getInstance().addToTime(l,truncateToDay(reminderModelList.get(i).getStarttime()), 1);
                        timePlus = getInstance().addToTime(-days,timesL, 0);
                        Logger.logDebug(logTag,"timeP:"+DateUtil.formatMillis(timePlus,"yyyy-MM-dd"));
                        l++;
                    }
                    Logger.logDebug(logTag,"gettime:"+DateUtil.formatMillis(timePlus,"yyyy-MM-dd"));
                    // After the loop timePlus is at or after today, so one of these two returns is
                    // always taken.
                    if(timePlus == timeP || isEndOfMonthRepeat(times,startTime)){
                        return true;
                    }
                    else if(timePlus > timeP )
                        return false;
                }
                else{
                    return remindDay.equals(startDay) || isEndOfMonthRepeat(times,startTime);
                }
            case 7://每年
                //获取所选取提醒日期
                Date endDate2 = null;
                Date addDate2 = null;
                try {
                    endDate2 = DateUtil.normalizeDate(times,"yyyy-MM-dd");
                    addDate2 = DateUtil.normalizeDate(reminderModelList.get(i).getStarttime(), "yyyy-MM-dd");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Follows the monthly case with year steps. When the offset is 0, fields 1 and 2
                // must both match, or the end-of-month rule must hold.
                int days2 = DateUtil.daysBetween(endDate2, addDate2);
                Logger.logDebug(logTag,"days Q"+days2);
                int l2 = 1;
                long timePlus2 = getInstance().addToTime(-days2,truncateToDay(reminderModelList.get(i).getStarttime()), 0);
                long timeP2 = truncateToDay(Calendar.getInstance().getTimeInMillis());
                Logger.logDebug(logTag,"timeP "+DateUtil.formatMillis(timePlus2,"yyyy-MM-dd")+"timeN"+DateUtil.formatMillis(timeP2,"yyyy-MM-dd"));
                if(days2 != 0){
                    while(timePlus2 < timeP2 ){
                        long timesL2 = getInstance().addToTime(l2,truncateToDay(reminderModelList.get(i).getStarttime()), 2);
                        timePlus2 = getInstance().addToTime(-days2,timesL2, 0);
                        Logger.logDebug(logTag,"timeP:"+DateUtil.formatMillis(timePlus2,"yyyy-MM-dd"));
                        l2++;
                    }
                    Logger.logDebug(logTag,"gettime:"+DateUtil.formatMillis(timePlus2,"yyyy-MM-dd"));
                    if(timePlus2 == timeP2 || isEndOfMonthRepeat(times,startTime))
                        return true;
                    else if(timePlus2 > timeP2 )
                        return false;
                }
                else
                    return remindDay.equals(startDay) && remindMonth.equals(startMonth) || isEndOfMonthRepeat(times,startTime);
            case 8://自定义
                String[] selfrepeat;
                // Custom repeats use the same "type,interval" data. Day and week types count whole
                // days from times to now, while month and year types go to isWeeklyMatch and
                // isMonthlyMatch. An unknown type breaks to the final return false.
                selfrepeat = reminderModelList.get(i).getSelfdefinedData().split(",");
                Logger.logDebug(logTag,"selfrepeat.lenth"+selfrepeat.length+"selfData："+ Integer.parseInt(selfrepeat[0])+"---selfNum:"+Integer.parseInt(selfrepeat[1]));
                long nowTime = Calendar.getInstance().getTimeInMillis();
                switch (Integer.parseInt(selfrepeat[0])) {
                    case 0:
                        //日重复
                        return isDayIntervalMatch(Integer.parseInt(selfrepeat[1]), times, nowTime);
                    case 1:
                        //周重复
                        return isWeekIntervalMatch(Integer.parseInt(selfrepeat[1]), times,nowTime);
                    case 2:
                        //月重复
                        return isWeeklyMatch(context,Integer.parseInt(selfrepeat[1]), times,nowTime);
                    case 3:
                        //年重复
                        return isMonthlyMatch(context,Integer.parseInt(selfrepeat[1]), times,nowTime);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 判断跨月日期 对于月末日期跨月重复的情况
     */
    public boolean isEndOfMonthRepeat(long remindTime,long nowMill){
        // Lets month-end reminders fire in shorter months. A reminder on the last day of its month
        // matches any last day of a month. A reminder on the 29th or 30th that is not the last day
        // matches only the last day of February, since Date.getMonth is zero-based and +1 gives 2.
        // So 30 January fires on 28 February, or the 29th in a leap year; parse failures return
        // false.
        try {
            Date currentDate = DateUtil.normalizeDate(remindTime,"yyyy-MM-dd");
            Date addDate = DateUtil.normalizeDate(nowMill, "yyyy-MM-dd");
            //提醒日期是否为月末最后一天
            if(isLastDayOfMonth(currentDate)) {
                if (isLastDayOfMonth(addDate))
                    return true;
            }else if (currentDate.getDate() == 29 || currentDate.getDate() == 30){
                if(addDate.getMonth()+1 == 2) {
                    if(isLastDayOfMonth(addDate))
                        return true;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断是否为月末最后一天
     */
    public static boolean isLastDayOfMonth(Date date) {
        // getActualMaximum gives the length of this particular month, 29 for February 2024, so
        // leap years are handled.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Logger.logDebug("is Last day",""+day+"-"+lastDay+"-"+(day == lastDay));
        return day == lastDay;
    }

    /**
     * 判断当前是否为周六或周日
     * @param Nowweek   当前周几
     */
    public boolean isSameWeekday(long old,long nowTime, String Nowweek) {
        // day is the whole-day count between old and nowTime. six is 7 - day % 7 and seven is one
        // more, with 7 and 1 used when day is 0. The result is true when either equals Nowweek
        // parsed as an int, so day = 3 gives six 4 and seven 5. A non-numeric Nowweek throws
        // NumberFormatException, and a parse failure leaves both at 0.
        boolean flag = false;
        Logger.logDebug(logTag,"oldTime "+old+",nowTime "+nowTime+",Nowweek "+Nowweek);
        int six = 0;
        int day = 0;
        int seven = 0;
        try {
            day = DateUtil.daysBetween(DateUtil.normalizeDate(old, "yyyy-MM-dd"), DateUtil.normalizeDate(nowTime, "yyyy-MM-dd"));
            if(day != 0){
                six = 7 - day%7;
                seven = 7 - day%7 + 1;
            }else{
                six = 7;
                seven = 1;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Logger.logDebug(logTag,"six "+six+",seven "+seven+"day "+day);
        if(six == Integer.parseInt(Nowweek) || seven == Integer.parseInt(Nowweek)) {
            flag = true;
        }
        return flag;
    }

    /**
     * 日重复
     */
    public static boolean isDayIntervalMatch(int day, long addTime,
                                             long nowTime) {
        // An interval of 1 always matches. Otherwise the whole-day gap from addTime to nowTime
        // must be a multiple of day: with day = 3, a 6-day gap matches and a 7-day gap does not. A
        // parse failure leaves days at 0, which matches, and a day of 0 throws ArithmeticException
        // at the modulo.
        boolean flag = false;
        if( day == 1){
            flag = true;
        }else{
            int days = 0;
            try {
                days = DateUtil.daysBetween(DateUtil.normalizeDate(addTime,"yyyy-MM-dd HH:mm"),
                        DateUtil.normalizeDate(nowTime,"yyyy-MM-dd HH:mm"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if(days%day == 0){
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 周重复
     * @param addTime 提醒时间
     * @param nowTime 当前时间
     */
    public static boolean isWeekIntervalMatch(int week, long addTime,
                                       long nowTime) {
        // Matches when the whole-day gap is a multiple of week * 7, so with week = 2, gaps of 0,
        // 14 and 28 days match and 7 does not. A week of 0 makes the modulo throw
        // ArithmeticException.
        boolean flag = false;
        int day = 0;
        try {
            day = DateUtil.daysBetween(DateUtil.normalizeDate(addTime,"yyyy-MM-dd HH:mm"),
                    DateUtil.normalizeDate(nowTime,"yyyy-MM-dd HH:mm"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(day % (week*7)==0){
            flag = true;
        }
        return flag;
    }

    /**
     * 月重复
     */
    public boolean isWeeklyMatch(Context context, int month, long addTime,
                                 long nowTime) {
        // Compares fields 1 and 2 of formatDateWithWeekday for both times. With month 1, an equal
        // field 2 or the end-of-month rule is enough. Larger values also need the field-1
        // difference to be a multiple of month, so month 3 with field-1 values 2 and 8 gives 6 % 3
        // = 0 and matches.
        boolean flag = false;
        String[] addDays = DateUtil.formatDateWithWeekday(DateUtil.formatMillis(addTime, "yyyy-MM-dd HH:mm"),context).split(" ");
        String[] nowDays = DateUtil.formatDateWithWeekday(DateUtil.formatMillis(nowTime, "yyyy-MM-dd HH:mm"),context).split(" ");
        String addDayOfWeek = addDays[1];
        String nowdayOfWeek = nowDays[1];
        String onlyDay = addDays[2];
        String nowDay = nowDays[2];
        if(month == 1){
            if(onlyDay.equals(nowDay) || isEndOfMonthRepeat(addTime,nowTime)){
                flag = true;
            }
        }else{
            if(onlyDay.equals(nowDay) || isEndOfMonthRepeat(addTime,nowTime)){
                if((Integer.parseInt(nowdayOfWeek)-Integer.parseInt(addDayOfWeek)) % month == 0){
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * 年重复
     */
    public boolean isMonthlyMatch(Context context, int year, long addTime,
                                  long nowTime) {
        // For year 1, fields 2 and 1 must both be equal, and the end-of-month rule is not
        // consulted. For larger values, field 2 must match or the end-of-month rule must hold,
        // field 1 must match, and the field-0 difference must be a multiple of year. With year 2,
        // field-0 values 10 and 14 match.
        boolean flag = false;
        String[] addDays = DateUtil.formatDateWithWeekday(DateUtil.formatMillis(addTime, "yyyy-MM-dd HH:mm"),context).split(" ");
        String[] nowDays = DateUtil.formatDateWithWeekday(DateUtil.formatMillis(nowTime, "yyyy-MM-dd HH:mm"),context).split(" ");
        String addDayOfYear = addDays[0];
        String nowDayOfYear = nowDays[0];
        String addDayOfMonth = addDays[1];
        String nowdayOfMonth = nowDays[1];
        String onlyDay = addDays[2];
        String nowDay = nowDays[2];
        if(year == 1){
            if(nowDay.equals(onlyDay) && addDayOfMonth.equals(nowdayOfMonth)){
                flag = true;
            }
        }else{
            if(nowDay.equals(onlyDay) || isEndOfMonthRepeat(addTime,nowTime)){
                if(addDayOfMonth.equals(nowdayOfMonth)){
                    if((Integer.parseInt(nowDayOfYear)-Integer.parseInt(addDayOfYear)) % year == 0){
                        flag = true;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * 已超过结束时间返回true，永不终止或在结束时间内返回false
     */
    public boolean isNotStopped(Context context,List<ReminderModel> listSchedule, int index, long time) {
        // For a repeat count, the last occurrence comes from getRepeatEndTimeFromFirst measured
        // from time and is compared with today by day. Unknown stoprepeatNum values reach the
        // final return true.
        switch ((listSchedule.get(index)).getStoprepeatNum()){
            case 0://永不终止
                return false;
            case 1://终止到某天
                String stopTime = listSchedule.get(index).getStoprepeatTime();
                long stopT = 0;
                try {
                    // A stop date that fails to parse leaves stopT at 0, so today is after it and
                    // the method returns true.
                    stopT = DateUtil.parseToMillis(stopTime,"yyyy-MM-dd");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Logger.logDebug(logTag,stopTime);
                long startTime = truncateToDay(Calendar.getInstance().getTimeInMillis());
                if (startTime <= stopT) {
                    Logger.logDebug(logTag,"isConformStopRepeattrue");
                    return false;
                }
                break;
            case 2://重复次数
                long stopTimeP = truncateToDay(getInstance().getRepeatEndTimeFromFirst(context, index, listSchedule,time));
                Logger.logDebug(logTag,"isConformStopRepeat"+DateUtil.formatMillis(stopTimeP,"yyyy-MM-dd"));
                if (truncateToDay(Calendar.getInstance().getTimeInMillis()) <=  truncateToDay(stopTimeP)) {
                    return false;
                }
                break;
        }

        return true;
    }

    // 提前提醒
    public void scheduleRemind(Context context, ReminderModel reminderModel) {
        // Wraps the single model in a list so the list-based helpers work with index 0. The
        // reminder time from getRemindTime is also passed to isNotStopped as the base for a
        // counted repeat. Schedules with a repeat kind of 0 are always passed on, and repeating
        // ones only while isNotStopped returns false.
        long nowtime = Calendar.getInstance().getTimeInMillis();
        List<ReminderModel> reminderModels = new ArrayList<ReminderModel>();
        reminderModels.add(reminderModel);
        int remindNum = reminderModel.getRemindNum();
        long conformTime = getInstance().getRemindTime(remindNum,reminderModel);
        boolean repeat = getInstance().isNotStopped(context,reminderModels,0,conformTime);
        Logger.logDebug(logTag,"1."+DateUtil.formatMillis(nowtime, "yyyy-MM-dd HH:mm")+" 2. "+DateUtil.formatMillis(
                reminderModel.getStarttime(), "yyyy-MM-dd HH:mm"));
        if ((reminderModels.get(0).getRepeatNum() != 0 && !repeat) || reminderModels.get(0).getRepeatNum() == 0) {
            sendRemind(context, reminderModels, conformTime, nowtime);
        }
    }
    // 发送提醒
    public void sendRemind(Context context, List<ReminderModel> listCalendars, long times,
                           long nowtime) {
        // Only a nonzero time already at or before nowtime is delivered, so a 0 from getRemindTime
        // sends nothing. When isWlanConnected() returns 102, the first list entry goes out through
        // TripSendManager.sendSingleTrip with the connection binder. Otherwise the reminder is
        // shown on this device.
        if (times != 0 && times <= nowtime) {
            if(ConnectManager.getInstantiation().isWlanConnected() == 102) {
                Logger.logDebug(logTag,"on hu"+ConnectManager.getInstantiation().isWlanConnected());
                TripSendManager.getInstance().sendSingleTrip(context,ConnectManager.getInstantiation().getBinder(context),1,listCalendars.get(0));
            }else{
                Logger.logDebug(logTag,"before");
                // calendarService is the open DialogActivity, set when it shows.
                if(DialogActivity.isShowing){
                    Logger.logDebug(logTag,"is or not before");
                    // If calendarService is still null at this point, this call throws
                    // NullPointerException.
                    calendarService.onReminders(listCalendars);
                }
                else{
                    Intent intent = new Intent(context, DialogActivity.class);
                    // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a Context
                    // that is not an Activity, which this Context parameter may be.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // The cast holds for the ArrayList that scheduleRemind builds. The list
                    // travels under "CalendarList" alongside an "origin" value of 21.
                    intent.putExtra("CalendarList", (Serializable) listCalendars);
                    intent.putExtra("origin", 21);
                    context.startActivity(intent);
                }
            }
        }else {
            Logger.logDebug("CalendarDetailActivity","remind has establish");
        }
    }

    //format month
    public static String getMonthName(Context context, int month) {
        // Index 0 is a placeholder, so month numbers 1 to 12 index directly. Non-Chinese locales
        // get the three-letter name and the others get the number as text, so 3 gives "Mar" or
        // "3". A value outside 0 to 12 throws only in the non-Chinese branch.
        String[] monthsStr = new String[]{"0","Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
        return CommonUtils2.isNotChineseLocale(context) ? monthsStr[month] : month + "";
    }

    /**
     * Formats the current date with the yyyy pattern, where Locale.CHINA fixes the formatting
     * locale and SimpleDateFormat uses the device's default time zone.
     */
    public static String getCurrentYear() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.CHINA);
        return sdf.format(new Date());
    }
}
