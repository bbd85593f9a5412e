/*
 * Runs a GPS run-tracking screen: it waits for a first fix, runs a countdown, then draws each
 * later fix's segment on a Baidu map while a run is active or paused, stores the point through
 * DataAccess and appends it to an upload string. Distance, duration, pace, climb and calorie
 * figures advance only when both the previous and the current fix were taken in the running state,
 * so movement while paused is drawn and stored but not counted. trackState, set by startTimer,
 * pauseTimer and resetTimer, together with lastState drives that rule. On the success path,
 * stopping plays a stop clip, saves locally and optionally uploads, and saveState with
 * finishPending make the screen close only after both saving and the clip are done. Spoken
 * announcements are lists of asset clip paths that playAudioQueue plays one after another.
 */
package cn.lanroren.gsjk.walk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.data.DataAccess;
import cn.lanroren.gsjk.util.ThemeUtil;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名： WalkTrackForGPSAty
 * <p/>
 * 功能：实现GPS 运动轨迹跟踪。定位成功后“跑吧”按钮可用。点击“跑吧”，倒计时后
 * 开始计时，开始实时同步各运动数据。 状态机处理逻辑：
 * lastState 表示上一次点的状态。 trackState 表示用户”暂停“，”结束“等用户行为。
 * 只有在两点均为运动状态时，才进行距离、时长计算。防止将”暂停“时的位移计入运动数据。
 */

public class WalkTrackForGPSAty extends BaseActivity {

    private Chronometer chronometer;// 计时器
    private long startTime;
    private long endTime;
    private int runId;
    private double consume;
    private SharedPreferences prefs;
    private MapView mapView;
    private BaiduMap baiduMap;
    private MyLocationConfiguration.LocationMode locationMode;
    private BitmapDescriptor customMarker;
    private LinearLayout mapLayout, locationLayout, runningLayout;
    private TextView runDesText, gpsStateText, reciprocalText;
    private TextView distanceText, paceText, consumeText;
    private Button btnCancel, btnOk, btnStart, btnPause, btnStop;
    private View reciprocalView;
    private MediaPlayer mediaPlayer;

    private float height; // 身高
    private float weight; // 体重

    private TextView txtTitle;
    private ImageView imgBack;

    private LocationManager locationManager;
    private String locationProvider;
    private Location lastLocation;

    /**
     * State of the previously processed fix; starting at -1 means the first fix of a run is never
     * counted, and after a resume the first fix is skipped too because this still holds the paused
     * value.
     */
    private int lastState = -1;
    private int distance = 0; // 累计距离。单位：米
    /**
     * Kept apart from distance so fractional metres accumulate; e.g. segments of 7.6 m and 8.7 m
     * give 16.3 here and 16 in distance, where truncating each segment would give 15.
     */
    private double exactDistance = 0;// 未取整的累计距离。单位：米
    /**
     * Seconds of the previous completed kilometre, compared with the current one in announceSplit
     * to choose the refuel or keep-up clip.
     */
    private int lastSplit;
    /**
     * Summed from whole-second gaps between fix timestamps, not read from the chronometer.
     */
    private int durationSec;// 累计时长。单位：秒
    /**
     * Counts seconds spent in the current kilometre; updateStats resets it to 0 at each kilometre
     * mark.
     */
    private int splitDistance;// 单公里时长。单位：秒
    private int climb;// 累计爬升
    private double segmentDistance = 0;// 每个位置点到点的位移
    /**
     * Assigned only by startTimer (3), pauseTimer (1) and resetTimer (-1); onLocationChanged
     * records nothing while it is -1.
     */
    private int trackState = -1;
    private final int stateRunning = 3;// 运动状态
    private final int statePaused = 1;// 暂停状态
    private final int stateSaving = 2;// 正在保存状态
    private final int stateIdle = -1;// 空闲状态
    private int avgPace = 0;// 平均配速
    /**
     * 0 means no kilometre has been completed yet; updateStats uses that to seed both best and
     * worst from the first split.
     */
    private int bestSplit = 0;
    private int worstSplit = 0;
    /**
     * Milliseconds shown on the chronometer when it was paused, used by startTimer to resume from
     * the same reading.
     */
    private long pausedElapsed = 0;// 暂停状态下消耗时间
    /**
     * True until the first non-null fix, which only enables the start button and records nothing.
     */
    boolean firstFix = true;
    /**
     * Reused per segment: drawTrack clears it and refills it with just two points.
     */
    private List<LatLng> trackPoints = new ArrayList<LatLng>();
    private String address = "";

