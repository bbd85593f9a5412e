/*
 * Checks whether the accelerometer keeps reporting at a steady rate while the screen is off. A
 * partial wake lock keeps the CPU running, and the listener records the gap before each event that
 * arrives with the screen off. On the first event after the screen comes back on, it shows the
 * count, mean, minimum and maximum gap and passes if the mean is under 100 ms. The button stores
 * the result as "sensorok" and returns to LoginAty or the previous screen, and onDestroy
 * unregisters the listener and releases the lock.
 */
package cn.lanroren.gsjk.sys;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SensorCheckAty extends BaseActivity {

    private SensorManager sensorManager;
    private Sensor sensor;
    private PowerManager powerManager;
    private TextView resultView;
    private RelativeLayout rootLayout;
    private Button okButton;
    /**
     * Zero means no event has been seen yet, so the first event only sets the baseline.
     */
    private long lastEventTime = 0;
    private long screenOffTime = 0;
    private long intervalMs = 0;
    /**
     * Once set, later events are ignored completely, so the result is computed only once.
     */
    private boolean finished = false;
    private boolean screenOn = true;
    private boolean screenOffSeen = false;
    private boolean passed = false;
    private android.os.PowerManager.WakeLock wakeLock;
    private List<Long> timestamps;

    SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (lastEventTime == 0L) {
                lastEventTime = System.currentTimeMillis();
            }
            else if (!finished) {
                screenOn = powerManager.isScreenOn();
                // Each event received with the screen off adds one gap; events with the screen on
                // only move the baseline forward.
                if (!screenOn) {
                    screenOffTime = System.currentTimeMillis();
                    // A gap is the time since the previous event: a previous event at 1000 ms and
                    // this one at 1080 ms gives 80.
                    intervalMs = screenOffTime - lastEventTime;
                    timestamps.add(intervalMs);
                    screenOffSeen = true;
                }
                // Ends on the first screen-on event after at least one screen-off gap, so size is
                // at least 1 and the division below cannot be by zero.
                if (screenOn && screenOffSeen) {
                    finished = true;
                    if (timestamps != null) {
                        int size = timestamps.size();
                        long sum = 0;
                        for (int i = 0; i < size; i++) {
                            sum += timestamps.get(i);
                        }
                        // Integer mean: gaps 80, 90 and 120 sum to 290, giving 96, which passes.
                        long middle = sum / size;
                        // Displays the values as "count,mean;min,max", for example "3,96;80,120".
                        resultView.setText(new StringBuilder().append(size).append(",").append(middle).append(";").append(Collections.min(timestamps)).append(",").append(Collections.max(timestamps)).toString());
                        if (middle < 100) {
                            passed = true;
                            rootLayout.setBackgroundResource(R.drawable.bg_lock_success);
                            okButton.setVisibility(View.VISIBLE);
                            okButton.setText("我知道了");
                        }
                        else {
                            passed = false;
                            rootLayout.setBackgroundResource(R.drawable.bg_lock_fail);
                            okButton.setVisibility(View.VISIBLE);
                            okButton.setText("我知道了");
                        }
                    }
                }
                // Updated after every event past the first, so each gap measures the time between
                // two consecutive events.
                lastEventTime = System.currentTimeMillis();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_sensorcheck);
        // 标记测试结果
        passed = false;
        
        // 根底图层 背景更换为（成功/失败）
        rootLayout = (RelativeLayout) this.findViewById(R.id.rlMain);
        // 底部按钮
        okButton = (Button) this.findViewById(R.id.btnOk);
        // The button starts as a skip; pressing it before the test ends saves passed as false.
        okButton.setText("跳过");
        // 中央内容
        resultView = (TextView) this.findViewById(R.id.txtView);
        // 传感器管理器
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        // 加速度传感器
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // 注册监听器
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
        // 耗电管理器，设置成只占用CPU唤醒状态。
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU awake so sensor events keep arriving after the
        // screen turns off.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wakeLock.acquire();
        }
        // 事件记录集合
        timestamps = new ArrayList<Long>();
        
        // 按钮事件
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 记录值
                SharedPreferences.Editor editor = getPrefs().edit();
                editor.putBoolean("sensorok", passed);
                editor.commit();
                
                // Only a launch that carries the "From" extra goes on to LoginAty; any other
                // launch just closes.
                if (getIntent().hasExtra("From")) {
                    openActivity(LoginAty.class);
                    finish();
                }
                else {
                    // 直接关闭返回原页
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sensorManager != null) {
            // Unregistering stops further events, and the fields are nulled so the release runs
            // only once.
            sensorManager.unregisterListener(sensorListener);
            sensorManager = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
