/*
 * Shows today's walk step summary and today's run record, and lets the user share a screenshot,
 * open related screens and change the background picture. onCreate builds a main-thread Handler
 * and binds to the step service; when it connects, an AIDL listener is registered whose callbacks
 * are forwarded through that Handler to update the step text or reload the whole summary.
 * onCreateView finds the views and builds the two popups that later listeners use, and onResume
 * reloads the run record and step summary and starts a step sync. onDestroy unregisters the
 * listener, drops pending messages and unbinds, so the Handler and views are not touched after
 * teardown.
 */
package cn.lanroren.gsjk.walk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanroren.a.share.SharePopup;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.view.ActionPopupWindow;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.data.DataAccess;
import cn.lanroren.gsjk.sys.SetHealthGoalsAty;
import cn.lanroren.gsjk.util.GuideUtil;
import cn.lanroren.pedometer.NotifyService;
import cn.lanroren.pedometer.aidl.OnStatusChangeListener;
import cn.lanroren.pedometer.aidl.Pedometer;
import cn.lanroren.pedometer.provider.DailyStepRecord;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class WalkTodayFragment extends Fragment {
    private BaseActivity activity;
    private TextView walkDistanceText;
    private ActionPopupWindow moreMenuPopup, photoPopup;
    private SharedPreferences preferences;
    private TextView walkTimeText, runTimeText, runDistanceText, walkStepText, paceText;
    private TextView walkDateText, runDateText;
    private Calendar calendar;
    private Handler handler;

    private ImageView tipImage;

    private LinearLayout walkHistoryLayout, sportBgLayout;
    private RelativeLayout walkTodayLayout;
    /**
     * Id of the run record shown for today; it is only set when loadDayRecord finds a record whose
     * start date is today.
     */
    private int recordId = 0;
    /**
     * Fixed file for the custom background: the camera writes here directly, and onCreateView
     * shows it at start-up if it exists.
     */
    private String backgroundPath = Constants.sdcardDir + "Image/WalkTodayBg.jpg";


    /**
     * Fills the run panel from DataAccess.getSportRecord, but only when the record's start time
     * falls on today's date. Any parse failure is caught and reported with a toast instead of
     * crashing the fragment.
     */
    private void loadDayRecord(int recordID) {
        Calendar calendar = Calendar.getInstance();
        HashMap<String, String> resulthash = DataAccess.getSportRecord(recordID, activity);
        try {
            if (resulthash != null) {
                String startTime = formatTimestamp(
                        Integer.parseInt(resulthash.get("startTime")), "yyyy年MM月dd日");
                // Both dates are formatted with the same pattern, so the comparison matches on
                // calendar day only, ignoring the time of day.
                if (startTime.equals(DateUtils.formatDate(calendar.getTime(), "yyyy年MM月dd日"))) {
                    recordId = Integer.parseInt(resulthash.get("id"));
                    int pace = 0;
                    if (!TextUtils.isEmpty(resulthash.get("distance"))) {
                        int distance = Integer.parseInt(resulthash.get("distance"));
                        if (distance != 0) {
                            // Pace is duration per kilometre: with duration 1800 and distance 5000
                            // it is 1800 / 5.0 = 360, shown by formatDuration as 6'0". A zero
                            // distance leaves pace at 0 and avoids dividing by zero.
                            pace = (int) (Integer.parseInt(resulthash.get("duration")) / (Double
                                    .parseDouble(resulthash.get("distance")) / 1000));
                        }
                    }
                    paceText.setText(formatDuration(pace));
                    // The stored distance is divided by 1000 and shown with two decimals, e.g.
                    // 5230 becomes "5.23".
                    runDistanceText.setText(String.format("%.2f",
                            Double.valueOf(Integer.parseInt(resulthash.get("distance")) / 1000.0))
                            + "");
                    runTimeText.setText(DateUtils.formatDuration(Integer.parseInt(resulthash
                            .get("duration"))));
                }
            }
            // The run date label always shows today, even when no record or a record from another
            // day was returned.
            runDateText.setText(DateUtils.formatDate(calendar.getTime(), "yyyy年MM月dd日"));
        } catch (Exception e) {
            Toast.makeText(activity, "读取跑跑数据异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Treats timeStap as seconds since the epoch; the long literal 1000l makes the multiplication
     * run in long arithmetic, so current epoch seconds do not overflow int when turned into
     * milliseconds.
     */
    private String formatTimestamp(int timeStap, String format) {
        Date date = new Date(timeStap * 1000l);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    private View.OnClickListener photoMenuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The camera is told to write its photo straight to backgroundPath, so the result for
            // request code 2 needs no returned URI.
            if (view.getId() == R.id.btn_take_photo) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(backgroundPath)));
                startActivityForResult(intent, 2);
            } else if (view.getId() == R.id.btn_pick_photo) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // From API 19 the picker may return document URIs (request code 1); both codes
                // get the file path through ImageUtil.getPathFromUri.
                if (Build.VERSION.SDK_INT >= 19) {
                    startActivityForResult(intent, 1);
                } else {
                    startActivityForResult(intent, 0);
                }
            } else if (view.getId() == R.id.btn_def) {
                // Restoring the default deletes the saved picture so onCreateView will not load it
                // next time.
                ImageUtil.deleteFile(backgroundPath);
                sportBgLayout.setBackgroundResource(R.drawable.bg_sport);
            }
            // Every button, including cancel, which has no branch of its own, ends by closing the
            // popup.
            photoPopup.dismiss();
        }

    };
    private View.OnClickListener moreMenuclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.linearL_Rank) {
                activity.openActivity(WalkTodayRankAty.class);
            } else if (v.getId() == R.id.linearL_Walk_history) {
                // The tag is "1" or "2" depending on the selected sport tab, set by the radio
                // group listener in onCreateView.
                if (v.getTag().toString().equals("1"))// walk
                {
                    activity.openActivity(WalkHistoryAty.class);
                } else if (v.getTag().toString().equals("2"))// run
                    activity.openActivity(WalkTrackHistory.class);
            } else if (v.getId() == R.id.linearL_setgoal) {
                activity.openActivity(SetHealthGoalsAty.class);
            } else if (v.getId() == R.id.linearL_setbg) {
                // The background chooser is anchored to the window's decor view at the bottom of
                // the screen.
                photoPopup.showAtLocation(activity.getWindow().getDecorView(),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
            moreMenuPopup.dismiss();
        }
    };
    /**
     * Values up to 60 are shown as seconds only, e.g. 45 gives 45"; larger values as minutes and
     * seconds without zero padding, e.g. 125 gives 2'5".
     */
    private String formatDuration(int duration) {
        String result = "";
        if (duration <= 60)
            result = String.valueOf(duration) + "\"";
        else if (duration > 60) {
            result = String.valueOf(duration / 60) + "'" + String.valueOf(duration % 60) + "\"";
        }
        return result;
    }

    /**
     * Builds a request body with the app version and the message truncated to 170 characters, and
     * sends it through RequestWorker.requestCached. The callbacks are empty and exceptions are
     * only printed, so reporting never interrupts the caller.
     */
    private void reportError(String error) {
        try {
            error = "method=2151&iLYFL=3&sLYNR=Android(" + DensityUtil.getVersionName(activity) + "):"
                    + (error.length() >= 170 ? error.substring(0, 170) : error);
            RequestWorker.getInstance().requestCached("2151", activity, error, true,
                    new ResultCallback() {
                        @Override
                        protected void onResult(Object object) {
                        }

                        @Override
                        protected void onError(String error) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects the step service to this fragment: the binder is wrapped as a Pedometer proxy,
     * stored in stepService and given stepCallback.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, android.os.IBinder service) {
            Pedometer pedometer = Pedometer.Stub.asInterface(service);
            try {
                stepService = pedometer;
                // stepService is assigned before registering, so onServiceDisconnected and
                // onDestroy can unregister through it.
                stepService.registerListener(stepCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        };

        public void onServiceDisconnected(ComponentName className) {
            try {
                // Unregisters through the old proxy before clearing the reference.
                stepService.unregisterListener(stepCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            stepService = null;
        };
    };
    private Pedometer stepService;

    // 建立监听器
    private OnStatusChangeListener stepCallback = new OnStatusChangeListener.Stub() {
        @Override
        public void onStatusChanged(int type, int value) {
            // Called by the service over the binder, not on the main thread, so each event is
            // posted to handler rather than touching views here. Type 0 carries the current step
            // count; type 7 only triggers a full reload.
            switch (type) {
                case 0:
                    handler.obtainMessage(0, value)
                            .sendToTarget();
                    break;
                case 7:
                    handler.obtainMessage(7).sendToTarget();
                    break;
            }
        }
    };

    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.imgOpe) {
                SharePopup share = new SharePopup(activity, Constants.wxAppId, Constants.qqAppId,
                        2);
                // A random UUID gives each shared screenshot its own file name in
                // Constants.imageDir.
                String sharePath = UUID.randomUUID().toString();
                Bitmap image = ImageUtil.captureView((LinearLayout) activity.findViewById(R.id.linearL_SportBg));
                ImageUtil.saveBitmap(image, Constants.imageDir, sharePath + ".png");
                share.bindSimpleShare(Constants.imageDir + sharePath + ".png");
            } else if (view.getId() == R.id.imgOpe2) {
                // The dip offsets shift the menu left and up relative to the menu icon; they are
                // converted to pixels for the current screen density.
                moreMenuPopup.showAsDropDown(activity.findViewById(R.id.imgOpe2),
                        (int) DensityUtil.dipToPx(activity, -55), (int) DensityUtil.dipToPx(activity, -5));
            } else if (view.getId() == R.id.imgRun) {
                activity.openActivity(WalkTrackForGPSAty.class);
            } else if (view.getId() == R.id.imgJZTip) {
                tipImage.setVisibility(View.GONE);
                // Hiding the tip is remembered under this class name, so onCreateView keeps it
                // hidden from then on.
                GuideUtil.markGuideShown(activity, WalkTodayFragment.class.getName());
            }
        }
    };

    private void updateDate() {
        Calendar calendar = Calendar.getInstance();
        // Resets the calendar field to now; the local copy gives the label text and the yyyy-MM-dd
        // key that loadSummary uses to look up the day's record.
        this.calendar = Calendar.getInstance();
        walkDateText.setText(DateUtils.formatDate(calendar.getTime(), "yyyy年MM月dd日"));
        loadSummary(DateUtils.formatDate(calendar.getTime(), "yyyy-MM-dd"));
    }

    private void loadSummary(String date) {
        DailyStepRecord stepRecord = null;
        float steps = 0, calories = 0, distance = 0;
        try {
            // If reading the day record throws, the error is reported to the server and the
            // display falls back to zeros.
            stepRecord = PedometerClient.getDayRecord(activity, date);
        } catch (Exception ex) {
            reportError("读取概要数据异常" + ex.getMessage());
        }
        // With no record, steps, distance and calories all stay 0.
        if (stepRecord != null) {
            steps = stepRecord.steps;
            distance = stepRecord.distance;
            calories = stepRecord.calories;
        }
        walkStepText.setText(String.valueOf((int) steps));
        walkTimeText.setText(String.valueOf((int) calories));
        // Distance is divided by 1000 with two decimals, e.g. 1234 shows as "1.23"; the calorie
        // total is written into walkTimeText.
        walkDistanceText.setText(String.format("%.2f", distance / 1000d));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (BaseActivity) getActivity();
        preferences = activity.getPrefs();
        calendar = Calendar.getInstance();
        // Created without a Looper argument, so it runs on the main thread that calls onCreate;
        // this is where listener events safely touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Shows the pushed step count and records the wall-clock time of this
                        // update under "laststeptime".
                        walkStepText.setText(msg.obj.toString());
                        preferences.edit().putString("laststeptime", DateUtils.formatDate(Calendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss")).commit();
                        break;
                    case 7:
                        // Reloads the date label and the step, calorie and distance summary from
                        // the stored day record.
                        updateDate();
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // Binding starts in onCreate, before any views exist; messages that arrive before
        // onCreateView would reach view fields that are still null.
        startStepService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walktoday, container, false);
        TextView titleText = (TextView) view.findViewById(R.id.txtTitle);
        ImageView menuIV = (ImageView) view.findViewById(R.id.imgOpe2);
        menuIV.setBackgroundResource(R.drawable.bg_selector_menu);
        menuIV.setOnClickListener(toolbarClickListener);
        ImageView shareIV = (ImageView) view.findViewById(R.id.imgOpe);
        shareIV.setBackgroundResource(R.drawable.bg_selector_share);
        shareIV.setOnClickListener(toolbarClickListener);
        tipImage = (ImageView) view.findViewById(R.id.imgJZTip);
        // The guide tip is shown until it has been tapped once.
        if (!GuideUtil.isGuideShown(activity, WalkTodayFragment.class.getName()))
            tipImage.setVisibility(View.VISIBLE);
        else
            tipImage.setVisibility(View.GONE);
        tipImage.setOnClickListener(toolbarClickListener);


        walkDateText = (TextView) view.findViewById(R.id.txtWalkDate);
        runDateText = (TextView) view.findViewById(R.id.txtRunDate);

        walkStepText = (TextView) view.findViewById(R.id.txtWalkStep);
        walkTimeText = (TextView) view.findViewById(R.id.txtWalkTime);
        walkDistanceText = (TextView) view.findViewById(R.id.txtWalkDistance);

        titleText.setText(R.string.Walk);
        final ImageView imgRun = (ImageView) view.findViewById(R.id.imgRun);
        imgRun.setOnClickListener(toolbarClickListener);
        final LinearLayout linearL_walk = (LinearLayout) view.findViewById(R.id.linearL_walk);
        final LinearLayout linearL_run = (LinearLayout) view.findViewById(R.id.linearL_run);
        final RadioGroup rg = (RadioGroup) view.findViewById(R.id.rgSport);
        // Switches between the walk and run panels, shows the run button only on the run tab, and
        // sets the history item's tag to match.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int checkId) {
                if (checkId == R.id.rb_Walk) {
                    walkHistoryLayout.setTag("1");
                    linearL_walk.setVisibility(View.VISIBLE);
                    linearL_run.setVisibility(View.GONE);

                    imgRun.setVisibility(View.GONE);
                } else if (checkId == R.id.rb_Run) {
                    walkHistoryLayout.setTag("2");
                    linearL_run.setVisibility(View.VISIBLE);
                    linearL_walk.setVisibility(View.GONE);

                    imgRun.setVisibility(View.VISIBLE);
                }
            }
        });

        runDistanceText = (TextView) view.findViewById(R.id.txtRunDistance);
        runTimeText = (TextView) view.findViewById(R.id.txtRunTime);
        paceText = (TextView) view.findViewById(R.id.txtPace);

        sportBgLayout = (LinearLayout) view.findViewById(R.id.linearL_SportBg);
        walkTodayLayout = (RelativeLayout) view.findViewById(R.id.relativeL_Walktoday);
        // A saved custom background is used if present, otherwise the bundled default drawable.
        if (ImageUtil.fileExists(backgroundPath)) {
            showBackground(backgroundPath);
        } else
            sportBgLayout.setBackgroundResource(R.drawable.bg_sport);

        // The popups are built last because their listeners use sportBgLayout and
        // walkHistoryLayout, which must already be set.
        initPhotoPopup();
        initMoreMenu();
        return view;
    }

    private void initPhotoPopup() {
        View photoView = LayoutInflater.from(activity).inflate(R.layout.popupmenu_jzbg, null);
        Button btn_cancel = (Button) photoView.findViewById(R.id.btn_cancel);
        Button btn_take_photo = (Button) photoView.findViewById(R.id.btn_take_photo);
        Button btn_pick_photo = (Button) photoView.findViewById(R.id.btn_pick_photo);
        Button btn_def = (Button) photoView.findViewById(R.id.btn_def);
        btn_cancel.setOnClickListener(photoMenuClickListener);
        btn_take_photo.setOnClickListener(photoMenuClickListener);
        btn_pick_photo.setOnClickListener(photoMenuClickListener);
        btn_def.setOnClickListener(photoMenuClickListener);
        photoPopup = new ActionPopupWindow(activity, photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, photoView.findViewById(R.id.pop_layout).getTop());
    }

    private void initMoreMenu() {

        View moreMenuView = LayoutInflater.from(activity)
                .inflate(R.layout.popupwindow_more_menu, null);
        LinearLayout btnRank = (LinearLayout) moreMenuView.findViewById(R.id.linearL_Rank);
        walkHistoryLayout = (LinearLayout) moreMenuView.findViewById(R.id.linearL_Walk_history);
        LinearLayout btnSetGoal = (LinearLayout) moreMenuView.findViewById(R.id.linearL_setgoal);
        LinearLayout btnSetBg = (LinearLayout) moreMenuView.findViewById(R.id.linearL_setbg);
        btnRank.setOnClickListener(moreMenuclickListener);
        walkHistoryLayout.setOnClickListener(moreMenuclickListener);
        // Starts as walk history, matching a walk tab selected by default; the radio group
        // listener changes it only on a tab switch.
        walkHistoryLayout.setTag("1");
        btnSetGoal.setOnClickListener(moreMenuclickListener);
        btnSetBg.setOnClickListener(moreMenuclickListener);

        moreMenuPopup = new ActionPopupWindow(activity, moreMenuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, moreMenuView.findViewById(R.id.pop_layout).getTop());
        moreMenuPopup.setTouchable(true);
        moreMenuPopup.setOutsideTouchable(true);
        // A non-null background, even one wrapping no bitmap, is given so that outside touches can
        // dismiss the popup on older Android versions.
        moreMenuPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 0 and 1 come from the picker and carry a content URI; code 2 comes from
        // the camera, which already wrote to backgroundPath.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri;
            if (data == null) {
                uri = null;
            } else {
                uri = data.getData();
            }
            if (requestCode == 0) {
                if (uri != null) {
                    String filePath = ImageUtil.getPathFromUri(activity, uri);
                    saveBackground(filePath);
                    showBackground(filePath);
                }
            } else if (requestCode == 1) {
                if (uri != null) {
                    String filePath = ImageUtil.getPathFromUri(activity, uri);
                    saveBackground(filePath);
                    showBackground(filePath);
                }
            } else if (requestCode == 2) {
                // The camera result is read from the fixed file instead of the Intent, which may
                // be null when EXTRA_OUTPUT was given.
                showBackground(backgroundPath);
            }
        }
    }

    /**
     * Decodes the chosen image, retrying through ImageUtil.decodeFile if a full decode runs out of
     * memory, then writes it as WalkTodayBg.jpg under "Image/" so it can be loaded again. A null
     * bitmap or a write error leaves any earlier saved picture in place.
     */
    private void saveBackground(String filePath) {
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeFile(filePath);
        } catch (OutOfMemoryError e) {
            // If a full decode runs out of memory, the decode is retried through
            // ImageUtil.decodeFile with 720 * 1020 = 734,400 as its second argument.
            bmp = ImageUtil.decodeFile(filePath, 720 * 1020);
        }
        if (bmp != null) {
            try {
                ImageUtil.saveImage("WalkTodayBg.jpg", Bitmap.CompressFormat.JPEG, bmp, "Image/");
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    @SuppressLint("NewApi")
    private void showBackground(final String filePath) {
        // Posting to the view defers the work until after layout, when walkTodayLayout has a real
        // width and height to scale to.
        sportBgLayout.post(new Runnable() {

            @Override
            public void run() {
                Bitmap bmp;
                try {
                    bmp = BitmapFactory.decodeFile(filePath);
                } catch (OutOfMemoryError e) {
                    bmp = ImageUtil.decodeFile(filePath, 720 * 1020);
                }
                if (bmp != null) {
                    try {
                        // The image is stretched to the layout's size without keeping its aspect
                        // ratio; a zero size makes createScaledBitmap throw, which is caught and
                        // leaves the old background.
                        Bitmap bitmap = Bitmap.createScaledBitmap(bmp, walkTodayLayout.getWidth(),
                                walkTodayLayout.getHeight(), false);
                        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
                        sportBgLayout.setBackground(drawable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // stepService is null if the service never connected or has already disconnected, so
        // unregistering is skipped then.
        if (stepService != null) {
            try {
                stepService.unregisterListener(stepCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Drops queued step and reload messages so none reach the views after destruction.
        handler.removeCallbacksAndMessages(null);
        activity.unbindService(serviceConnection);
        super.onDestroy();
    }

    private void startStepService() {
        Intent intent = new Intent(activity, NotifyService.class);
        // Binding only, without startService, so the connection lasts until onDestroy unbinds it.
        activity.bindService(intent, serviceConnection, Context.BIND_IMPORTANT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Run data and the step summary are read again on every return to the fragment, so changes
        // made on other screens show up.
        loadDayRecord(0);
        updateDate();
        // Starts a step sync with false as its second argument after the local summary has been
        // displayed.
        WalkSync.syncSteps(activity, false);
    }
}