    /**
     * One entry per recorded fix as state, seconds since startTime, latitude, longitude and
     * whole-metre altitude, ending in a semicolon; e.g. state 3 at 125 s and 48 m gives
     * "3,125,<lat>,<lng>,48;".
     */
    private String uploadData = "";
    private List<HashMap<String, String>> recordList = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> recordItem = null;

    /**
     * Whole kilometres already reached; updateStats raises it by one when distance / 1000 exceeds
     * it.
     */
    private int kmCount = 0;
    /**
     * Set to 0 once announced so the announcement plays only once; marathonDistance works the same
     * way.
     */
    private int halfMarathonDistance = 21097;
    private int marathonDistance = 42195;

    /**
     * Entries are asset paths; every caller replaces the list and resets audioIndex to 0 before
     * calling playAudioQueue.
     */
    private List<String> audioQueue = null;// 播放语音的队列
    private int audioIndex = 0;
    /**
     * 0 before stopping, 1 while the save result dialog is pending, 2 once upload is declined or
     * the upload callback settles; confirmStop and the audio completion handler read it.
     */
    private int saveState = 0;
    /**
     * Set by the audio completion handler when the stop clip ends before saving has settled, so
     * the save or upload callback closes the screen instead.
     */
    private boolean finishPending = false;

    /**
     * Shared by the back image and all five buttons; dispatches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        // 按钮点击事件
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.imgBack) {
                confirmStop();
            } else if (view.getId() == R.id.btnRunCancle) {
                finish();
            }
            // 开始倒计时
            else if (view.getId() == R.id.btnRunOK) {
                locationLayout.setVisibility(View.GONE);
                runningLayout.setVisibility(View.VISIBLE);
                // Shows the countdown view in a dialog; StartCountdownTimer updates its text each
                // second and creates the run record when it ends.
                LoadingDialog.showViewDialog(reciprocalView);
                new StartCountdownTimer(4000, 1000).start();
            }
            // 点击暂停按钮
            else if (view.getId() == R.id.btnPause) {
                // 准备显示”继续“按钮，隐藏“暂停”按钮;
                btnStart.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.GONE);
                // pauseTimer sets trackState to paused, so later fixes are still drawn and stored
                // but not counted.
                pauseTimer();
                audioIndex = 0;
                audioQueue = new ArrayList<String>();
                audioQueue.add("audiofemale/pause.mp3");
                playAudioQueue();
            }
            // 点击 开始 按钮
            else if (view.getId() == R.id.btnStart) {
                // 准备显示 “暂停” 按钮，隐藏 “开始”按钮
                btnStart.setVisibility(View.GONE);
                btnPause.setVisibility(View.VISIBLE);
                // startTimer restores the running state; the first fix afterwards still has a
                // paused lastState, so counting resumes from the second one.
                startTimer();
                audioIndex = 0;
                audioQueue = new ArrayList<String>();
                audioQueue.add("audiofemale/goon.mp3");
                playAudioQueue();
            }
            // 点击 结束 按钮
            else if (view.getId() == R.id.btnStop) {
                confirmStop();
            }
        }
    };

    // GPS坐标转换为百度坐标
    private LatLng convertCoord(LatLng coords) {
        // Converts a raw GPS coordinate into the Baidu map's coordinate system for display;
        // updateStats measures distance from the unconverted values.
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(coords);
        return converter.convert();
    }

    // 计算两个位置点之间的位移，返回值以米为单位
    private double calcDistance(double lat1, double lng1, double lat2,
                                double lng2) {
        // Location.distanceBetween writes the distance in metres into results[0]; one slot
        // suffices because bearings are not requested.
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    // 定位Location监听
    // onLocationChanged方法用于GPS定位位置信息改变处理
    private LocationListener locationListener = new LocationListener() {

        // Each non-null fix recentres the map at zoom 18 and moves the location marker. The first
        // one only enables the start button; afterwards, while a run is active or paused, the fix
        // is drawn from the previous one, counted if both fixes were running, then stored locally
        // and appended to uploadData before it becomes lastLocation.
        @Override
        public void onLocationChanged(Location location) {
            int min = 0;
            // 无效位置点不处理
            if ((location != null) && (mapView != null)) {
                LatLng point = convertCoord(new LatLng(location.getLatitude(),
                        location.getLongitude())); // 坐标转换

                // Accuracy is fixed at 50 instead of taken from the fix; the fix's bearing sets
                // the marker direction.
                MyLocationData myLocationData = new MyLocationData.Builder()
                        .accuracy(50).direction(location.getBearing())
                        .latitude(point.latitude).longitude(point.longitude)
                        .build();

                baiduMap.setMyLocationData(myLocationData);

                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(point).zoom(18.0f);
                baiduMap.animateMapStatus(MapStatusUpdateFactory
                        .newMapStatus(builder.build()));
                // 并设置响应标识，按钮状态等等。
                if (firstFix) {
                    firstFix = false;
                    gpsStateText.setText("定位成功");
                    runDesText.setVisibility(View.VISIBLE);
                    btnOk.setEnabled(true);
                }
                // 更新距离，配速，耗氧量，进行地图显示。
                else {
                    // 更新距离
                    if (trackState != -1) {
                        // Reset for every fix so uncounted points, such as the first of a run or
                        // the first after a pause, are stored with a zero segment distance;
                        // updateStats overwrites it for counted ones.
                        segmentDistance = 0;
                        if (lastLocation != null) {

                            // Fix times are in milliseconds. The gap is taken between whole
                            // seconds, so the sub-second remainders carry over to the next fix
                            // instead of being lost.
                            try {
                                // 两点之间耗时
                                min = (int) (location.getTime() / 1000 - lastLocation
                                        .getTime() / 1000);

                                // Drawn in every active state, so paused movement still appears on
                                // the map.
                                drawTrack(location);

                            } catch (Exception e) {
                                showMessage("画轨迹出现异常！");
                            }

                            // 运动状态才计算配速，耗氧量。
                            if (trackState == stateRunning
                                    && lastState == stateRunning) {
                                // Example: fixes stamped 12,900 ms and 14,100 ms give 14 - 12 = 2
                                // seconds, added to both the total and the current kilometre.
                                durationSec += min; // 单位：秒
                                splitDistance += min;
                                // Must run before lastLocation is replaced below, since
                                // updateStats measures from lastLocation.
                                updateStats(location);
                            }
                        }

                        // 记录位置点信息
                        DataAccess.saveTrack(WalkTrackForGPSAty.this, runId,
                                point.latitude, point.longitude,
                                location.getTime() / 1000, segmentDistance,
                                (int) location.getAltitude(), trackState);

                        // 记录位置点到上传数据
                        try {
                            uploadData = uploadData
                                    + String.valueOf(trackState)
                                    + ","
                                    + String.valueOf(location.getTime() / 1000
                                    - startTime)
                                    + ","
                                    + point.latitude
                                    + ","
                                    + point.longitude
                                    + ","
                                    + String.valueOf((int) location
                                    .getAltitude()) + ";";
                        } catch (Exception e) {
                            showMessage("构建上传服务器数据出现异常！");
                        }
                        // Updated after every stored fix, counted or not, so the next segment
                        // always starts from the latest point.
                        lastLocation = location;
                        lastState = trackState;
                    }
                }
            } else {
                // A null fix only updates the status text and leaves the tracking state unchanged.
                gpsStateText.setText("定位失败");
            }
        }

        @Override
        public void onProviderDisabled(String arg0) {
            // Offers the settings screen again when the GPS provider is switched off.
            checkGpsEnabled();
        }

        @Override
        public void onProviderEnabled(String arg0) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // 通过status状态可以判断gps当前的一些状态
            switch (status) {
                case LocationProvider.AVAILABLE:
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    break;
            }
        }
    };

    /**
     * Setting saveState to 1 makes confirmStop ignore further stop requests while the dialog is
     * open. On success the dialog asks whether to upload, and declining marks saving as settled
     * and closes the screen if the stop clip already asked to. On failure, confirming deletes the
     * run record and closes the screen.
     */
    private void showSaveResult() {
        saveState = 1;
        if (saveLocally()) {
            LoadingDialog.showConfirmDialog(WalkTrackForGPSAty.this, R.drawable.ic_launcher,
                    "提示", "本地数据保存成功！是否同步云端？", false, true, true,
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            uploadToCloud();
                        }

                        @Override
                        public void onCancel() {
                            saveState = 2;
                            if (finishPending) {
                                finish();
                            }
                        }
                    });
        } else {
            LoadingDialog.showConfirmDialog(WalkTrackForGPSAty.this, R.drawable.ic_launcher,
                    "提示", "本次运动保存失败!", false, true, false,
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            DataAccess.markAsRead(WalkTrackForGPSAty.this,
                                    runId);
                            DataAccess
                                    .removeItem(WalkTrackForGPSAty.this, runId);
                            finish();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    }

    private boolean saveLocally() {
        // endTime comes from the last fix's timestamp in seconds, so lastLocation must be
        // non-null; confirmStop takes this path only when it is.
        endTime = lastLocation.getTime() / 1000; // 单位：秒
        return DataAccess.saveSportRecord(WalkTrackForGPSAty.this, runId,
                startTime, endTime, durationSec, distance, bestSplit,
                worstSplit, climb, consume, address);
    }

    private void uploadToCloud() {
        LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, "正在同步中...");
        // Query string for request 3072 with start and end times formatted from the second-based
        // timestamps, the run totals and the whole uploadData point list.
        String params = "method=3072&iSBLX=50&dtCLSJ="
                + DateUtils.formatTimestamp((int) startTime,
                "yyyy-MM-dd HH:mm:ss") + "&dtJSSJ="
                + DateUtils.formatTimestamp((int) endTime, "yyyy-MM-dd HH:mm:ss")
                + "&sYDDZ=" + address + "&iYDSJ=" + durationSec + "&iYDJL="
                + distance + "&iLJPS=" + climb + "&dblRLXH=" + consume
                + "&iZKPS=" + bestSplit + "&iZMPS=" + worstSplit + "&asDATA="
                + uploadData;

        // Both callbacks dismiss the progress dialog and, when they settle, set saveState to 2 and
        // close the screen if the stop clip already finished.
        RequestWorker.getInstance().submitRequest("3072", this,
                params, null, true, new ResultCallback() {
                    @Override
                    protected void onError(String errorMessage) {
                        LoadingDialog.dismissDialog(WalkTrackForGPSAty.this);
                        showToast(errorMessage);
                        saveState = 2;
                        if (finishPending) {
                            finish();
                        }
                    }

                    @Override
                    protected void onResult(Object response) {
                        LoadingDialog.dismissDialog(WalkTrackForGPSAty.this);
                        if (response != null) {
                            JSONObject resObject = (JSONObject) response;
                            try {
                                if (resObject.getBoolean("Result")) {
                                    showToast("上传成功！");
                                } else {
                                    showToast(resObject.optString("Message"));
                                }
                            } catch (JSONException e) {
                                showToastRes(R.string.Save_Error);
                            } finally {
                                // In finally so saving counts as settled whether the response
                                // reports success, reports failure or cannot be parsed.
                                saveState = 2;
                                if (finishPending) {
                                    finish();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Notice dialog with empty listeners, used for errors caught while tracking.
     */
    private void showMessage(String message) {
        LoadingDialog.showConfirmDialog(WalkTrackForGPSAty.this, R.drawable.ic_launcher, "提示",
                message, false, true, false, new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    // 语音播报数字组合
    private void announceNumber(int number) {
        // Values 0 to 9 use one clip; from 10 up it appends the tens digit, the "10" clip and the
        // units digit when non-zero, e.g. 37 gives 3, 10, 7 and 20 gives 2, 10.
        if (number < 10) {
            audioQueue.add("audiofemale/" + String.valueOf(number)
                    + ".mp3");
        } else if (number >= 10) {
            audioQueue.add("audiofemale/" + String.valueOf(number / 10)
                    + ".mp3");
            audioQueue.add("audiofemale/10.mp3");
            if (number % 10 != 0) {
                audioQueue.add("audiofemale/" + String.valueOf(number % 10)
                        + ".mp3");
            }
        }
    }

    // 时长播报
    private void announceDuration(int seconds) {
        // Up to 60 s is read as seconds, up to an hour as minutes and seconds, beyond that as
        // hours, minutes and seconds; e.g. 125 gives 2 minute 5 second and 3725 gives 1 hour 2
        // minute 5 second. A zero remainder is still read, so 120 ends with 0 second.
        if (seconds <= 60) {
            announceNumber(seconds);
            audioQueue.add("audiofemale/second.mp3");
        } else if (seconds > 60 && seconds <= 3600) {
            announceNumber(seconds / 60);
            audioQueue.add("audiofemale/minute.mp3");
            announceNumber(seconds % 60);
            audioQueue.add("audiofemale/second.mp3");
        } else if (seconds > 3600) {
            announceNumber(seconds / 3600);
            audioQueue.add("audiofemale/hour.mp3");
            announceNumber((seconds % 3600) / 60);
            audioQueue.add("audiofemale/minute.mp3");
            announceNumber(seconds % 60);
            audioQueue.add("audiofemale/second.mp3");
        }
    }

    // 格式化配速
    private String formatPace(int pace) {
        String str = "";
        // Seconds per kilometre shown as minutes' seconds"; e.g. 330 gives 5'30" and 305 gives
        // 5'5" because seconds are not padded, while 60 or less shows seconds only.
        if (pace <= 60) {
            str = String.valueOf(pace) + "\"";
        } else if (pace > 60) {
            str = String.valueOf(pace / 60) + "'" + String.valueOf(pace % 60)
                    + "\"";
        }
        return str;
    }

    // 组织每公里语音播报
    private void announceSplit() {
        // Builds the queue for the kilometre just reached. Kilometres 5 and 10 get their own
        // opening and closing clips around the total time; others say the distance and the total
        // time and, from the second kilometre on, this kilometre's time plus a refuel clip if it
        // was slower than the previous one, or else a keep-up clip.
        audioIndex = 0;
        audioQueue = new ArrayList<String>();

        if (kmCount == 5) {
            audioQueue.add("audiofemale/five0.mp3");
            announceDuration(durationSec);
            audioQueue.add("audiofemale/five1.mp3");
        } else if (kmCount == 10) {
            audioQueue.add("audiofemale/ten0.mp3");
            announceDuration(durationSec);
            audioQueue.add("audiofemale/ten1.mp3");
        } else {
            audioQueue.add("audiofemale/distance.mp3");
            announceNumber(kmCount);
            audioQueue.add("audiofemale/kilometre.mp3");
            audioQueue.add("audiofemale/duration.mp3");
            announceDuration(durationSec);
            if (kmCount > 1) {
                audioQueue.add("audiofemale/lastkilometre.mp3");
                announceDuration(splitDistance);
                // lastSplit still holds the previous kilometre here, because updateStats assigns
                // it only after this call returns.
                if (lastSplit < splitDistance) {
                    audioQueue.add("audiofemale/refuel.mp3");
                } else {
                    audioQueue.add("audiofemale/keepup.mp3");
                }
            }
        }
    }

    // 释放播报音频资源
    private void releasePlayer() {
        // Releasing and clearing the field lets playAudioQueue start every clip on a fresh player.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
                mediaPlayer = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 播放语音组合队列，生成本次播报。
    @SuppressWarnings("resource")
    private void playAudioQueue() {
        // Releases the current player first, so starting a new queue cuts off any announcement
        // still playing.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        // 设置数据源
        try {
            // Plays only the clip at audioIndex; the completion listener advances the index and
            // calls this method again for the next clip. If opening the asset fails, preparation
            // never starts and the queue stops at that clip.
            AssetFileDescriptor afd = getAssets().openFd(audioQueue.get(audioIndex));
            mediaPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            afd.close();
            // Playback begins in the prepared listener set below, once asynchronous preparation
            // finishes.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // when prepare successfully,play it
                mp.start();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // when playback is done
                if ((audioQueue.size() - 1) > audioIndex) {
                    audioIndex++;
                    playAudioQueue();
                }
                // Runs after every clip, so once a run has been stopped (trackState -1) it closes
                // the screen right away if saving has settled, or leaves that to the save and
                // upload callbacks through finishPending.
                if (trackState == -1) {
                    if (saveState == 2) {
                        finish();
                    } else {
                        finishPending = true;// 本地未保存完毕，则发起关闭
                    }
                }
            }
        });

        // Returning true marks the error as handled, so the completion listener is not called and
        // the rest of the queue does not play.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 返回true表示错误已处理
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);

        // The Baidu SDK is initialised before setContentView so the MapView in the layout can be
        // created.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.aty_walktrack);
        prefs = getPrefs();
        // Defaults of 170 and 65 apply when no height or weight is stored; both feed the calorie
        // estimate.
        height = prefs.getFloat("height", 170);
        weight = prefs.getFloat("weight", 65f);

        initViews();

        locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
        locationProvider = locationManager.getBestProvider(buildCriteria(),
                true);

        // Updates start immediately so a fix can enable the start button before any run begins.
        startLocationUpdates();
    }

    private void initViews() {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.Track);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(clickListener);

        btnStart = (Button) findViewById(R.id.btnStart);
        btnStart.setOnClickListener(clickListener);

        btnPause = (Button) findViewById(R.id.btnPause);
        btnPause.setOnClickListener(clickListener);

        btnStop = (Button) findViewById(R.id.btnStop);
        btnStop.setOnClickListener(clickListener);

        distanceText = (TextView) findViewById(R.id.txtDistance);
        paceText = (TextView) findViewById(R.id.txtPace);
        consumeText = (TextView) findViewById(R.id.txtConsume);
        chronometer = (Chronometer) findViewById(R.id.chronometer);
        mapLayout = (LinearLayout) findViewById(R.id.llGPSTrackMap);
        locationLayout = (LinearLayout) findViewById(R.id.lLayoutLocation);
        runningLayout = (LinearLayout) findViewById(R.id.lLayoutRuning);
        runDesText = (TextView) findViewById(R.id.txtRunDes);
        gpsStateText = (TextView) findViewById(R.id.txtGPSState);
        btnCancel = (Button) findViewById(R.id.btnRunCancle);
        btnOk = (Button) findViewById(R.id.btnRunOK);
        btnCancel.setOnClickListener(clickListener);
        btnOk.setOnClickListener(clickListener);

        // 倒计时显示
        reciprocalView = LayoutInflater.from(getBaseContext()).inflate(
                R.layout.popupwindow_reciprocal, null);
        // The countdown text lives in a separately inflated view so it can be shown inside a
        // dialog.
        reciprocalText = (TextView) reciprocalView
                .findViewById(R.id.txtReciprocal);

        mapView = (MapView) findViewById(R.id.bmapView);
        mapView.showZoomControls(false);// 隐藏缩放按钮
        baiduMap = mapView.getMap();
        baiduMap.setMyLocationEnabled(true);

        customMarker = null;
        locationMode = MyLocationConfiguration.LocationMode.NORMAL;
        // Marker direction is enabled by the second argument and no custom marker is set; camera
        // moves are done in onLocationChanged.
        baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                locationMode, true, customMarker));
    }

    // 位置更新启动
    private void startLocationUpdates() {
        locationManager.addGpsStatusListener(gpsStatusListener);
        // Minimum interval 0 and minimum distance 10 m: a fix is delivered once the device has
        // moved at least 10 m.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
                10, locationListener);
    }

    // 位置停止更新
    private void stopLocationUpdates() {
        // Undoes both registrations made in startLocationUpdates; called from onDestroy.
        locationManager.removeUpdates(locationListener);
        locationManager.removeGpsStatusListener(gpsStatusListener);
    }

    // GPS状态变化时触发
    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // Receives GPS engine events; every case only breaks.
            switch (event) {
                // 第一次定位
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    break;
                // 卫星状态改变
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    break;
                // 定位启动
                case GpsStatus.GPS_EVENT_STARTED:
                    break;
                // 定位结束
                case GpsStatus.GPS_EVENT_STOPPED:
                    break;
            }
        }
    };

    // 检查GPS是否打开
    private void checkGpsEnabled() {
        // Shown whenever the GPS provider is off; confirming opens the system location settings,
        // and onResume checks again on return.
        if (!locationManager
                .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            LoadingDialog.showConfirmDialog(this, R.drawable.ic_launcher, "提示",
                    "此功能需要开启GPS并在户外使用！", true, true, true,
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 0);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    }

    // 配置定位系统
    private Criteria buildCriteria() {
        // Used only to choose a provider in onCreate.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(false);
        criteria.setBearingRequired(true);// 方向角
        criteria.setAltitudeRequired(true);// 海拔
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    // 暂停--确定结束运动
    private void confirmStop() {
        // 没开始运动
        if (trackState == -1 && saveState != 1) {
            // Nothing to save: no run has started, or saving has already settled with saveState 2.
            finish();
        } else if (trackState != -1 && saveState == 0) {
            // Only during a run that has not been stopped; with saveState 1 neither branch
            // applies, so back and stop are ignored while the save dialog is open.
            LoadingDialog.showConfirmDialog(WalkTrackForGPSAty.this, R.drawable.ic_launcher,
                    "提示", "确定结束本次运动？", false, true, true,
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Sets trackState to -1 first, so fixes stop being recorded and the
                            // stop clip's completion handler treats the run as ended.
                            resetTimer();
                            // 如果已有定位点则保存数据，否则清除该条空记录。
                            if ((lastLocation) != null) {
                                audioIndex = 0;
                                audioQueue = new ArrayList<String>();
                                audioQueue.add("audiofemale/stop.mp3");
                                playAudioQueue();
                                showSaveResult();
                            } else {
                                // With no fix, the run record holds no data and is deleted.
                                DataAccess.markAsRead(WalkTrackForGPSAty.this,
                                        runId);
                                DataAccess.removeItem(WalkTrackForGPSAty.this,
                                        runId);
                                finish();
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    }

    /**
     * Shows the countdown each second and, when it ends, creates the run record and starts the
     * run.
     */
    class StartCountdownTimer extends CountDownTimer {
        public StartCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            LoadingDialog.dismissDialog(reciprocalView.getContext());

            // 记录开始时间
            startTime = System.currentTimeMillis() / 1000; // 单位：秒
            // 在数据库中创建新纪录准备数据记录
            runId = (int) DataAccess.insertRecord(WalkTrackForGPSAty.this,
                    startTime, 0, 0, 0, 0, 0, 0, 0, "");
            // Timer and start clip run only if the record was created; otherwise trackState stays
            // -1 and fixes are not recorded.
            if (runId > 0) {
                startTimer();
                audioIndex = 0;
                audioQueue = new ArrayList<String>();
                audioQueue.add("audiofemale/start.mp3");
                playAudioQueue();
            }

            // 检测数据记录是否已经超过100条
            List<HashMap<String, String>> records = DataAccess.getAllSportRecords(WalkTrackForGPSAty.this);
            // When more than 100 records exist, the last entry of the returned list is deleted,
            // one record per new run.
            int recordNum = records.size();
            if (recordNum > 100) {
                DataAccess.markAsRead(WalkTrackForGPSAty.this,
                        Integer.parseInt(records.get(recordNum - 1)
                                .get("id")));
                DataAccess
                        .removeItem(WalkTrackForGPSAty.this, Integer
                                .parseInt(records.get(recordNum - 1).get(
                                        "id")));
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows the whole seconds remaining, truncated.
            reciprocalText.setText(String.valueOf(millisUntilFinished / 1000));
        }
    }

    // 画轨迹线（按照百度坐标系）
    public void drawTrack(Location location) {
        // Adds a separate two-point polyline overlay per segment, converting both ends again from
        // the raw fixes; lastLocation must already be set.
        trackPoints.clear();
        trackPoints.add(convertCoord(new LatLng(lastLocation.getLatitude(),
                lastLocation.getLongitude())));
        trackPoints.add(convertCoord(new LatLng(location.getLatitude(),
                location.getLongitude())));
        PolylineOptions polylineOptions = new PolylineOptions().width(10)
                .color(0xFF0793F5).points(trackPoints);

        baiduMap.addOverlay(polylineOptions);
    }

    // 计时器启动
    public void startTimer() {
        // Backdating the base by pausedElapsed resumes the display; e.g. pausing at 1:30 stores
        // 90,000 ms and the chronometer continues from 1:30.
        chronometer.setBase(SystemClock.elapsedRealtime() - pausedElapsed);
        chronometer.start();
        trackState = stateRunning;
    }

    // 暂停计时器
    public void pauseTimer() {
        chronometer.stop();
        // Captured after stopping so startTimer can resume from this reading.
        pausedElapsed = SystemClock.elapsedRealtime()
                - chronometer.getBase();
        trackState = statePaused;
    }

    // 重置计时器
    public void resetTimer() {
        // Clears the paused offset so a later start would begin at 0:00; trackState -1 ends
        // recording.
        pausedElapsed = 0;
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.stop();
        trackState = stateIdle;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // GPS updates and audio are stopped before the map view is destroyed.
        stopLocationUpdates();
        releasePlayer();
        mapView.onDestroy();
    }

    // 捕获返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press goes through confirmStop and is consumed; repeated key events fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            confirmStop();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including coming back from the location settings.
        checkGpsEnabled();
    }

    // 更新运动数据，显示每公里配速、平均配速、耗氧量，音频播报
    private void updateStats(Location location) {
        // Called only for segments where both fixes were running; measures between the raw GPS
        // coordinates of lastLocation and this fix.
        segmentDistance = calcDistance(lastLocation.getLatitude(),
                lastLocation.getLongitude(), location.getLatitude(),
                location.getLongitude()); // 位移
        // distance is an int, so it holds the whole metres of the exact running total.
        exactDistance += segmentDistance;
        distance = (int) exactDistance; // 累计距离
        // Shown in kilometres with three decimals, e.g. 1234 m as 1.234.
        distanceText.setText(String.format("%.3f", ((double) distance / 1000))); // 单位：千米

        try {
            // At most one kilometre mark per fix, e.g. distance 3005 with kmCount 2 raises it to
            // 3; announcements stop after kilometre 99 but splits are still tracked.
            if ((distance / 1000) > kmCount) {
                kmCount++;
                if (kmCount < 100) {
                    announceSplit();
                    playAudioQueue();
                }

                if (bestSplit == 0) {
                    bestSplit = splitDistance;
                    worstSplit = splitDistance;
                } else {
                    if (splitDistance < bestSplit) {
                        bestSplit = splitDistance;
                    }
                    if (splitDistance > worstSplit) {
                        worstSplit = splitDistance;
                    }
                }
                // Kept before the reset so the next kilometre can be compared with this one.
                lastSplit = splitDistance;
                splitDistance = 0;
            } else if (distance >= halfMarathonDistance
                    && halfMarathonDistance != 0) {// 跑完半马
                // In an else branch, so if one fix both completes a kilometre and passes the
                // half-marathon distance, this announcement waits for a later counted fix.
                audioIndex = 0;
                audioQueue = new ArrayList<String>();
                audioQueue.add("audiofemale/halfmarathon.mp3");
                audioQueue.add("audiofemale/totalduration.mp3");
                announceDuration(durationSec);
                playAudioQueue();
                halfMarathonDistance = 0;
            } else if (distance >= marathonDistance
                    && marathonDistance != 0) {// 跑完全程
                // Reachable only after the half-marathon announcement has cleared
                // halfMarathonDistance, since until then the earlier branch wins for any distance
                // past 21097.
                audioIndex = 0;
                audioQueue = new ArrayList<String>();
                audioQueue.add("audiofemale/marathon.mp3");
                audioQueue.add("audiofemale/totalduration.mp3");
                announceDuration(durationSec);
                playAudioQueue();
                marathonDistance = 0;
            }

        } catch (Exception e) {
            showMessage("组织语音播报出现异常！");
        }

        try {
            // Guards the division; avgPace is seconds per kilometre, e.g. 1500 s over 5000 m gives
            // 300, shown as 5'0".
            if (distance > 0) {
                // 平均配速，单位：秒/千米
                avgPace = (int) (durationSec / ((double) distance / 1000));
                // The height factor divides out against getCalorieCoefficient, leaving 0.75 times
                // miles times pounds; e.g. 5000 m at 65 kg gives about 333.9.
                consume = distance / getHeightFactor()
                        * getCalorieCoefficient();
                consumeText.setText(String.format("%.1f", consume));
            }
            paceText.setText(formatPace(avgPace));
            // Only altitude gains count; each gain is added to the int climb and truncated, so a
            // rise of 2.7 m adds 2.
            if (location.hasAltitude()) {
                if (lastLocation.hasAltitude()) {
                    if (lastLocation.getAltitude() < location.getAltitude()) {
                        climb += location.getAltitude()
                                - lastLocation.getAltitude();
                    }
                }
            }

        } catch (Exception e) {
            showMessage("更新UI数据出现异常！");
        }
    }

    public double getCalorieCoefficient() {
        // 0.0006213712 converts metres to miles and 2.2046225 converts kilograms to pounds.
        return (0.75f) * getHeightFactor() * 0.0006213712f * weight
                * 2.2046225f;
    }

    public float getHeightFactor() {
        // 0.7 is returned only for a NaN height, because the bands below cover every other value;
        // the default height of 170 falls in the 0.71 band.
        float factor = 0.7f;
        if (height < 150) {
            factor = 0.59f;
        } else if (height < 165) {
            factor = 0.64f;
        } else if (height < 180) {
            factor = 0.71f;
        } else if (height < 195) {
            factor = 0.77f;
        } else if (height >= 195) {
            factor = 0.83f;
        }
        return factor;
    }
}
