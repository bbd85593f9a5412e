/*
 * Checks a remote service for a newer app version, downloads the package file and launches its
 * installation. checkUpdate and downloadApk report back only by posting message codes to the
 * handler, which maps each code to one UpdateCallback method. Results travel through fields:
 * checkUpdate fills hasUpdate, latestVersion, description and downloadUrl, and downloadApk reads
 * downloadUrl and writes progress. Because of that, downloadApk should run only after a check has
 * reported an update.
 */
package cn.lanroren.base.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.lanroren.base.util.AppConfig;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级模块--升级执行器
 *
 */
public class UpdateChecker {

    private UpdateCallback callback;
    private Context context;
    private String currentVersion;
    /**
     * Percentage from 0 to 100, written by the download thread before each code 2 message and read
     * by the handler.
     */
    private int progress;
    private String description;
    private String downloadUrl;
    private Boolean hasUpdate;
    private String latestVersion;
    /**
     * Checked after each chunk is written; once true the loop stops and code 5 is posted.
     */
    private Boolean cancelled;
    /**
     * The constructor overwrites this; it names the file under AppConfig.appDirectory that
     * downloadApk writes and installApk opens.
     */
    public String apkName="ExampleApp.apk";
    
    public UpdateChecker(Context mcontext,UpdateCallback callback,String apkName){
        context=mcontext;
        this.callback=callback;
        this.apkName=apkName;
        cancelled=false;
        loadCurrentVersion();
    }
    
    private void loadCurrentVersion(){
        try {
            currentVersion=context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
        }catch (PackageManager.NameNotFoundException e){
            // A fallback so the version comparison in checkUpdate always has a value to compare.
            currentVersion="1.0.0.0";
        }
    }

    /**
     * 安装升级包
     */
    public void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);   
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Points the package installer at the file downloadApk wrote.
        intent.setDataAndType(Uri.fromFile(new File(AppConfig.appDirectory, apkName)), "application/vnd.android.package-archive");   
        context.startActivity(intent);   
        SharedPreferences share=context.getSharedPreferences(DensityUtil.getPrefsName(context, "sharedtag"),Context.MODE_PRIVATE);
        String date= DateUtils.formatDate(Calendar.getInstance().getTime(),"yyyyMMdd");
        SharedPreferences.Editor editor=share.edit();
        // Stores the value 2 under today's yyyyMMdd key; commit writes synchronously, so the value
        // is saved before the process is killed below.
        editor.putString(date, "2");
        editor.commit();
        android.os.Process.killProcess(android.os.Process.myPid());   
    }   
    
    public void checkUpdate(String companyCode){
        hasUpdate=false;
        // onResult receives the parsed response, or null when none came back, which is reported as
        // a failed check.
        RequestWorker.getInstance().submitRequest("2350", context, "method=2350&iAppID="+companyCode+"&sSys=Android",null,true,new ResultCallback() {
            @Override
            protected void onResult(Object result) {
                if(result!=null){
                    JSONObject res=(JSONObject)result;
                    try {
                        // When Result is true, code 1 is sent whether or not the version differs,
                        // and desc and url are read only when it does. When Result is false, the
                        // server's Message is shown and the check is reported as failed.
                        if(res.getBoolean("Result")){
                            latestVersion=res.getString("ver");
                            // Plain string inequality decides: installed 1.2.0 against latest
                            // 1.3.0 sets hasUpdate, while 1.2.0 against 1.2.0 leaves it false. Any
                            // difference counts, including a lower version.
                            if(!currentVersion.equals(latestVersion)){
                                hasUpdate=true;
                                description=res.getString("desc");
                                downloadUrl=res.getString("url");
                            }
                            handler.sendEmptyMessage(1);
                        }else{
                            Toast.makeText(context, res.getString("Message"), Toast.LENGTH_LONG).show();
                            handler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    }
                    
                }else{
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }
    
    public void downloadApk(){
        new Thread(){
            public void run(){
                try {
                    // The network type only chooses a label appended to the User-Agent.
                    int type=DensityUtil.getNetworkType(context);
                    String type_str = "";
                    //0手机 1wlan
                    if(type==0){
                        type_str = "手机网络";
                    }else if(type==1){
                        type_str = "Wifi网络";
                    }else{
                        type_str = "";
                    }
                    URL url=new URL(downloadUrl);
                    HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                    // The whole agent string is URL-encoded, so the non-ASCII text travels as
                    // percent escapes.
                    conn.addRequestProperty("User-Agent", URLEncoder.encode("云健康 Linux Android Mobile zh_CN "+type_str, "utf-8")); // 反乱码
                    conn.connect();
                    // getContentLength is -1 when the server sends no size, and the progress line
                    // then reports 0.
                    int lenght=conn.getContentLength();
                    InputStream is=conn.getInputStream();
                    FileOutputStream fos=null;
                    try {
                    int count=0;
                    File file=new File(AppConfig.appDirectory,apkName);
                    File directory=new File(AppConfig.appDirectory);
                    if(!directory.exists()){
                        directory.mkdirs();
                    }
                    if(file.exists()){
                        file.delete();
                    }
                    fos=new FileOutputStream(file);
                    byte[] buf = new byte[512];
                    do {
                        int numread = is.read(buf);
                        // A read of -1 ends the stream; this is the only path that reports success
                        // (code 4).
                        if (numread <= 0) {
                            handler.sendEmptyMessage(4);
                            break;
                        }
                        count += numread;
                        // Example: 256000 of 1024000 bytes gives 25. The float cast keeps integer
                        // division from yielding 0 until the last chunk.
                        progress = lenght > 0 ? (int)(((float)count / lenght) * 100) : 0;
                        handler.sendMessage(handler.obtainMessage(2));
                        fos.write(buf, 0, numread);
                    } while (!cancelled);
                    // On cancellation the loop exits without the end-of-stream message, so the
                    // partial file stays on disk and code 5 is reported instead.
                    if(cancelled){
                        handler.sendEmptyMessage(5);
                    }
                    } finally {
                        // The nested finally closes the input stream even if closing the file
                        // throws.
                        try {
                            if(fos!=null){
                                fos.close();
                            }
                        } finally {
                            is.close();
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // Errors before or during the transfer become code 3, carrying the exception
                    // message as the text.
                    handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
                }
                
            }
        }.start();
    }
    
    /**
     * Created during construction, so it binds to that thread's Looper and every callback runs
     * there. Codes: 0 check failed, 1 checked, 2 progress, 3 download error, 4 download done, 5
     * cancelled, 6 installed.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
            case 0:
                callback.onCheckFailed();
                break;
            case 1:
                callback.onVersionChecked(hasUpdate, latestVersion, description);
                break;
            case 2:
                callback.onProgress(progress);
                break;
            case 3:
                // A null message object becomes an empty string.
                callback.onDownloadResult(false, msg.obj == null ? "" : msg.obj.toString());
                break;
            case 4:
                callback.onDownloadResult(true, "");
                break;
            case 5:
                callback.onDownloadCancelled();
                break;
            case 6:
            	callback.onInstall();
            	break;
            }
        }
    };


}
