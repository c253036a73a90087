/*
 * Turns a hex string of daily energy readings sent from JavaScript into a CSV report of kWh and
 * cost, grouped by calendar month, in the public Downloads folder. writeHundredDaysKwhDataToCsv
 * works on its own thread. getHundredData splits the string into one decimal string per day
 * through getDayData, and the list is reversed. write100days2csv then slices the list per month
 * with getMonthData and calMonthNums. One Calendar, set to midnight 99 days before today, is
 * passed to each writeOneMonth call and advanced by it, so the months must be written in order.
 */
package com.raltalix.module;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.util.DecimalUtil;
import com.util.StorageUtil;

import common.HLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

@ReactModule(name = PowerStatisticAlarmModule.MODULE_NAME)
public class PowerStatisticAlarmModule extends ReactContextBaseJavaModule{
    public static final String MODULE_NAME = "PowerStatisticAlarmModule";
    private static final String TAG = PowerStatisticAlarmModule.class.getSimpleName();
    private static final String NAME_CSV = "history.csv";
    /**
     * Resolved once when the class loads; the callback's msg is built from this value plus
     * NAME_CSV.
     */
    private static final String PATH_CSV_WRITE = StorageUtil.getSDCardPublicDir(Environment.DIRECTORY_DOWNLOADS);
    public PowerStatisticAlarmModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void writeHundredDaysKwhDataToCsv(String hundredDaysKwhData, String electricFeeRate, Callback callback){
        Log.i(TAG, "writeHundredDaysKwhDataToCsv electricFeeRate:" + electricFeeRate + ",hundredDaysKwhData:" + hundredDaysKwhData);
        getReactApplicationContext();
        // Parsing and file writing run on a new thread, so the bridge call returns at once and the
        // callback fires later from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // 每6个字符为1天耗电量
                    List<String> hundredKwhData = new ArrayList<>();
                    getHundredData(hundredKwhData,hundredDaysKwhData);
                    // After the reversal, index 0 is written against the day 99 days ago and the
                    // last entry against today, so the first 6-character group of the string ends
                    // up on today's row.
                    Collections.reverse(hundredKwhData);// 反转顺序
                    //写数据到本地
                    boolean success = write100days2csv(hundredKwhData,DecimalUtil.noNullNumber(electricFeeRate));
                    Log.i(TAG, "writeHundredDaysKwhDataToCsv success:" + success);
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putInt("error",success ? 0:1);
                    writableMap.putString("msg",PATH_CSV_WRITE + File.separator + NAME_CSV);

                    if (callback != null) {
                        callback.invoke(writableMap);
                    }
                }catch (Exception e){
                    Log.e(TAG, Log.getStackTraceString(e));
                    if (callback != null) {
                        callback.invoke(false);
                    }

                }
            }
        }).start();
    }
    /**
     *<p>把100天的数据写到本地csv文件</p>
     *<p>types是每天耗电量,单位 度</p>
     *<p>electricFeeRate是电费单价</p>
     **/
    public static boolean write100days2csv(List<String> types, BigDecimal electricFeeRate){
        FileWriter csvWriter = null;
        CSVPrinter csvPrinter = null;
        String path = "";
        if(TextUtils.isEmpty(PATH_CSV_WRITE)){
             path = StorageUtil.getSDCardPublicDir(Environment.DIRECTORY_DOWNLOADS);
        }else {
            path = PATH_CSV_WRITE;
        }
        try {
            Calendar date100ago = getDate100Ago();
            date100ago.set(Calendar.HOUR_OF_DAY,0);
            date100ago.set(Calendar.MINUTE,0);
            date100ago.set(Calendar.SECOND,0);
            date100ago.set(Calendar.MILLISECOND,0);
            // A FileWriter without an append flag replaces any earlier history.csv in that
            // directory.
            csvWriter = new FileWriter(path + File.separator + NAME_CSV );
            // The DEFAULT format ends records with \r\n; here each record ends with a bare \n.
            CSVFormat csvFormat = CSVFormat.DEFAULT.withRecordSeparator("\n");
            csvPrinter = new CSVPrinter(csvWriter, csvFormat);
            // For example, 99 days before 2020-11-11 is 2020-08-04, which gives four months,
            // August through November.
            int totalMonthNum = calMonthNums();
            HLog.d(TAG,"totalMonthNum:"+(totalMonthNum));
            for (int i = 0; i < totalMonthNum; i++){
                writeOneMonth(csvPrinter,getMonthData(types,i),date100ago, electricFeeRate);
                HLog.d(TAG,"写完该月..."+i);
            }
        } catch (IOException e) {
            e.printStackTrace();
            HLog.e(TAG,e);
            return false;
        }finally {
            //关闭printer和writer
            if (csvPrinter != null) {
                try {
                    csvPrinter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    HLog.e(TAG,e);
                }
            }
            if (csvWriter != null) {
                try {
                    csvWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    HLog.e(TAG,e);
                }
            }
        }
        HLog.i(TAG,"写完100天");
        return true;
    }

    /**
     *<p>获取100天前日期(含今天共100天,向前推99天)</p>
     **/
    private static Calendar getDate100Ago(){
        Calendar date100ago = Calendar.getInstance(Locale.CHINA);
        date100ago.add(Calendar.DATE, -99);
        return date100ago;
    }
    /**
     * <p>写一个月的数据到csv文件</p>
     **/
    private static void writeOneMonth(CSVPrinter csvPrinter, List<String>datas,Calendar startDate, BigDecimal electricFeeRate) throws IOException {
        HLog.d(TAG,"writeOneMonth startDate:"+startDate.get(Calendar.MONTH));
        //0行写头部
        csvPrinter.printRecord("",getMonthTitle(startDate),"");
        //1行写列标题
        csvPrinter.printRecord("date","kw/h","cost");
        //2行开始写数据
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        int currentMonthTemp = startDate.get(Calendar.MONTH);//当前月份
        BigDecimal tempTotal = BigDecimal.ZERO;//临时总消耗
        for (int i = 0;startDate.get(Calendar.MONTH) == currentMonthTemp && i < datas.size();i++){
            tempTotal = tempTotal.add(DecimalUtil.noNullNumber(datas.get(i)));
            // Each cost is kWh times the rate, rounded half up to two places: 10.0550 × 0.60 =
            // 6.033 gives "6.03". The kWh column prints the parsed string as it is.
            csvPrinter.printRecord(dateFormat.format(startDate.getTime()),datas.get(i),DecimalUtil.noNullNumber(datas.get(i)).multiply(electricFeeRate).setScale(2, RoundingMode.HALF_UP).toPlainString());
            startDate.add(Calendar.DATE,1);
        }
        csvPrinter.println();
        csvPrinter.println();
        //total  cost 写一整行,总消耗加总
        csvPrinter.printRecord("total",tempTotal.setScale(2, RoundingMode.HALF_UP).toPlainString(),tempTotal.multiply(electricFeeRate).setScale(2, RoundingMode.HALF_UP).toPlainString());
        csvPrinter.println();
        //flush
        csvPrinter.flush();
        HLog.d(TAG,"writeOneMonth end:"+startDate.get(Calendar.MONTH));
    }
    /**
     * <p>获取月标题,如 Nov.2020</p>
     **/
    private static String getMonthTitle(Calendar startDate){
        String monthStr;
        switch (startDate.get(Calendar.MONTH)){
            case Calendar.JANUARY:
                monthStr = "Jan";
                break;
            case Calendar.FEBRUARY:
                monthStr = "Feb";
                break;
            case Calendar.MARCH:
                monthStr = "Mar";
                break;
            case Calendar.APRIL:
                monthStr = "Apr";
                break;
            case Calendar.MAY:
                monthStr = "May";
                break;
            case Calendar.JUNE:
                monthStr = "Jun";
                break;
            case Calendar.JULY:
                monthStr = "Jul";
                break;
            case Calendar.AUGUST:
                monthStr = "Aug";
                break;
            case Calendar.SEPTEMBER:
                monthStr = "Sep";
                break;
            case Calendar.OCTOBER:
                monthStr = "Oct";
                break;
            case Calendar.NOVEMBER:
                monthStr = "Nov";
                break;
            case Calendar.DECEMBER:
                monthStr = "Dec";
                break;
            default:
                monthStr = "";
                break;
        }
        int year = startDate.get(Calendar.YEAR);
        return  monthStr + '.' + year;
    }
    /**
     * <p>计算一共多少个月(向前推99天)</p>
     **/
    private  static int calMonthNums(){
        Calendar date100ago = getDate100Ago();// 从那天开始,
        int startYear = date100ago.get(Calendar.YEAR);
        int startMonth = date100ago.get(Calendar.MONTH);
        Calendar todayCal = Calendar.getInstance(Locale.CHINA);
        int thisYear = todayCal.get(Calendar.YEAR);
        int thisMonth = todayCal.get(Calendar.MONTH);
        HLog.d(TAG,"startYear:"+startYear+" thisYear:"+thisYear+" startMonth:"+startMonth+" thisMonth:"+thisMonth);
        int totalMonthNum;
        if(startYear == thisYear){
            totalMonthNum = (thisMonth-startMonth+1);
        }else {
            totalMonthNum =(thisYear-startYear)*12 + (thisMonth-startMonth+1);
        }
        return totalMonthNum;
    }

    /**
     * Slices the day list for month monthIndex, counted from the month 99 days ago. With a start
     * of 2020-08-04 and today 2020-11-11, month 0 takes 31 − 4 + 1 = 28 entries (0–27). Month 1
     * takes September's 30 (28–57), month 2 takes October's 31 (58–88), and the last month takes
     * the final 11, today's day of month (89–99). An index that is out of range yields an empty
     * list.
     */
    private static List<String>getMonthData(List<String>datas,int monthIndex){
        int months = calMonthNums();
        if(monthIndex >= months){
            HLog.e(TAG,"max month index should smaller than "+months);
            return new ArrayList<>();
        }
        List<String>oneMonthDatas = new ArrayList<>();
        Calendar date100ago = getDate100Ago();// 从那天开始,
        int monthDayNums = date100ago.getActualMaximum(Calendar.DAY_OF_MONTH);
        int currentDay = date100ago.get(Calendar.DAY_OF_MONTH);
        int dayCount = monthDayNums - currentDay + 1;
        //第一个月
        if(monthIndex == 0 ){
            oneMonthDatas.addAll(datas.subList(0,dayCount));
        }else if(monthIndex == calMonthNums() - 1){//最后一个月
            //现在
            Calendar today = Calendar.getInstance(Locale.CHINA);
            int thisDay = today.get(Calendar.DAY_OF_MONTH);
            oneMonthDatas.addAll(datas.subList(datas.size() - thisDay,datas.size()));
        }else {
            // find the index
            date100ago.set(Calendar.DAY_OF_MONTH,1);
            // Adds the full lengths of the months between the first month and the target, so
            // dayCount becomes the target's starting index; for month 2, September's 30 is added
            // to 28, giving 58.
            for(int i = 0; i < monthIndex -1 ; i++){
                date100ago.add(Calendar.MONTH,1);
                dayCount += date100ago.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            date100ago.add(Calendar.MONTH,1);//月+1
            oneMonthDatas.addAll(datas.subList(dayCount, dayCount + date100ago.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        HLog.d(TAG,"oneMonthDatas length:" + oneMonthDatas.size());
        return oneMonthDatas;
    }

    /**
     * <p>从100天用电数据的十六进制字符串中解析每天耗电量,每6个字符为1天耗电量,每2个字符表示1个十六进制数
     * </p>
     **/
    private static void getHundredData(List<String> types,String data) {
        //每6个字符为一组,解析为1天耗电量
        types.clear();
        int start = 0;
        int end = start + 6;
        while (start < data.length()) {
            String substring = data.substring(start, end);
            // Capping nextEnd at the length makes the last group end exactly at the end of the
            // string.
            int nextEnd = end + 6;
            if (nextEnd >=data.length()){
                nextEnd = data.length();
            }
            types.add(getDayData(substring).toString());
            start = end;
            end = nextEnd;
        }
        HLog.i(TAG,"handredData list size:" + types.size());
    }

    /**
     * <p>获取每天耗电量</p>
     **/
    private static StringBuffer getDayData(String unRealData){
        StringBuffer unRealBData = new StringBuffer();
        int startDay = 0, endDay = 2;
        while (startDay < unRealData.length()) {
            String substring = unRealData.substring(startDay, endDay);
            // Each 2-character group is parsed as one hex byte and appended in decimal, and a dot
            // follows only the first one. The bytes after it are two decimal places each, so
            // "0A0532" becomes 10, 05, 50 → "10.0550". An odd length or a non-hex character throws.
            int value = Integer.parseInt(substring, 16);
            if (endDay > 2 && value < 10) {
                unRealBData.append(0);
            }
            unRealBData.append(value);
            if (endDay == 2) {
                unRealBData.append(".");
            }
            startDay=endDay;
            endDay = startDay+2;
        }
        return unRealBData;
    }

}
