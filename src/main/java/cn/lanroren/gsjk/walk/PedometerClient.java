/*
 * Static helpers that talk to the pedometer content provider at one fixed URI through
 * ContentResolver.call. Each ApiNames constant serves both as the call's method name and as the
 * key under which the reply Bundle carries the result. The three read helpers return null when the
 * provider sends back no Bundle. startStepService pushes the user's settings from shared
 * preferences to the provider before it starts NotifyService.
 */
package cn.lanroren.gsjk.walk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.pedometer.ApiNames;
import cn.lanroren.pedometer.NotifyService;
import cn.lanroren.pedometer.provider.DailyStepRecord;
import cn.lanroren.pedometer.provider.MinuteRecord;

import java.util.ArrayList;

public class PedometerClient {
    /**
     * Every provider call in this class targets this authority, so changing it redirects all reads
     * and the settings push.
     */
    static Uri providerUri=Uri.parse("content://cn.lanroren.pedometer.provider.gsjk");
    /**
     * 获取某日的步数、消耗卡里等
     * @param con 应用上下文
     * @param date 要获取的日期，格式：yyyy-MM-dd
     * */
    public static DailyStepRecord getDayRecord(Context con, String date)
    {
        Bundle bundle=con.getContentResolver().call(providerUri, ApiNames.dataMethod, date, null);
        if(bundle!=null){
            // The reply holds a custom Parcelable, so the Bundle must use this app's class loader
            // before unmarshalling, or it may not find DailyStepRecord.
            bundle.setClassLoader(con.getClass().getClassLoader());
            DailyStepRecord record=(DailyStepRecord)bundle.getParcelable(ApiNames.dataMethod);
            return record;
        }
        return null;
    }

    /**
     * 启动步数计算服务
     * @param con 应用上下文
     * */
    public static void startStepService(Context con)
    {
        pushUserSettings(con);
        con.startService(new Intent(con, NotifyService.class));
    }

    /**
     * 获取某日的计步明细记录
     * @param con 应用上下文
     * @param date 某日日期： yyyy-MM-dd
     * */
    public static ArrayList<MinuteRecord> getDayDetails(Context con, String date){
        Bundle bundle = con.getContentResolver().call(providerUri, ApiNames.dataSpecMethod, date, null);
        ArrayList<MinuteRecord> sList=null;
        if(bundle!=null){
            // Same class-loader step as in getDayRecord, needed here to unmarshal the MinuteRecord
            // list.
            bundle.setClassLoader(con.getClass().getClassLoader());
            sList=bundle.getParcelableArrayList(ApiNames.dataSpecMethod);
        }
        return sList;
    }

    /**
     * 将用户设置传给计步内容提供者
     * @param con 应用上下文
     * */
    public static void pushUserSettings(Context con)
    {
        ContentResolver resolver= con.getContentResolver();
        SharedPreferences sp= con.getSharedPreferences(Constants.prefsName,0);
        Bundle arg2=new Bundle();
        // A stored khxb of 2 becomes Sex 1. Any other value, including a missing key read as 0,
        // becomes Sex 0.
        if(sp.getInt("khxb",0)==2){
            arg2.putInt("Sex",1);
        }else{
            arg2.putInt("Sex",0);
        }
        // Missing preferences fall back to a goal of 10000 steps, age 20, height 170 and weight
        // 70.
        arg2.putInt("Goal",sp.getInt("EverydayStep",10000));
        arg2.putInt("IdleTimer",120);

        // A window from 0 to 1440 covers a whole day counted in minutes (24 × 60).
        arg2.putInt("MonitorStart",0);
        arg2.putInt("MonitorEnd",1440);
        arg2.putInt("NonAchievedTimer",120);
        arg2.putInt("Age",sp.getInt("age",20));
        arg2.putFloat("Height",sp.getFloat("height",170));
        arg2.putFloat("Weight",sp.getFloat("weight",70));
        resolver.call(providerUri, ApiNames.setParamMethod, null, arg2);
    }

    /**
     * 获取需同步的日期集合
     * */
    public static String[] getSyncDates(Context con){
        // Returns null when the provider gives no Bundle. syncSteps treats null as nothing to
        // sync.
        Bundle bundle= con.getContentResolver().call(providerUri, ApiNames.historyDayMethod, null, null);
        String[] sss=null;
        if(bundle!=null){
            sss=bundle.getStringArray(ApiNames.historyDayMethod);
        }

        return sss;
    }

}
