/*
 * Formatting and parsing helpers built on shared static SimpleDateFormat and Calendar instances.
 * They also turn hour-fraction durations into clock text, zero-pad numbers, check for empty or
 * all-digit strings, and resolve relative URLs against Constants.httpServerPath. The shared
 * calendar carries values over between calls to getDateFromCaledar.
 */
package com.renrevex.app.utils;

import com.renrevex.app.config.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringHelper {

    private static SimpleDateFormat format = new SimpleDateFormat("HH mm", Locale.CHINA);
    private static SimpleDateFormat format_colon = new SimpleDateFormat("HH:mm", Locale.CHINA);
    private static SimpleDateFormat format_data_ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private static SimpleDateFormat format_data_ymdhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    private static Calendar calendar = Calendar.getInstance();

    public static String getStringFromData(Date d){
        return format_data_ymdhms.format(d);
    }

    /**
     * Returns null when parsing fails instead of throwing.
     */
    public static Date StringYMD2Date(String date){
        try {
            return format_data_ymd.parse(date);
        }catch (Exception e){}

        return null;
    }

    /**
     * The month is 1-based and converted to Calendar's 0-based form. Seconds are set to 1, while
     * hour, minute and milliseconds keep whatever the shared calendar held before.
     */
    public static Date getDateFromCaledar(int year, int month, int day) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month-1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.SECOND, 1);
        return calendar.getTime();
    }

    public static String DateToStringHM(Date d, boolean colon){
        if (colon)
            return format_colon.format(d);
        else
            return format.format(d);
    }


    public static String DateToStringHM(Date d){
        return DateToStringHM(d, true);
    }

    /**
     * "[0-9]*" also matches the empty string, so "" counts as numeric. A null argument throws.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    /**
     * Pads with a single leading zero, so 5 becomes "05" and 12 stays "12".
     */
    public static String getStringValue(long x){
        return  (x>9?"":"0")+x;
    }


    public static boolean isEmpty(String str){
        return  (null==str || "".equals(str));
    }

    public static boolean isNotEmpty(String str){
        return !isEmpty(str);
    }

    /**
     * time is in hours. For 1.5, h is 1, m is 30 and mi is 5400 % 60 = 0, giving "1:30:00". The
     * hour is not zero-padded.
     */
    public static  String phraseTime(float time){
        int h = (int)time;
        int mi = (int)(time * 3600) % 60;

        int m = (int)((time - h) * 60);
        return h+":"+phraseNumber(m)+":"+phraseNumber(mi);
    }

    /**
     * Durations of an hour or more show as "hh mm", and shorter ones as "mm ss". For example, 2.5
     * gives "02 30" and 0.25 gives "15 00".
     */
    public static String phraseSimpleTime(float hour){

        if (0 >= hour) return "00 00";

        int hh = (int) hour;
        int mm = (int) ((hour - hh) * 60);
        int ss = (int) (hour * 3600) % 60;

        if (hour>=1)
            return phraseNumber(hh)+" "+phraseNumber(mm);
        else
            return phraseNumber(mm)+" "+phraseNumber(ss);
    }

    public static  String phraseNumber(int m){
        return m>9?m+"":"0"+m;
    }


    /**
     * A URL counts as absolute when it starts with at least two lowercase letters and "://" once
     * lowercased. For example, "img/a.png" gets the server path prepended. A null url throws from
     * toLowerCase.
     */
    public static String fixUrl(String url){
        Pattern patternHttp = Pattern.compile("^[a-z]{2,}://.*$");
        Matcher matcher = patternHttp.matcher(url.toLowerCase(Locale.CHINA));
        if (!matcher.matches()){
            url = Constants.httpServerPath + url;
        }

        return url;
    }
}
