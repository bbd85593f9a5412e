/*
 * Main screen that keeps one of five fragments in fragment_layout, chosen by the bottom radio
 * group. On launches where today's key is not yet in preferences, it also runs an update check, a
 * theme-definition sync and an advert sync, and the advert sync ends in a timed splash advert.
 * onCreate picks the starting tab from the optional CurIndex extra and commits it before
 * setupBottomTabs installs the tab listener, so only later taps go through that listener. todayKey
 * is set in onCreate before the update check starts, and updateCallback reads it to mark the day
 * as checked. syncAdData calls showSplashAd after a response or an error; the image callback there
 * starts skipCountdown, which adClickListener can stop early, while Back presses use the static
 * sExiting flag and exitTimer to require two presses within two seconds before exiting.
 */
package cn.lanroren.gsjk.sys;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.update.UpdateCallback;
import cn.lanroren.base.update.UpdateChecker;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.notification.bd.PushController;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.AppKeys;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.comm.CommunityFragment;
import cn.lanroren.gsjk.data.DataAccess;
import cn.lanroren.gsjk.event.SubjectEventAty;
import cn.lanroren.gsjk.game.GameFragment;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.walk.PedometerClient;
import cn.lanroren.gsjk.walk.WalkTodayFragment;
import cn.lanroren.gsjk.web.WebViewAty;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App 主界面
 * 底部 RadioGroup 切换各功能碎片
 */
public class MainAty extends BaseActivity
{

    // 退出程序
    private static Boolean sExiting = false;
    // 是否超时
    private static Boolean sExitTimeout = false;

    // 碎片管理器
    private FragmentManager fragmentManager;

    // 聊天碎片
    private HealthFragment conversationFragment;
    // 走路碎片
    private WalkTodayFragment walkFragment;
    // 互动碎片
    private GameFragment gameFragment;
    //社区碎片
    private CommunityFragment commonFragment;
    // 我的碎片
    private MeFragment meFragment;

    // 功能按钮组
    private RadioGroup bottomRadioGroup;
    private RadioButton walkRadio;
    private RadioButton conversationRadio;
    private RadioButton commonRadio;

    // 当天日期键，每天只检查一次更新
    private String todayKey;

    // 广告控件
    private RelativeLayout adLayout;

    /**
     * Receives the decoded advert bitmap in showSplashAd.
     */
    private ImageView adImage;
    /**
     * Countdown label inside the advert; skipCountdown rewrites it once a second and a tap on it
     * dismisses the advert.
     */
    private TextView skipText;

    // 自动更新管理
    private UpdateChecker updateManager;
    // 更新下载弹出框
    private ProgressDialog downloadDialog;

