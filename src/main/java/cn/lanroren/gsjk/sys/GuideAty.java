/*
 * Shows three swipeable guide images and, once the user taps the enter button on the last one,
 * chooses the next screen from the saved session. Horizontal flings, detected by the
 * GestureDetector fed from onTouchEvent, move the ViewFlipper and keep pageIndex in step with it.
 * The enter button records the app version and then runs checkLoginState. That method sends the
 * user to the sensor check or login screen when there is no guid, to MainAty while the stored
 * expiry is in the future, and to LoginAty once it has passed.
 */
package cn.lanroren.gsjk.sys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;

import java.util.Calendar;

public class GuideAty extends BaseActivity implements GestureDetector.OnGestureListener {
    private ViewFlipper flipper;
    private GestureDetector gestureDetector;// 触碰检测器
    private Button enterButton;
    /**
     * Tracks the flipper's visible page, from 0 to 2, because the three pages added in onCreate
     * are the only pages.
     */
    private int pageIndex = 0;
    /**
     * Assigned only in the enter button's click handler, which must run before checkLoginState
     * reads it.
     */
    private SharedPreferences prefs;

    private Handler handler = new Handler();

    /**
     * Uses the drawable id as the view id too, so each page's id is unique.
     */
    private View CreateGuidePage(int resId) {
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setId(resId);
        iv.setImageResource(resId);
        return iv;
    }

    private void checkLoginState() {
        // An empty or missing guid means no saved session; in that case the sensor check screen is
        // shown unless the "sensorok" key has been stored.
        if (TextUtils.isEmpty(prefs.getString("guid",""))) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (prefs.contains("sensorok")) {
                        openActivity(LoginAty.class);
                    } else {
                        Intent snesorCheckIntent = new Intent(
                                GuideAty.this, SensorCheckAty.class);
                        snesorCheckIntent.putExtra("From", "GuidAty");
                        startActivity(snesorCheckIntent);
                    }
                    finish();
                }
            });
        } else {
            // exptime is the absolute time in milliseconds saved at sign-in, and a missing value
            // reads as 0, which is always in the past and so leads to LoginAty.
            long expTime = prefs.getLong("exptime", 0);
            Calendar now = Calendar.getInstance();
            if (now.getTimeInMillis() < expTime) {
                // Navigation is posted to the handler rather than run inline, so it happens after
                // the current click finishes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        openActivity(MainAty.class);
                        finish();
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        openActivity(LoginAty.class);
                        finish();
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_guide);

        enterButton = (Button) findViewById(R.id.btnIn);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                prefs = getPrefs();
                SharedPreferences.Editor editor1 = prefs.edit();
                editor1.putString("version", DensityUtil.getVersionName(GuideAty.this));
                editor1.commit();
                checkLoginState();
            }
        });
        // 注册手势监听
        gestureDetector = new GestureDetector(this);
        flipper = (ViewFlipper) this.findViewById(R.id.flipper);

        // 将图片加入引导页
        flipper.addView(CreateGuidePage(R.drawable.guid1));
        flipper.addView(CreateGuidePage(R.drawable.guid2));
        flipper.addView(CreateGuidePage(R.drawable.guid3));

    }

    /**
     * 手指按下，用于处理手势返回值，如果手势未被处理，返回值为false
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * 手指滑动，实现了翻页特效，播放动画
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        boolean result = false;
        // A fling counts only when the finger travels more than 120 pixels horizontally; right to
        // left moves forward, and left to right moves back.
        if (e1.getX() - e2.getX() > 120) {
            if (pageIndex < 2) {
                flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.animation_right_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.animation_left_out));
                flipper.showNext();
                pageIndex++;
                if (pageIndex == 2) {
                    // The button appears 500 ms after reaching the last page; pageIndex is checked
                    // again because the user may have swiped back in the meantime.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (pageIndex == 2) {
                                enterButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 500);
                } else {
                    enterButton.setVisibility(View.GONE);
                }
            }
            result = true;
        } else if (e1.getX() - e2.getX() < -120) {
            // Swiping back from any page hides the enter button, which is why the delayed runnable
            // above rechecks the page.
            enterButton.setVisibility(View.GONE);
            if (pageIndex > 0) {
                pageIndex--;
                flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.animation_left_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.animation_right_out));
                flipper.showPrevious();
            }
            result = true;
        }
        return result;
    }

    /**
     * 用户长按事件
     */
    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * 用户滚动事件
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    /**
     * 用户按下触摸屏并保持，按下时间过短，会执行这个方法
     */
    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * 用户单击屏幕
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * 触屏事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity are forwarded to the detector, which calls onFling;
        // without this, swipes would not change pages.
        return gestureDetector.onTouchEvent(event);
    }
}
