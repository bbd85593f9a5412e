/*
 * Shows the walking honour screen: each time the screen resumes, it asks the server for walking
 * totals (method 3125), writes them into the bound views, and turns them into a grade tier and
 * comparison phrases through the private helpers. The views are bound once in onCreate, and one
 * shared click listener handles back, share and claim-points by view id. Claim-points reads the
 * whole-kilometre total back out of totalDistanceText, so it relies on onResume's response having
 * filled that view. Sharing stacks snapshots of the title bar and the scroll content into one PNG,
 * and the avatar loads separately with a drawable fallback.
 */
package cn.lanroren.gsjk.walk;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lanroren.a.share.SharePopup;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 光荣榜
 */
public class WalkHonerAty extends BaseActivity {

    /**
     * 返回图片
     */
    private ImageView backImage;

    /**
     * 顶部标题图片
     */
    private ImageView operateImage;

    /**
     * 顶部标题文本
     */
    private TextView titleText;

    /**
     * 头像图片
     */
    private ImageView photoImage;

    /**
     * 昵称文本
     */
    private TextView nickNameText;

    /**
     * Number of days, filled from the "RQSL" value of the method 3125 response in onResume.
     */
    private TextView dayCountText;

    /**
     * 日期文本
     */
    private TextView dateText;

    /**
     * 活动等级布局
     */
    private RelativeLayout gradeLayout;

    /**
     * 活动等级名称文本
     */
    private TextView gradeNameText;

    /**
     * 活动等级文本
     */
    private TextView gradeText;

    /**
     * 累计运动距离文本
     */
    private TextView totalDistanceText;

    /**
     * 距离下一个等级公里数文本
     */
    private TextView gradeLeftText;

    /**
     * 步数文本
     */
    private TextView stepCountText;

    /**
     * 步数对比文本
     */
    private TextView stepCompareText;

    /**
     * 步行距离文本
     */
    private TextView distanceText;

    /**
     * 步行距离对比文本
     */
    private TextView distanceCompareText;

    /**
     * 活动时间文本
     */
    private TextView activeTimeText;

    /**
     * 活动时间对比文本
     */
    private TextView activeTimeCompareText;

    /**
     * 热量消耗文本
     */
    private TextView calorieText;

    /**
     * 热量消耗对比文本
     */
    private TextView calorieCompareText;

    /**
     * 领取积分按钮
     */
    private Button getPointButton;

    /**
     * 分享界面
     */
    private SharePopup shareDialog;

    /**
     * 标题布局
     */
    private RelativeLayout titleLayout;

    /**
     * 页面内容布局
     */
    private ScrollView walkScrollView;