    // 版本更新回调
    UpdateCallback updateCallback = new UpdateCallback()
    {
        // Every branch here writes a value under todayKey: "1" from either dialog button, "0" when
        // there is no newer version. onCreate treats any stored value as today's check being done,
        // so the whole daily block is skipped on later launches that day. If this method is never
        // called, the day stays unmarked.
        @Override
        public void onVersionChecked(Boolean newVersion, final String version, String updateInfo)
        {
            // 组织更新日志
            SharedPreferences.Editor editor = getPrefs().edit();
            if (newVersion)
            {
                // The dialog body is the server's update notes, when present, followed by a blank
                // line and the fixed prompt text; with empty notes only the prompt is shown.
                StringBuilder builder = new StringBuilder();
                if (!TextUtils.isEmpty(updateInfo))
                    builder.append(updateInfo).append("\n\n");

                builder.append(getText(R.string.dialog_update_msg2).toString());
                LoadingDialog.showConfirmDialog(MainAty.this,
                        R.drawable.ic_launcher,
                        (String) getText(R.string.dialog_update_msg) + version,
                        (String) builder.toString(),
                        true,
                        true,
                        true,
                        new ConfirmDialog.ConfirmListener()
                        {
                            @Override
                            public void onConfirm()
                            {
                                // A new determinate dialog is built on each confirm. onProgress
                                // passes its value straight to setProgress, so progress is read
                                // against this max of 100, and setCancelable(false) keeps the
                                // dialog up until onDownloadResult closes it.
                                downloadDialog = new ProgressDialog(MainAty.this, R.style.DefaultDialog_style);
                                downloadDialog.setMessage(getText(R.string.dialog_downloading_msg));
                                downloadDialog.setIndeterminate(false);
                                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                downloadDialog.setMax(100);
                                downloadDialog.setProgress(0);
                                downloadDialog.setCancelable(false);
                                downloadDialog.show();
                                updateManager.downloadApk();
                                // The offered version is stored under newversion whether the user
                                // accepts or declines.
                                editor.putString(todayKey, "1");
                                editor.putString("newversion", version);
                                editor.commit();
                            }

                            @Override
                            public void onCancel()
                            {
                                editor.putString(todayKey, "1");
                                editor.putString("newversion", version);
                                editor.commit();
                            }
                        });
            }
            else
            {
                //无新版本，记录当天已检查
                editor.putString(todayKey, "0");
                editor.commit();
            }
        }

        // The progress dialog is closed first in both outcomes. On failure, confirming the retry
        // dialog calls downloadApk again without building a new progress dialog, so onProgress
        // finds no dialog showing during that retry.
        @Override
        public void onDownloadResult(Boolean result, CharSequence msg)
        {
            if (downloadDialog != null && downloadDialog.isShowing())
                downloadDialog.dismiss();

            if (result)
                updateManager.installApk();
            else
                LoadingDialog.showConfirmDialog(MainAty.this,
                        R.drawable.ic_launcher,
                        (String) getText(R.string.dialog_error_title),
                        (String) getText(R.string.dialog_downfailed_msg),
                        true,
                        true,
                        true,
                        new ConfirmDialog.ConfirmListener()
                {
                    @Override
                    public void onConfirm()
                    {
                        updateManager.downloadApk();

                    }

                    @Override
                    public void onCancel()
                    {

                    }
                });
        }

        @Override
        public void onDownloadCancelled()
        {
        }

        // Progress values are dropped whenever no dialog is showing, for example before the user
        // confirms.
        @Override
        public void onProgress(int iProgress)
        {
            if (downloadDialog != null && downloadDialog.isShowing())
                downloadDialog.setProgress(iProgress);
        }

        @Override
        public void onCheckFailed()
        {
        }

        @Override
        public void onInstall()
        {
            showToastRes(R.string.Net_message);
        }
    };

