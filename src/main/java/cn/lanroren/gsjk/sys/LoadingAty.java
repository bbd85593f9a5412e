/*
 * Splash screen that sets a start image, then after a short delay sends the user to the feature
 * guide, the login screen or the main screen. All decisions happen in onResume, which runs on
 * every return to the foreground: it reloads the preferences, creates a new Handler, and either
 * runs a two-step network login when the launching intent has a "flag" extra or queues a delayed
 * navigation based on the stored "version", "guid" and "exptime" values. onPause drops every
 * queued callback on that handler, so a pending jump is cancelled when the screen leaves the
 * foreground and queued again on the next resume. Each outcome opens exactly one activity and
 * finishes this one.
 */
package cn.lanroren.gsjk.sys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.HashUtils;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.AppKeys;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.data.DataAccess;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页
 *
 */
public class LoadingAty extends BaseActivity {
    /**
     * Bound in onCreate; onResume sets its background, so it relies on onCreate having run first.
     */
    RelativeLayout loadingLayout;
    /**
     * Reassigned in every onResume; checkSessionAndNavigate and the map-guid callbacks read it, so
     * they are only safe after onResume has run.
     */
    SharedPreferences prefs;
    /**
     * Recreated in every onResume; onPause clears all of its queued Runnables, which is how a
     * pending delayed navigation is cancelled.
     */
    Handler handler;