    /**
     * One listener serves the back, share and claim-points views and branches on the clicked
     * view's id, so a new clickable view needs both a setOnClickListener call in onCreate and a
     * branch here.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack){
                WalkHonerAty.this.finish();
            }else if (v.getId() == R.id.imgOpe){
                // A new popup is built on every share tap, and the title bar and scroll view are
                // looked up here rather than in onCreate; their captures are merged in list order,
                // title first, on an opaque light grey background.
                shareDialog = new SharePopup(WalkHonerAty.this,Constants.wxAppId, Constants.qqAppId, 2);
                // A random UUID file name means repeated shares write separate files instead of
                // replacing one.
                String imageName = UUID.randomUUID().toString();
                List<Bitmap> bitmaps = new ArrayList<Bitmap>();
                titleLayout = (RelativeLayout) findViewById(R.id.relTitleLay);
                walkScrollView = (ScrollView)findViewById(R.id.scWalkHoner);
                bitmaps.add(ImageUtil.captureView(titleLayout));
                bitmaps.add(ImageUtil.captureView(walkScrollView));
                Bitmap ap = ImageUtil.mergeBitmaps(bitmaps,WalkHonerAty.this,0xFFE9E9E9);
                ImageUtil.saveBitmap(ap, Constants.imageDir,imageName+".png");
                // The popup gets a path made from the same directory and name given to saveBitmap,
                // so the two expressions must stay in step.
                shareDialog.bindSimpleShare(Constants.imageDir+imageName+".png");

            }else if (v.getId() == R.id.btnGetPoint){
                // The button is hidden before any check, and nothing in this class shows it again,
                // so a screen instance offers one claim attempt whatever the outcome.
                getPointButton.setVisibility(View.INVISIBLE);
                // This is the whole-kilometre total that onResume wrote into the view, the same
                // number getGradeInfo labels "新手" below 100.
                if (Integer.parseInt(totalDistanceText.getText().toString())<100){
                    // Both listener callbacks do nothing, so this dialog only informs and triggers
                    // no follow-up action.
                    LoadingDialog.showConfirmDialog(WalkHonerAty.this, R.drawable.ic_launcher,"提示", getResources().getString(R.string.notenoughpoint)
                            ,true, true, false, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }else{
                    String url = "method=3127";
                    // Server method 3127 makes the claim: on success the awarded "Value" is shown
                    // in a dialog, otherwise the server's "Message" is toasted.
                    RequestWorker.getInstance().requestCached("3127", WalkHonerAty.this, url, true,

                            new ResultCallback() {
                                @Override
                                protected void onResult(Object resutl) {
                                    // A null result gives no feedback on this path, unlike
                                    // onResume, which toasts Load_Error for null.
                                    if (resutl != null) {
                                        JSONObject json = (JSONObject) resutl;
                                        try {
                                            if (json.getBoolean("Result")) {
                                                LoadingDialog.showConfirmDialog(WalkHonerAty.this, R.drawable.ic_launcher,"提示", "恭喜您获得"+String.valueOf(json.getInt("Value"))+"积分！"
                                                        ,true, true, false, new ConfirmDialog.ConfirmListener() {
                                                    @Override
                                                    public void onConfirm() {
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                    }
                                                });
                                            } else {
                                                showToast(json.getString("Message"));
                                            }
                                        }catch (JSONException e){
                                            // A missing or mistyped "Result", "Value" or "Message"
                                            // key ends here with the generic load-error text.
                                            showToastRes(R.string.Load_Error);
                                        }
                                    }

                                }

                                @Override
                                protected void onError(String errorMsg) {
                                    showToast(errorMsg);
                                }
                            });
                }
            }
        }
    };

    //根据累计距离计算等级信息
    private String[] getGradeInfo(int TotalDistance){
        // Returns {tier name, level label, distance left to the next level}. Each tier uses a step
        // of 100, 1000 or 10000, with level = distance / step and remaining = (level+1)*step -
        // distance. For example, 250 gives "2 级" with 50 left, and 3400 gives "健走达人", "3 级" with
        // 600 left. Below 100 the level stays 0 and the label is "新手", so 40 leaves 60.
        String[] GradeInfo = {"健走之星","新手","您还需要走0公里"};
        if (TotalDistance<1000){
            int grade = 0;
            GradeInfo[0] = "健走之星";
            if (TotalDistance<100){
                GradeInfo[1] = "新手";
            }else{
                grade = TotalDistance/100;
                GradeInfo[1] = String.valueOf(grade) + " 级";
            }
            // The remaining text is a bare number; the layout, not this method, supplies any unit
            // around it.
            GradeInfo[2] = String.valueOf((grade+1)*100-TotalDistance);
        }else if (TotalDistance<10000){
            int grade = 1;
            GradeInfo[0] = "健走达人";
            grade = TotalDistance/1000;
            GradeInfo[1] = String.valueOf(grade)+" 级";
            GradeInfo[2] = String.valueOf((grade+1)*1000-TotalDistance);
        }else{
            int grade = 1;
            GradeInfo[0] = "神行太保";
            // There is no upper tier, so 25000 gives "2 级" with 5000 left, and levels keep rising
            // by one per 10000.
            grade = TotalDistance/10000;
            GradeInfo[1] = String.valueOf(grade)+" 级";
            GradeInfo[2] = String.valueOf((grade+1)*10000-TotalDistance);
        }
        return GradeInfo;
    }

    //初始化步行距离对比文本
    private String CompareDistance(int TotalDistance){
        // Values below 1, including zero and negatives, get the "less than one" wording; otherwise
        // the number is echoed. onResume passes the whole-kilometre total.
        String CompareText;
        if (TotalDistance<1){
            CompareText = "少于1公里";
        }else{
            CompareText = "相当于"+String.valueOf(TotalDistance)+"公里";
        }
        return CompareText;
    }

    //初始化马拉松对比文本
    private String CompareMarathon(int TotalDistance){
        String CompareText;
        // An int below 43 passes this test. Each later band divides by its own lower bound, so 300
        // falls in the 120–499 band and gives 300/120 = 2.5, "相当于北京到天津2.5倍". 84 gives 84/42.195 ≈
        // 1.99 before StringUtils.round trims it to one decimal.
        if (TotalDistance<42.195){
           CompareText = "少于1个马拉松";
        }else if (TotalDistance<120){
            CompareText = "相当于"+ StringUtils.round(TotalDistance*1.0/42.195, 1)+"个马拉松";
        }else if (TotalDistance<500) {
            CompareText = "相当于北京到天津"+StringUtils.round(TotalDistance*1.0/120.00, 1)+"倍";
        }else if (TotalDistance<1250){
            CompareText = "相当于北京到济南"+StringUtils.round(TotalDistance*1.0/500.00, 1)+"倍";
        }else if (TotalDistance<2500){
            CompareText = "相当于北京到上海"+StringUtils.round(TotalDistance*1.0/1250.00, 1)+"倍";
        }else if (TotalDistance<5000){
            CompareText = "相当于北京到深圳"+StringUtils.round(TotalDistance*1.0/2500.00, 1)+"倍";
        }else if (TotalDistance<8000){
            CompareText = "相当于横穿中国"+StringUtils.round(TotalDistance*1.0/5000.00, 1)+"次";
        }else if (TotalDistance<10000){
            CompareText = "相当于北京到罗马"+StringUtils.round(TotalDistance*1.0/8000.00, 1)+"倍";
        }else if (TotalDistance<18000){
            CompareText = "相当于北京到旧金山"+StringUtils.round(TotalDistance*1.0/10000.00, 1)+"倍";
        }else if (TotalDistance<25000){
            CompareText = "相当于北京到圣保罗"+StringUtils.round(TotalDistance*1.0/18000.00, 1)+"倍";
        }else if (TotalDistance<40000){
            CompareText = "相当于"+StringUtils.round(TotalDistance*1.0/25000.00, 1)+"个万里长征";
        }else{
            // The last band has no ceiling, so 100000 gives 2.5 laps.
            CompareText = "相当于环绕地球"+StringUtils.round(TotalDistance*1.0/40000.00, 1)+"圈";
        }
        return CompareText;
    }

    //初始化足球赛对比文本
    private String CompareFootball(int TotalTime){
        String CompareText;
        // Integer division truncates. The input is in minutes, since onResume passes HDSJ/60, so
        // 200 gives 2 matches and 179 gives 1.
        int FootballCount = TotalTime/90;
        if (TotalTime<90){
            CompareText = "少于1场足球赛";
        }else{
            CompareText = "相当于"+FootballCount+"场足球赛";
        }
        return CompareText;
    }

    //初始化冰激凌对比文本
    private String CompareIcecream(int TotalCalorie){
        String CompareText;
        // This is a truncated count of 128-calorie units: 300 gives 2 and 255 gives 1, while
        // anything under 128 takes the "less than one" branch.
        int IceCreamCount = TotalCalorie/128;
        if (TotalCalorie<128){
            CompareText = "少于1个冰激凌";
        }else{
            CompareText = "相当于"+ IceCreamCount+"个冰激凌";
        }
        return CompareText;
    }

    //加载头像
    private void loadPhoto(){
        final SharedPreferences prefs = this.getPrefs();
        // The stored "photo" id serves as both the queue key and the sPhotoId request parameter.
        RequestWorker.getInstance().enqueueRequest(2, prefs.getString("photo",
                ""), this, ".image",
                "method=2019&sPhotoId=" + prefs.getString("photo", "")
                        + "&sCode=base64", true, true,
                new ResultCallback() {

                    @Override
                    protected void onResult(Object result) {
                        // A null bitmap and a request error both fall back to a bundled drawable
                        // picked by the stored "khxb" int: 1 gives photo1, and any other value,
                        // including a missing key, gives photo2.
                        if (result != null) {
                            photoImage.setImageBitmap((Bitmap) result);
                        } else {
                            if (prefs.getInt("khxb", 0) == 1) {
                                photoImage.setImageResource(R.drawable.photo1);
                            } else {
                                photoImage.setImageResource(R.drawable.photo2);
                            }

                        }
                    }

                    @Override
                    protected void onError(String errorMsg) {
                        if (prefs.getInt("khxb", 0) == 1) {
                            photoImage.setImageResource(R.drawable.photo1);
                        } else {
                            photoImage.setImageResource(R.drawable.photo2);
                        }
                    }

                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // applyTheme runs before setContentView, so it acts before the layout is inflated.
        ThemeUtil.applyTheme(this);
        // Every view field that the listener and onResume touch is bound below, so neither may run
        // before onCreate has finished.
        setContentView(R.layout.aty_walkhoner);
        backImage = (ImageView) findViewById(R.id.imgBack);
        backImage.setOnClickListener(clickListener);
        titleText = (TextView) findViewById(R.id.txtTitle);
        operateImage = (ImageView) findViewById(R.id.imgOpe);
        operateImage.setOnClickListener(clickListener);
        operateImage.setBackgroundResource(R.drawable.bg_selector_share);
        titleText.setText(R.string.WalkHoner);
        photoImage = (ImageView) findViewById(R.id.imgPhoto);
        nickNameText = (TextView) findViewById(R.id.txtNickName);
        dayCountText = (TextView) findViewById(R.id.txtFridDay);
        dateText = (TextView) findViewById(R.id.txtDate);
        gradeLayout = (RelativeLayout) findViewById(R.id.relGrade);
        gradeNameText = (TextView) findViewById(R.id.txtGradeName);
        gradeText = (TextView) findViewById(R.id.txtGrade);
        totalDistanceText = (TextView) findViewById(R.id.txtTotalDis);
        gradeLeftText = (TextView) findViewById(R.id.txtGradeLeft);
        stepCountText = (TextView) findViewById(R.id.txtSJBS);
        stepCompareText = (TextView) findViewById(R.id.txtSJBSCompare);
        distanceText = (TextView) findViewById(R.id.txtBXJL);
        distanceCompareText = (TextView) findViewById(R.id.txtBXJLCompare);
        activeTimeText = (TextView) findViewById(R.id.txtHDSJ);
        activeTimeCompareText = (TextView) findViewById(R.id.txtHDSJCompare);
        calorieText = (TextView) findViewById(R.id.txtRLXH);
        calorieCompareText = (TextView) findViewById(R.id.txtRLXHCompare);
        getPointButton = (Button) findViewById(R.id.btnGetPoint);
        getPointButton.setOnClickListener(clickListener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nickname, avatar, date and statistics are all refreshed on every resume, so returning to
        // this screen reloads them.
        nickNameText.setText("@"+getNickname()+"，您好！");
        loadPhoto();
        Calendar cal = Calendar.getInstance();
        Date currentDate = cal.getTime();
        dateText.setText(DateUtils.formatDate(currentDate,"yyyy年MM月dd日"));
        // The progress dialog is dismissed in both callbacks: after all branches of onResult,
        // including null and exception, and first thing in onError.
        LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
        // Method 3125's response fills the views: RQSL for days, BXJL for distance, SJBS for
        // steps, HDSJ for active time and RLXH for calories.
        RequestWorker.getInstance().submitRequest("3125", this, "method=3125", null, true, new ResultCallback() {
            @Override
            protected void onResult(Object resutl) {
                if (resutl != null) {
                    JSONObject json = (JSONObject) resutl;
                    try {
                        if (json.getBoolean("Result")){
                            dayCountText.setText(String.valueOf(json.getInt("RQSL")));
                            // The cast applies to BXJL/100.0+5 before the integer division by 10,
                            // which rounds BXJL/1000 half up. For example, 12345 gives 128.45,
                            // then 128, then 12, while 12500 gives 130, then 13.
                            totalDistanceText.setText(String.valueOf((int)(json.getInt("BXJL")/100.0+5)/10));
                            // The grade, the step comparison and the claim-points check all parse
                            // this text back, so it must stay a plain integer string.
                            String TotalDis = totalDistanceText.getText().toString();
                            int intDis = Integer.parseInt(TotalDis);
                            String[] GradeInfo = getGradeInfo(intDis);
                            gradeNameText.setText(GradeInfo[0]);
                            gradeText.setText(GradeInfo[1]);
                            gradeLeftText.setText(GradeInfo[2]);
                            // The background is picked by comparing against getGradeInfo's tier
                            // names, so renaming a tier there silently sends it to the jzzx
                            // default.
                            if (GradeInfo[0].equals("健走达人")){
                                gradeLayout.setBackgroundResource(R.drawable.jzdr);
                                gradeLayout.setPadding(0, 0, 0, 10);
                            }else if (GradeInfo[0].equals("神行太保")){
                                gradeLayout.setBackgroundResource(R.drawable.sxtb);
                            }else{
                                gradeLayout.setBackgroundResource(R.drawable.jzzx);
                            }

                            stepCountText.setText(String.valueOf(json.getInt("SJBS")));
                            String tempDis = totalDistanceText.getText().toString();
                            int intTempDis = Integer.parseInt(tempDis);
                            stepCompareText.setText(CompareDistance(intTempDis));
                            // Here the shown distance keeps one decimal while the comparison gets
                            // the truncated BXJL/1000: 12345 shows 12.3 but compares as 12.
                            distanceText.setText(String.valueOf(StringUtils.round(json.getInt("BXJL") / 1000.0, 1)));
                            distanceCompareText.setText(CompareMarathon(json.getInt("BXJL")/1000));
                            // HDSJ is shown in hours to one decimal, and the football comparison
                            // gets whole minutes: 7200 shows 2.0 and compares as 120 minutes,
                            // "相当于1场足球赛".
                            activeTimeText.setText(String.valueOf(StringUtils.round(json.getInt("HDSJ") / 3600.0, 1)));
                            activeTimeCompareText.setText(CompareFootball(json.getInt("HDSJ")/60));
                            // Calories are shown unconverted and also passed straight to the
                            // ice-cream comparison.
                            calorieText.setText(String.valueOf(json.getInt("RLXH")));
                            calorieCompareText.setText(CompareIcecream(json.getInt("RLXH")));
                        } else{
                            showToast(json.getString("Message"));
                        }
                    }catch (JSONException e){
                        // Views are set one by one, so an exception partway through keeps the
                        // views already updated and skips the rest.
                        showToastRes(R.string.Load_Error);
                    }
                }else{
                    showToastRes(R.string.Load_Error);
                }
                LoadingDialog.dismissDialog(WalkHonerAty.this);
            }

            @Override
            protected void onError(String errorMsg) {
                LoadingDialog.dismissDialog(WalkHonerAty.this);
                showToast(errorMsg);
            }
        });


    }
}
