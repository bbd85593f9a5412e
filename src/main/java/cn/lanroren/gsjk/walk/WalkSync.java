/*
 * Uploads pedometer data to a server as request "3122" through RequestWorker, and does nothing
 * without a network. syncSteps gets the dates to sync from PedometerClient. It uploads today's
 * summary only when the step count has moved enough since the last upload. It uploads an earlier
 * date, with per-minute detail, only when that date is after the stored "synchto" watermark.
 * buildSyncParams builds each query string from the provider's day record and minute records.
 * Shared preferences hold the attempt counter, timestamps, the last uploaded step count and the
 * watermark, and the request callbacks update them.
 */
package cn.lanroren.gsjk.walk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.pedometer.provider.DailyStepRecord;
import cn.lanroren.pedometer.provider.MinuteRecord;

import java.util.ArrayList;
import java.util.Calendar;

public class WalkSync {
    public static void syncSteps(final Context con, boolean showToast)
    {
        final SharedPreferences preferences= con.getSharedPreferences(Constants.prefsName,0);
        if(DensityUtil.isNetworkAvailable(con)){
            if(showToast)
                Toast.makeText(con,R.string.Synching,Toast.LENGTH_SHORT).show();

            SharedPreferences.Editor edit= preferences.edit();
            // The counter and timestamp are written before any request, so they record every
            // online attempt, even one that sends nothing or throws.
            edit.putInt("synccount",preferences.getInt("synccount",0)+1);
            edit.putString("lastsynchtime",DateUtils.formatDate(Calendar.getInstance().getTime(),"yyyy-MM-dd HH:mm:ss"));
            edit.commit();

            // The watermark is the last history date confirmed uploaded. A fixed start date is
            // used when none is stored.
            final String lastSynchToStr=preferences.getString("synchto","2014-10-01");
            // This is a one-element array so the anonymous callbacks can share a mutable flag.
            // Once any history upload fails, later successes in this run stop moving the watermark
            // forward.
            final boolean[] historyFailed={false};
            final Calendar currentCalendar= Calendar.getInstance();
            // Formatting now as yyyy-MM-dd and parsing it back gives midnight today. That lets
            // equals match dates parsed the same way from the provider.
            currentCalendar.setTime(DateUtils.parseDate(DateUtils.formatDate(Calendar.getInstance().getTime(),"yyyy-MM-dd"),"yyyy-MM-dd"));
            try {
                String[] synchDates=PedometerClient.getSyncDates(con);
                if(synchDates!=null)
                {
                    for(int i=0;i<synchDates.length;i++){
                        if(currentCalendar.getTime().equals(DateUtils.parseDate(synchDates[i],"yyyy-MM-dd")))
                        {
                            // ps[0] is the day's step count and ps[1] the query string, which is
                            // empty when the provider has no record.
                            String[] ps=buildSyncParams(con, synchDates[i], false);
                            final String stepDate=ps[1];
                            if(!TextUtils.isEmpty(stepDate))
                            {
                                int lastStep=preferences.getInt("LastStep",0);
                                final int curentStep=Integer.parseInt(ps[0]);
                                // For example, with LastStep 1000, a count of 1150 sends nothing
                                // and 1200 uploads. A count of 800 also uploads because it is
                                // below the last value.
                                if(curentStep-lastStep>=200 || curentStep<lastStep){
                                    RequestWorker.getInstance().requestCached("3122", con, stepDate, false, new ResultCallback() {
                                        @Override
                                        protected void onResult(Object result) {
                                            SharedPreferences.Editor edit=preferences.edit();
                                            edit.putString("lastodaysynchtime", DateUtils.formatDate(Calendar.getInstance().getTime(),"yyyy-MM-dd HH:mm:ss"));
                                            // LastStep advances only on success, so after a failed
                                            // upload the same difference is tested again on the
                                            // next sync.
                                            edit.putInt("LastStep",curentStep);
                                            edit.commit();
                                        }
                                        @Override
                                        protected void onError(String msg) {
                                            Toast.makeText(con,msg,Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }else if(TextUtils.isEmpty(lastSynchToStr)
                                || DateUtils.parseDate(lastSynchToStr,"yyyy-MM-dd").before(DateUtils.parseDate(synchDates[i],"yyyy-MM-dd")))
                        {
                            final String date=synchDates[i];
                            // The first build, without minutes, only checks that a day record
                            // exists. The second build adds the minute detail, so the provider is
                            // queried again for the same day.
                            if(!TextUtils.isEmpty(buildSyncParams(con,date,false)[1])) {
                                RequestWorker.getInstance().requestCached("3122", con, buildSyncParams(con,synchDates[i],true)[1], false, new ResultCallback() {
                                    @Override
                                    protected void onResult(Object o) {
                                        SharedPreferences.Editor edit2=preferences.edit();
                                        // The watermark becomes the date of whichever successful
                                        // callback runs last, as long as no failure has been seen
                                        // yet in this run.
                                        if(!historyFailed[0])
                                            edit2.putString("synchto",date);
                                        edit2.putString("lasthistorysynchtime", DateUtils.formatDate(Calendar.getInstance().getTime(),"yyyy-MM-dd HH:mm:ss"));
                                        edit2.commit();
                                    }
                                    @Override
                                    protected void onError(String msg) {
                                        historyFailed[0]=true;
                                        SharedPreferences.Editor edit2=preferences.edit();
                                        // The watermark goes back to the value read at the start
                                        // of this run, so later syncs resend the dates after it.
                                        edit2.putString("synchto",lastSynchToStr);
                                        edit2.commit();
                                        Toast.makeText(con,msg,Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                }

            }catch(Exception ex){
                // Any exception thrown while building or issuing requests ends the loop for the
                // remaining dates. Requests already issued still deliver their callbacks.
                Toast.makeText(con,R.string.Synch_Error,Toast.LENGTH_LONG).show();
            }
        }
    }
    /*
      创建同步所需的请求参数
     */
    private static String[] buildSyncParams(Context con, String date, boolean showMinute)
    {
        // When there is no record the result is {"0", ""}, and callers test the second element for
        // emptiness.
        int currentStep=0;
        StringBuilder str=new StringBuilder("");
        DailyStepRecord myRecord= PedometerClient.getDayRecord(con, date);
        if(myRecord!=null) {
            currentStep=myRecord.steps;
            str.append("method=3122&dtCLSJ=").append(date).append("&iSBLX=").append(50);
            // Durations are sent in seconds (minutes × 60), and distance is truncated to an int.
            str.append("&iSJBS=").append(myRecord.steps).append("&iBXJL=").append((int)myRecord.distance)
                    .append("&dblRLXH=").append(myRecord.calories).append("&dblBMR=").append(myRecord.bmr)
                    .append("&iHDSJ=").append(myRecord.activeMinutes * 60).append("&iKXSJ=").append(myRecord.idleMinutes * 60)
                    .append("&iZCHD=").append(myRecord.normalActiveMinutes * 60).append("&iZCKX=").append(myRecord.normalIdleMinutes * 60)
                    .append("&iYXSJ=").append(myRecord.effectiveMinutes * 60).append("&iZCYX=").append(myRecord.normalEffectiveMinutes*60)
                    .append("&dblHDXH=").append(myRecord.activeCalories).append("&dblKXXH=").append(myRecord.idleCalories);

            // Only history uploads ask for minute detail. Today's upload sends the day summary
            // alone.
            if (showMinute) {
                StringBuilder iKSSJ=new StringBuilder();
                StringBuilder iJSSJ=new StringBuilder();
                StringBuilder iHDZT=new StringBuilder();
                StringBuilder iSJBS=new StringBuilder();
                StringBuilder iBXJL=new StringBuilder();
                StringBuilder idblRLXH=new StringBuilder();

                ArrayList<MinuteRecord> todayDetails = PedometerClient.getDayDetails(con, date);
                if(todayDetails!=null && todayDetails.size()>0)
                {
                    for(int idx=0;idx<todayDetails.size();idx++){
                        // Minutes with no steps are left out. All six lists are appended in the
                        // same pass, so the n-th entry of each list describes the same minute
                        // record.
                        if(todayDetails.get(idx).steps>0) {
                            // Start and end minutes become seconds, so a startMinute of 480 is
                            // sent as 28800.
                            iKSSJ.append(todayDetails.get(idx).startMinute*60);iKSSJ.append(",");
                            iJSSJ.append(todayDetails.get(idx).endMinute*60);iJSSJ.append(",");
                            iHDZT.append(todayDetails.get(idx).state);iHDZT.append(",");
                            iSJBS.append(todayDetails.get(idx).steps);iSJBS.append(",");
                            iBXJL.append((int)todayDetails.get(idx).distance);iBXJL.append(",");
                            idblRLXH.append(todayDetails.get(idx).calories);idblRLXH.append(",");
                        }
                    }
                }
                // Each list ends with a comma, which is removed: "28800,29400," becomes
                // "28800,29400". If no minute had steps, no array parameters are added.
                if(!TextUtils.isEmpty(iKSSJ.toString())) {
                    str.append("&aiKSSJ=").append(iKSSJ.toString().substring(0,iKSSJ.length()-1));
                    str.append("&aiJSSJ=").append(iJSSJ.toString().substring(0,iJSSJ.length()-1));
                    str.append("&aiHDZT=").append(iHDZT.toString().substring(0,iHDZT.length()-1));
                    str.append("&aiSJBS=").append(iSJBS.toString().substring(0,iSJBS.length()-1));
                    str.append("&aiBXJL=").append(iBXJL.toString().substring(0,iBXJL.length()-1));
                    str.append("&adblRLXH=").append(idblRLXH.toString().substring(0, idblRLXH.length() - 1));
                }

            }
        }
        return new String[]{String.valueOf(currentStep),str.toString()};
    }
}