    /**
     * 利用传入的地图校验标识进行自动登陆，如果登陆不成功跳转到登陆页面
     *
     * @param leanguid 校验guid
     */
    private void loginWithMapGuid(final String leanguid) {
        // Step one, method 1000, supplies the "loginid" that step two needs. Every failure in
        // either step (null result, Result false, JSON error or onError) ends in LoginAty and
        // finishing this screen.
        RequestWorker.getInstance().submitRequest("1000", this, "method=1000&sOrgSN=" + AppKeys.appKey + "&format=" + Constants.format, null, true, new ResultCallback() {

            @Override
            protected void onResult(Object result) {
                if (result != null) {
                    try {
                        JSONObject jsonObject = (JSONObject) result;

                        // A missing "Result" or "loginid" throws JSONException, which is caught
                        // below and also shows the Error_Deal toast.
                        boolean bReturn = jsonObject.getBoolean("Result");
                        if (!bReturn) {
                            openActivity(LoginAty.class);
                            finish();
                        } else {
                            final String sLoginID = jsonObject.getString("loginid");
                            final String sSBXH = DensityUtil.getDeviceModel();
                            // The device id is sent as a SHA-1 hex digest, and this same digest is
                            // what gets stored as "DeviceId" on success.
                            final String sSBTZ = HashUtils.sha1Hex(DensityUtil.getDeviceId(LoadingAty.this));
                            // Step two authenticates with the map guid in place of a user name and
                            // password.
                            RequestWorker.getInstance().submitRequest("1101", LoadingAty.this,
                                    "method=1101"
                                            + "&sLoginID=" + sLoginID
                                            + "&iVer=2"
                                            + "&sSBXH=" + sSBXH
                                            + "&sSBTZ=" + sSBTZ
                                            + "&sMapGuid=" + leanguid
                                            + "&format=" + Constants.format,
                                    null, true, new ResultCallback() {

                                        @Override
                                        protected void onResult(Object result) {
                                            if (result != null) {
                                                JSONObject jsonObject = (JSONObject) result;
                                                try {
                                                    boolean bResult = jsonObject.getBoolean("Result");
                                                    if (bResult) {
                                                        // Nothing reaches storage until commit; a missing
                                                        // field such as "customerid" throws before commit,
                                                        // so the catch sends the user to login with no
                                                        // partial profile saved.
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putString("DeiviceName", sSBXH);
                                                        editor.putString("DeviceId", sSBTZ);

                                                        try {
                                                            // The name arrives URL-encoded and is decoded as
                                                            // UTF-8; if decoding throws, only the "name" key is
                                                            // skipped and the other values are still committed.
                                                            editor.putString("name", URLDecoder.decode(jsonObject.getString("name"), "UTF-8"));//保存用户名称
                                                        } catch (UnsupportedEncodingException e) {
                                                            e.printStackTrace();
                                                        }
                                                        editor.putInt("khbh", jsonObject.getInt("customerid"));
                                                        editor.putInt("khxb", jsonObject.getInt("sex"));
                                                        editor.putString("guid", jsonObject.getString("guid"));
                                                        editor.commit();
                                                        LoadingAty.this.openActivity(MainAty.class);
                                                        LoadingAty.this.finish();
                                                    } else {
                                                        LoadingAty.this.openActivity(LoginAty.class);
                                                        LoadingAty.this.finish();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    LoadingAty.this.openActivity(LoginAty.class);
                                                    LoadingAty.this.finish();
                                                }
                                            } else {
                                                LoadingAty.this.openActivity(LoginAty.class);
                                                LoadingAty.this.finish();
                                            }
                                        }

                                        @Override
                                        protected void onError(String errorMsg) {
                                            super.onError(errorMsg);
                                            LoadingAty.this.openActivity(LoginAty.class);
                                            LoadingAty.this.finish();
                                        }
                                    });
                        }
                    } catch (JSONException e) {
                        showToastRes(R.string.Error_Deal);
                        openActivity(LoginAty.class);
                        finish();
                    }
                } else {
                    openActivity(LoginAty.class);
                    finish();
                }
            }

            @Override
            protected void onError(String errorMsg) {
                super.onError(errorMsg);
                LoadingAty.this.openActivity(LoginAty.class);
                LoadingAty.this.finish();
            }
        });
    }

    /**
     * 校验用户是否过期，如果过期跳转到登陆页面，否则跳转到主页
     */
    private void checkSessionAndNavigate() {
        // An empty or absent guid means no stored session, so the user goes to login after 2000
        // ms.
        String sGuid = prefs.getString("guid", "");
        if (!TextUtils.isEmpty(sGuid)) {
            long delayTime;
            // "exptime" is an absolute time in epoch milliseconds, written by LoginAty; the
            // default 0 is earlier than any current time, so a missing value leads to login.
            long exptime = prefs.getLong("exptime", 0);
            Calendar calendar = Calendar.getInstance();
            long now = calendar.getTimeInMillis();
            // Strict comparison: with exptime 1,000,000 a time of 999,999 goes to MainAty, while
            // 1,000,000 or later goes to LoginAty.
            if (now < exptime) {
                // Both branches wait 1000 ms; only the destination differs.
                delayTime = 1000;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openActivity(MainAty.class);
                        finish();
                    }

                }, delayTime);
            } else {
                delayTime = 1000;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openActivity(LoginAty.class);
                        finish();
                    }

                }, delayTime);
            }
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openActivity(LoginAty.class);
                    finish();
                }

            }, 2000);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_loading);
        loadingLayout = (RelativeLayout) findViewById(R.id.loadingRel);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this, a navigation queued before the user left would still fire in the
        // background; onResume queues it again on return.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Done here rather than in onCreate so every resume gets a fresh handler after onPause has
        // emptied the old one.
        prefs = getPrefs();
        handler = new Handler();

        // A non-empty id names the cached file Image/<id>.image; an empty id, or a load that
        // returns null, falls back to bg_start.
        String startImageId = DataAccess.getCurrentContent(this, 1).trim();

        if (TextUtils.isEmpty(startImageId)) {
            loadingLayout.setBackgroundResource(R.drawable.bg_start);
        } else {
            Drawable drawable = ImageUtil.loadDrawable("Image/" + startImageId + ".image");
            if (drawable != null) {
                loadingLayout.setBackgroundDrawable(drawable);
            } else {
                loadingLayout.setBackgroundResource(R.drawable.bg_start);
            }
        }

        //判断是否带有地图跳转标识
        Intent intent = getIntent();
        // The flag extra takes priority over all stored state, and the return keeps the version
        // and session checks from also queueing a navigation.
        if (intent != null && intent.hasExtra("flag")) {
            loginWithMapGuid(intent.getStringExtra("flag"));
            return;
        }

        //判断是否之前用过
        if (prefs.contains("version")) {
            //判断用户版本是否更新
            if (prefs.getString("version", "1.0.0.0").equals(DensityUtil.getVersionName(this))) {
                //直接判断用户本地是否过期，在进入主界面
                checkSessionAndNavigate();
            } else {
                //界面跳转页面跳转到功能引导页
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openActivity(GuideAty.class);
                        finish();
                    }
                }, 2000);

            }
        } else {
            //界面跳转页面跳转到功能引导页
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openActivity(GuideAty.class);
                    finish();
                }
            }, 2000);

        }

    }
}