    // 底部导航按钮动作监听器
    private void setupBottomTabs()
    {
        // Each tab creates its fragment on first selection and keeps it in a field, so switching
        // back reuses the same instance. replace removes whatever fragment currently occupies
        // fragment_layout. A checkedId matching none of the five ids commits a transaction with no
        // operations.
        bottomRadioGroup = (RadioGroup) findViewById(R.id.bottomRg);
        bottomRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            // 根据选择的标签切换碎片内容
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (checkedId == R.id.rb_Conver)
                {
                    if (conversationFragment == null)
                        conversationFragment = new HealthFragment();
                    conversationFragment.setArguments(null);
                    fragmentTransaction.replace(R.id.fragment_layout, conversationFragment);
                }
                else if (checkedId == R.id.rb_Walk)
                {
                    if (walkFragment == null)
                        walkFragment = new WalkTodayFragment();
                    fragmentTransaction.replace(R.id.fragment_layout, walkFragment);
                }
                else if (checkedId == R.id.rb_Game)
                {
                    if (gameFragment == null)
                        gameFragment = new GameFragment();
                    fragmentTransaction.replace(R.id.fragment_layout, gameFragment);
                }
                else if (checkedId == R.id.rb_Common)
                {
                    if (commonFragment == null)
                        commonFragment = new CommunityFragment();
                    fragmentTransaction.replace(R.id.fragment_layout, commonFragment);
                }
                else if (checkedId == R.id.rb_Me)
                {
                    if (meFragment == null)
                        meFragment = new MeFragment();
                    fragmentTransaction.replace(R.id.fragment_layout, meFragment);
                }
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * skipElapsed counts countdown ticks and is never reset, so the countdown runs at most once
     * per activity instance.
     */
    private int skipElapsed = 0, skipTotal = 10;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread, where views may be changed.
     */
    private final Handler uiHandler = new Handler();
    // 广告倒计时，每秒刷新一次跳过按钮
    private final Runnable skipCountdown = new Runnable()
    {

        // With skipTotal 10, the first run lifts skipElapsed from 0 to 1, shows 8 and leaves 2.
        // Run k shows 9 - k, so the ninth run, eight seconds after the first, shows 0, leaves
        // skipElapsed at 10 and hides adLayout instead of posting again. The post-increment inside
        // the label text is what advances the count.
        @Override
        public void run() {
            try {
                // Only the first run changes the count here; after that it moves only through the
                // increment inside setText.
                if (skipElapsed < 1) skipElapsed++;
                if (skipElapsed <= (skipTotal - 1)) {
                    skipText.setText(String.valueOf("跳过\n" + Integer.toString((skipTotal - 1) - skipElapsed++) + "秒"));
                }
                if (skipElapsed == skipTotal) {
                    adLayout.setVisibility(View.GONE);
                } else
                    uiHandler.postDelayed(this, 1000);
            } catch (Exception ignored) {ignored.printStackTrace();}
        }
    };

    /**
     * 加载闪屏定义数据
     */
    private void loadThemeData()
    {
        final SharedPreferences prefs = getPrefs();
        // ThemeGXSJ holds the GXSJ value from an earlier response. When nothing is stored the
        // default is 0, and the request is then sent without iGXSJ.
        int sGXSJ = prefs.getInt("ThemeGXSJ", 0);
        String sParas = "method=1201";
        if (sGXSJ != 0)
            sParas += "&iGXSJ=" + sGXSJ;
        // Items are read in order. A JSONException on any item, such as a missing key or wrong
        // type, stops the loop, but image requests already queued for earlier items still finish.
        RequestWorker.getInstance().submitRequest("1201", this, sParas, null, false, new ResultCallback()
        {
            @Override
            protected void onResult(final Object obj)
            {
                if (obj == null)
                    return;
                JSONObject json = (JSONObject) obj;
                try
                {
                    if (json.getBoolean("Result"))
                    {
                        JSONArray array = json.getJSONArray("Value");
                        if (array == null || array.length() <= 0)
                            return;

                        // oldGXSJ is read when the response arrives and is what an image failure
                        // writes back. nowGXSJ is this response's GXSJ, written by successful
                        // image callbacks.
                        final int oldGXSJ = prefs.getInt("ThemeGXSJ", 0);
                        final int nowGXSJ = json.getInt("GXSJ");
                        final SharedPreferences.Editor editor = prefs.edit();
                        // A one-element array gives the anonymous callbacks a shared failure flag
                        // they can change, because captured locals must be final.
                        final boolean[] themeFailed = new boolean[1];
                        for (int i = 0; i < array.length(); i++)
                        {
                            final Hashtable<String, String> row = new Hashtable<String, String>();
                            final JSONObject item = array.getJSONObject(i);
                            row.put("ZTLX", String.valueOf(item.getInt("ZTLX")));
                            row.put("KSRQ", item.getString("KSRQ"));
                            row.put("JSRQ", item.getString("JSRQ"));
                            row.put("ZTCS", item.getString("ZTCS"));
                            row.put("MID", item.getString("MID"));

                            // Rows with a blank MID are neither downloaded nor saved. A row is
                            // saved only after its image request succeeds, and then nowGXSJ is
                            // stored. All callbacks share one editor, and once any image request
                            // fails nowGXSJ is no longer stored.
                            if (!TextUtils.isEmpty(item.getString("MID").trim()))
                            {
                                RequestWorker.getInstance().enqueueRequest(2,
                                                                           item.getString("MID"),
                                                                           MainAty.this,
                                                                           ".image",
                                                                           "method=2017&sMediaId=" + item.getString("MID") + "&sMediaType=image&sCode=base64",
                                                                           true,
                                                                           false,
                                                                           new ResultCallback()
                                {
                                    @Override
                                    protected void onResult(Object obj)
                                    {
                                        // If saveStatistics returns false, the marker is not
                                        // advanced, but the failure flag is not set either.
                                        if (DataAccess.saveStatistics(MainAty.this, row) && !themeFailed[0])
                                        {
                                            editor.putInt("ThemeGXSJ", nowGXSJ);
                                            editor.commit();
                                        }
                                    }

                                    @Override
                                    protected void onError(String strError)
                                    {
                                        themeFailed[0] = true;
                                        editor.putInt("ThemeGXSJ", oldGXSJ);
                                        editor.commit();
                                    }
                                });
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 加载广告表
     */
    private void syncAdData()
    {

        String sParas = "sOrgSN=" + AppKeys.appKey + "&method=1203";
        // Each row of a Result=true response is written with saveAdvert. ACT is read with
        // optString, so a row without it is saved with an empty ACT; the other six fields are
        // required, and a missing one ends the loop through the catch.
        RequestWorker.getInstance().submitRequest("1203", this, sParas, "UpdateKey", false, new ResultCallback()
        {
            @Override
            protected void onResult(Object obj)
            {
                if (obj != null)
                {
                    JSONObject json = (JSONObject) obj;
                    try
                    {
                        if (json.getBoolean("Result"))
                        {
                            JSONArray array = json.getJSONArray("Value");
                            if (array != null && array.length() > 0)
                            {
                                for (int i = 0; i < array.length(); i++)
                                {
                                    Hashtable<String, String> row = new Hashtable<String, String>();
                                    JSONObject item = array.getJSONObject(i);
                                    row.put("ADID", String.valueOf(item.getInt("ADID")));
                                    row.put("ADLX", String.valueOf(item.getInt("ADLX")));
                                    row.put("KSSJ", item.getString("KSSJ"));
                                    row.put("JSSJ", item.getString("JSSJ"));
                                    row.put("XSQZ", String.valueOf(item.getInt("XSQZ")));
                                    row.put("MID", item.getString("MID"));
                                    row.put("ACT", item.optString("ACT"));

                                    DataAccess.saveAdvert(MainAty.this, row);
                                }
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Also reached after a null, failed or unparsable response, so a splash can still
                // come from adverts stored on earlier runs.
                showSplashAd();
            }

            @Override
            protected void onError(String strError)
            {
                super.onError(strError);
                // A request error falls back to the stored adverts in the same way.
                showSplashAd();
            }
        });
    }

    private void showSplashAd()
    {
        // 显示广告图片
        final List<HashMap<String, String>> ads = DataAccess.getActivityList(MainAty.this, 3);
        // Only the first entry from getActivityList(..., 3) is used, and only when its MID is
        // non-blank. Otherwise, or when the image request fails, adLayout keeps its layout
        // visibility and the countdown never starts.
        if (ads != null && ads.size() > 0 && !TextUtils.isEmpty(ads.get(0).get("MID").trim()))
        {
            RequestWorker.getInstance().enqueueRequest(2,
                                                       ads.get(0).get("MID"),
                                                       MainAty.this,
                                                       ".image",
                                                       "method=2017&sMediaId=" + ads.get(0).get("MID") + "&sMediaType=image&sCode=base64",
                                                       true,
                                                       true,
                                                       new ResultCallback()
            {
                @Override
                protected void onResult(Object obj)
                {
                    adLayout.setVisibility(View.VISIBLE);
                    adImage.setImageBitmap((Bitmap) obj);
                    // The ACT string goes into the tag so adClickListener can read it when the
                    // advert is tapped. The countdown starts only once the bitmap is set.
                    adLayout.setTag(ads.get(0).get("ACT"));
                    uiHandler.post(skipCountdown);
                }

                @Override
                protected void onError(String strError)
                {
                }
            });
        }
    }

    /**
     * Both paths remove the pending countdown before hiding, so skipCountdown does not run again
     * on a hidden advert. For a tap on the advert the tag is parsed as JSON: act "url" opens
     * WebViewAty with the url value, act "action" with url "subjectevent" opens SubjectEventAty,
     * and anything else only closes the advert. An empty ACT string makes the JSONObject
     * constructor throw, and that exception is caught and printed.
     */
    View.OnClickListener adClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.txtSkip)
            {
                uiHandler.removeCallbacks(skipCountdown);
                adLayout.setVisibility(View.GONE);
            }
            else if (v.getId() == R.id.relADS)
            {
                uiHandler.removeCallbacks(skipCountdown);
                adLayout.setVisibility(View.GONE);
                if (v.getTag() != null)
                {
                    try
                    {
                        JSONObject act = new JSONObject(v.getTag().toString());
                        if (act.getString("act").equals("url")) {
                            Intent webIntent = new Intent(MainAty.this, WebViewAty.class);
                            webIntent.putExtra("url", act.getString("url"));
                            MainAty.this.startActivity(webIntent);
                        } else if (act.getString("act").equals("action") &&
                                "subjectevent".equals(act.getString("url"))) {
                            MainAty.this.openActivity(SubjectEventAty.class);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 设置主题
        ThemeUtil.applyTheme(this);

        setContentView(R.layout.aty_main);

        // 初始化广告界面UI
        adLayout = (RelativeLayout) findViewById(R.id.relADS);
        adImage = (ImageView) findViewById(R.id.imgADS);
        skipText = (TextView) findViewById(R.id.txtSkip);
        adLayout.setOnClickListener(adClickListener);
        skipText.setOnClickListener(adClickListener);

        // 重置退出参数
        SharedPreferences prefs = getPrefs();
        // sExiting is static and outlives the activity. onDestroy cancels exitTimer, which can
        // drop a pending reset and leave the flag true, so it is cleared here.
        sExiting = false;

        PushController.startPush(this);

        // 初始化标签控件，并默认显示聊天界面
        fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Intent intent = getIntent();
        // The starting tab is checked and its fragment committed before setupBottomTabs adds the
        // listener, so this setChecked does not fire onCheckedChanged. Without CurIndex the health
        // tab is shown. CurIndex 0 selects the community tab and 1 the walk tab; any other value
        // checks no tab and adds no fragment.
        if (!intent.hasExtra("CurIndex"))
        {
            conversationRadio = (RadioButton) findViewById(R.id.rb_Conver);
            conversationRadio.setChecked(true);
            conversationFragment = new HealthFragment();
            transaction.replace(R.id.fragment_layout, conversationFragment).commit();
        }
        else
        {
            int defTab = intent.getIntExtra("CurIndex", 2);
            if (defTab == 0)
            {
                commonRadio = (RadioButton) findViewById(R.id.rb_Common);
                commonRadio.setChecked(true);
                if (commonFragment == null)
                    commonFragment = new CommunityFragment();
                transaction.replace(R.id.fragment_layout, commonFragment).commit();
            }
            else if (defTab == 1)
            {
                walkRadio = (RadioButton) findViewById(R.id.rb_Walk);
                walkRadio.setChecked(true);
                if (walkFragment == null)
                    walkFragment = new WalkTodayFragment();
                transaction.replace(R.id.fragment_layout, walkFragment).commit();
            }
        }
        setupBottomTabs();

        // yyyyMMdd gives one eight-digit key per calendar day; updateCallback stores "0" or "1"
        // under it.
        todayKey = DateUtils.formatDate(Calendar.getInstance().getTime(), "yyyyMMdd");
        // The theme and advert syncs, and with them the splash advert, sit inside this check too.
        // Without a network the update check is skipped and nothing writes the key, so this block
        // runs again on the next launch.
        if (!prefs.contains(todayKey))
        {
            // 检查版本更新
            if (DensityUtil.isNetworkAvailable(this))
            {
                updateManager = new UpdateChecker(this, updateCallback, "CLAnyHealth2.0.apk");
                updateManager.checkUpdate("16");
            }

            // 加载闪屏定义数据
            loadThemeData();
            syncAdData();
        }

        // 启动计步服务
        PedometerClient.startStepService(this);
    }

    /**
     * The first Back press sets sExiting, shows a prompt and schedules a task that clears the flag
     * after 2000 ms. A second press before then calls exitApp(false). Every key, Back included,
     * returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (sExiting == false)
            {
                sExiting = true;
                showToastRes(R.string.Info_Exit_Confirm);
                // A TimerTask can be scheduled only once, and a second schedule throws
                // IllegalStateException. This flag turns true when the task runs and is never
                // cleared, so later presses schedule a fresh task instead.
                if (sExitTimeout == false)
                    exitTimer.schedule(exitTimerTask, 2000);// 设置为两秒有效
                else
                    exitTimer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            sExiting = false;
                        }
                    }, 2000);
            }
            else
                // 否则就退出程序
                exitApp(false);
        }

        return false;
    }

    // 延迟2秒计时器
    Timer exitTimer = new Timer();
    // 延迟2秒计时任务
    TimerTask exitTimerTask = new TimerTask()
    {
        @Override
        public void run()
        {
            sExiting = false;
            sExitTimeout = true;
        }
    };

    @Override
    protected void onDestroy()
    {
        // Cancelling ends the timer thread and discards any scheduled reset.
        exitTimer.cancel();
        super.onDestroy();
    }

}
