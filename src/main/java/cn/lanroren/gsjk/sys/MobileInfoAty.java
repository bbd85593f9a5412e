/*
 * Diagnostic screen that fills text views with device facts, values read from preferences, the
 * customer id and the current time. It then shows pedometer minute records for the last entry of
 * PedometerClient's sync-date list. The share button captures the lineMobileInfo layout as a
 * bitmap, saves it as a PNG under Constants.imageDir and passes that path to SharePopup.
 */
package cn.lanroren.gsjk.sys;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.a.share.SharePopup;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.walk.PedometerClient;
import cn.lanroren.pedometer.provider.MinuteRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class MobileInfoAty extends BaseActivity {

    // 返回按钮
    private ImageView backButton;
    // 标题
    private TextView titleView;
    //分享按钮
    private ImageView shareButton;

    // 系统版本号
    private TextView systemVersionView;
    // 手机型号
    private TextView deviceModelView;
    // 计步传感器
    private TextView sensorView;
    // 测试手机型号
    private TextView modelView;
    // 最新计步
    private TextView lastStepTimeView;
    //最新计步数
    private TextView lastStepDetailView;
    //最新计步时间
    private TextView lastStepDetailTimeView;
    //最近一次有效计步数
    private TextView lastHasStepDetailView;
    //最近一次有效计步时间
    private TextView lastHasStepDetailTimeView;
    // 本地最新历史同步
    private TextView lastSyncTimeView;
    // 今日计步
    private TextView lastOdaySyncView;
    // 用户代码
    private TextView userIdView;
    // 设备令牌
    private TextView channelIdView;
    // 客户代码
    private TextView customerCodeView;
    // 当前时间
    private TextView nowTimeView;

    /**
     * 显示最新计步
     */
    private void showLastStepInfo() {
        // The date used is the last element returned by getSyncDates. The first pair of views
        // always shows that day's last record, even when its steps are 0. The loop then walks
        // backwards to the latest record with steps above 0. For steps [0, 120, 35, 0], the first
        // pair shows 0, and the second shows 35 with the third record's minute range. With no
        // dates, no records or no non-zero record, the affected views keep their layout text.
        String[] dates = PedometerClient.getSyncDates(this);
        if (dates != null && dates.length > 0) {
            ArrayList<MinuteRecord> info = PedometerClient.getDayDetails(this, dates[dates.length - 1]);

            if (info != null && info.size() > 0) {
                lastStepDetailView.setText(String.valueOf(info.get(info.size() - 1).steps));
                lastStepDetailTimeView.setText(dates[dates.length - 1]
                        +" "+info.get(info.size() - 1).startMinute
                        +" - "+info.get(info.size() - 1).endMinute);
                for (int i = info.size() - 1; i >= 0; i--) {
                    if (info.get(i).steps > 0) {
                        lastHasStepDetailView.setText(String.valueOf(info.get(i).steps));
                        lastHasStepDetailTimeView.setText(dates[dates.length - 1]+" "
                                +info.get(i).startMinute
                                +" - "+info.get(i).endMinute);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 点击事件分发器，根据控件ID选择
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Back closes the screen. Share turns a one-bitmap list into a single image over a
            // #e9e9e9 background and writes it to disk before bindSimpleShare receives the path.
            if (v.getId() == R.id.imgBack)
                finish();
            else if(v.getId() == R.id.imgOpe) {
                //截图
                SharePopup sharePopup = new SharePopup(MobileInfoAty.this, Constants.wxAppId,Constants.qqAppId,2);
                // A random UUID name gives each share its own file, so earlier captures in
                // imageDir are not overwritten. The same imageDir + name + ".png" string is used
                // for saving and for sharing.
                final String fileName = UUID.randomUUID().toString();
                LinearLayout layoutMobileInfo = (LinearLayout) findViewById(R.id.lineMobileInfo);
                //组装图片
                List<Bitmap> images = new ArrayList<Bitmap>();
                images.add(ImageUtil.captureView(layoutMobileInfo));
                Bitmap imageInfo = ImageUtil.mergeBitmaps(images, MobileInfoAty.this,Color.parseColor("#e9e9e9"));
                ImageUtil.saveBitmap(imageInfo, Constants.imageDir, fileName+".png");
                //分享图片
                sharePopup.bindSimpleShare(Constants.imageDir + fileName + ".png");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置主题
        ThemeUtil.applyTheme(this);
        // Every view is filled once during creation and is not refreshed while the screen stays
        // open. Preference keys that are absent show as empty text.
        setContentView(R.layout.aty_mobileinfo);

        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(actionClickListener);

        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText("系统运行参数");

        shareButton = (ImageView) findViewById(R.id.imgOpe);
        shareButton.setBackgroundResource(R.drawable.bg_selector_share);
        shareButton.setOnClickListener(actionClickListener);

        systemVersionView = (TextView) findViewById(R.id.txtSYSModel);
        systemVersionView.setText(String.valueOf(Build.VERSION.RELEASE));

        deviceModelView = (TextView) findViewById(R.id.txtTXJModel);
        deviceModelView.setText(DensityUtil.getDeviceModel());

        sensorView = (TextView) findViewById(R.id.txtSensor);
        sensorView.setText(DensityUtil.getSensorInfo(this));

        modelView = (TextView) findViewById(R.id.txtModel);
        // Shows the same getDeviceModel() value as deviceModelView.
        modelView.setText(DensityUtil.getDeviceModel());

        lastStepTimeView = (TextView) findViewById(R.id.txtLastStepTime);
        lastStepTimeView.setText(getPrefs().getString("laststeptime", ""));

        lastOdaySyncView = (TextView) findViewById(R.id.txtLastodaySyncTime);
        lastOdaySyncView.setText(getPrefs().getString("lastodaysynchtime", ""));

        lastSyncTimeView = (TextView) findViewById(R.id.txtLastSyncTime);
        lastSyncTimeView.setText(getPrefs().getString("lasthistorysynchtime", ""));

        userIdView = (TextView)findViewById(R.id.txtUserId);
        userIdView.setText(getPrefs().getString("userId", ""));

        channelIdView = (TextView)findViewById(R.id.txtChannelId);
        channelIdView.setText(getPrefs().getString("channelId", ""));

        // These four step-detail views are only looked up here. showLastStepInfo fills them, so
        // its call must stay after these lookups.
        lastStepDetailView = (TextView)findViewById(R.id.txtLastStepDetail);
        lastStepDetailTimeView = (TextView)findViewById(R.id.txtLastStepDetailTime);
        lastHasStepDetailTimeView = (TextView)findViewById(R.id.txtLastHasStepDetailTime);
        lastHasStepDetailView =(TextView)findViewById(R.id.txtLastHasStepDetail);

        customerCodeView = (TextView)findViewById(R.id.txtKHBH);
        customerCodeView.setText(String.valueOf(getCustomerId()));

        nowTimeView = (TextView)findViewById(R.id.txtNow);
        nowTimeView.setText(DateUtils.formatDate(Calendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));

        showLastStepInfo();
    }

}
