/*
 * Shows six walking statistics as line charts over a chosen number of days, weeks or months, and
 * can share a screenshot of the page. The type menu sets countType, then refreshStaticCount swaps
 * in that type's count names and values and reloads. Picking a count also reloads. Each reload
 * goes through loadData, which works out the start and end dates, sends request 3126 and passes
 * the returned rows through parseChartData into fillCharts. countType is shared state read by
 * loadData, parseChartData and refreshStaticCount, so it must be set before the reload that
 * depends on it.
 */
package cn.lanroren.gsjk.walk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lanroren.a.share.SharePopup;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.ImageUtil;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.view.ActionPopupWindow;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.StatCountAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.chart.ChartBuilder;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkContrastAty extends BaseActivity {

    private RelativeLayout layoutTitle;
    private LinearLayout layoutStaticType, layoutLeft, layoutRight, layoutContrastDate;
    private View viewSep1, viewSep2;

    private ImageView imageBack, imageShare;
    private TextView txtTitle, txtStatType, txtStatDate, txtDateStart, txtDateEnd;
    private TextView typeOption1, typeOption2, typeOption3;
    private LinearLayout chartSjbs, chartBxjl, chartRlxh, chartHdsj, chartYxsj, chartZchd;

    private ActionPopupWindow statTypePopup, staticCountPopup;
    /**
     * countValues and countNames are parallel arrays: a grid position picks both the label shown
     * and the count passed to loadData.
     */
    private int[] countValues;
    private String[] countNames;
    private GridView gridStaticCount;
    private StatCountAdapter countAdapter;
    private ScrollView scrollContent;

    private SharePopup shareHelper;

    /**
     * Full-opacity line colours, one per chart, indexed in the same order as the six chart
     * containers and the six series returned by parseChartData.
     */
    private int[] colors = new int[]{Color.argb(255, 93, 191, 57), Color.argb(255, 185, 154, 8),
            Color.argb(255, 204, 0, 0), Color.argb(255, 68, 174, 227),
            Color.argb(255, 207, 91, 91), Color.argb(255, 48, 181, 129)};//设置颜色

    /**
     * The same six hues at alpha 100, passed with colors as the second colour for the chart at the
     * same index.
     */
    private int[] alphaColors = new int[]{Color.argb(100, 93, 191, 57), Color.argb(100, 185, 154, 8),
            Color.argb(100, 204, 0, 0), Color.argb(100, 68, 174, 227),
            Color.argb(100, 207, 91, 91), Color.argb(100, 48, 181, 129)};//设置颜色

    /**
     * 1 is day, 2 is week and 3 is month, per the comments in loadData and refreshStaticCount. It
     * starts at 1 to match the StaticCount1 arrays loaded in onCreate, and it is sent to the
     * server as iType.
     */
    private int countType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        this.setContentView(R.layout.aty_walkcontrast);

        imageBack = (ImageView) findViewById(R.id.imgBack);
        imageBack.setOnClickListener(clickListener);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.WalkContrast);

        imageShare = (ImageView) findViewById(R.id.imgOpe);
        imageShare.setBackgroundResource(R.drawable.bg_selector_share);
        imageShare.setOnClickListener(clickListener);

        layoutTitle = (RelativeLayout) findViewById(R.id.relTitleLay);
        layoutStaticType = (LinearLayout) findViewById(R.id.lineStaticType);
        viewSep1 = findViewById(R.id.viewsep);
        layoutContrastDate = (LinearLayout) findViewById(R.id.lineContrastDate);
        viewSep2 = findViewById(R.id.viewsep);
        scrollContent = (ScrollView) findViewById(R.id.scrWalkcontrast);

        txtStatType = (TextView) findViewById(R.id.txtStatisType);
        layoutLeft = (LinearLayout) findViewById(R.id.lineLeft);
        layoutLeft.setOnClickListener(clickListener);

        txtStatDate = (TextView) findViewById(R.id.txtStatisDate);
        layoutRight = (LinearLayout) findViewById(R.id.lineRight);
        layoutRight.setOnClickListener(clickListener);

        View popupView1 = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_statictype, null);
        View popupView2 = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_staticcount, null);
        statTypePopup = new ActionPopupWindow(this, popupView1, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, popupView1.findViewById(R.id.pop_layout).getTop());
        statTypePopup.setTouchable(true);
        statTypePopup.setOutsideTouchable(true);
        statTypePopup.setBackgroundDrawable(null);

        staticCountPopup = new ActionPopupWindow(this, popupView2, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, popupView2.findViewById(R.id.pop_layout).getTop());
        staticCountPopup.setTouchable(true);
        staticCountPopup.setOutsideTouchable(true);
        staticCountPopup.setBackgroundDrawable(null);

        //统计类型弹出菜单
        typeOption1 = (TextView) popupView1.findViewById(R.id.txtStaticType1);
        typeOption2 = (TextView) popupView1.findViewById(R.id.txtStaticType2);
        typeOption3 = (TextView) popupView1.findViewById(R.id.txtStaticType3);
        typeOption1.setOnClickListener(clickListener);
        typeOption2.setOnClickListener(clickListener);
        typeOption3.setOnClickListener(clickListener);

        //统计次数弹出菜单
        gridStaticCount = (GridView) popupView2.findViewById(R.id.gvStaticCount);
        countNames = getResources().getStringArray(R.array.StaticCount1);
        countValues = getResources().getIntArray(R.array.StaticCount1_Value);
        // The label and the first load both use index 0, so the opening view matches the first
        // grid cell.
        txtStatDate.setText(countNames[0]);
        countAdapter = new StatCountAdapter(this, countNames, countValues);
        // One column per value keeps every count option in a single row.
        gridStaticCount.setNumColumns(countValues.length);
        gridStaticCount.setAdapter(countAdapter);
        gridStaticCount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Choosing a count keeps the current countType; only the number of periods passed
                // to loadData changes.
                staticCountPopup.dismiss();
                txtStatDate.setText(countNames[position]);
                loadData(countValues[position]);
            }
        });

        txtDateStart = (TextView) findViewById(R.id.txtDateStart);
        txtDateEnd = (TextView) findViewById(R.id.txtDateEnd);
        chartSjbs = (LinearLayout) findViewById(R.id.lineSJBSChart);
        chartBxjl = (LinearLayout) findViewById(R.id.lineBXJLChart);
        chartRlxh = (LinearLayout) findViewById(R.id.lineRLXHChart);
        chartHdsj = (LinearLayout) findViewById(R.id.lineHDSJChart);
        chartYxsj = (LinearLayout) findViewById(R.id.lineYXSJChart);
        chartZchd = (LinearLayout) findViewById(R.id.lineZCHDChart);

        loadData(countValues[0]);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One listener serves back, share, both menu bars and the three type options,
            // dispatched by view id.
            if (view.getId() == R.id.imgBack) {
                finish();

            } else if (view.getId() == R.id.imgOpe) {
                // A new SharePopup is made on each share click. The captured views are listed in
                // their top-to-bottom screen order before merging.
                shareHelper = new SharePopup(WalkContrastAty.this, Constants.wxAppId, Constants.qqAppId, 2);
                String imgName = StringUtils.createFileName();
                List<Bitmap> imageList = new ArrayList<>();
                imageList.add(ImageUtil.captureView(layoutTitle));
                imageList.add(ImageUtil.captureView(layoutStaticType));
                imageList.add(ImageUtil.captureView(viewSep1));
                imageList.add(ImageUtil.captureView(layoutContrastDate));
                imageList.add(ImageUtil.captureView(viewSep2));
                imageList.add(ImageUtil.captureView(scrollContent));

                // The saved file and the path given to bindSimpleShare are built from the same
                // imageDir, name and ".png", so the two must stay in step.
                Bitmap result = ImageUtil.mergeBitmaps(imageList, WalkContrastAty.this, 0xFFE9E9E9);
                ImageUtil.saveBitmap(result, Constants.imageDir, imgName + ".png");
                shareHelper.bindSimpleShare(Constants.imageDir + imgName + ".png");

            } else if (view.getId() == R.id.lineLeft) {
                // Both popups drop from the type bar with the same -15dp vertical offset,
                // converted to pixels for this screen's density.
                statTypePopup.showAsDropDown(findViewById(R.id.lineStaticType), 0, (int) DensityUtil.dipToPx(WalkContrastAty.this, -15f));

            } else if (view.getId() == R.id.lineRight) {
                staticCountPopup.showAsDropDown(findViewById(R.id.lineStaticType), 0, (int) DensityUtil.dipToPx(WalkContrastAty.this, -15f));

            } else if (view.getId() == R.id.txtStaticType1) {
                txtStatType.setText(((TextView) view).getText().toString());
                // The option's tag holds its type number; a tag that is not an integer throws
                // NumberFormatException here. countType is set before refreshStaticCount because
                // that method, and loadData after it, read it.
                countType = Integer.parseInt(view.getTag().toString());
                statTypePopup.dismiss();
                refreshStaticCount();

            } else if (view.getId() == R.id.txtStaticType2) {
                txtStatType.setText(((TextView) view).getText().toString());
                countType = Integer.parseInt(view.getTag().toString());
                statTypePopup.dismiss();
                refreshStaticCount();

            } else if (view.getId() == R.id.txtStaticType3) {
                txtStatType.setText(((TextView) view).getText().toString());
                countType = Integer.parseInt(view.getTag().toString());
                statTypePopup.dismiss();
                refreshStaticCount();
            }
        }
    };

    /**
     * 解析图表数据
     */
    private List<double[]> parseChartData(JSONArray data, int length, Calendar calendar) {
        // Each series has one slot per period, defaulting to 0, so a period with no matching row,
        // or a null or empty data array, charts as 0.
        double[] sjbsCoord = new double[length];
        double[] bxjlCoord = new double[length];
        double[] rlxhCoord = new double[length];
        double[] hdsjCoord = new double[length];
        double[] yxsjCoord = new double[length];
        double[] zchdCoord = new double[length];

        if (data != null && data.length() > 0) {
            for (int i = 0; i < length; i++) {
                // The calendar is advanced in place. loadData passes its startCal only after it
                // has already written the date labels, so the labels keep the start date.
                if (i > 0) {// 后续日期按统计类型依次递增一天、一周或一月
                    if (countType == 1)
                        calendar.add(Calendar.DATE, 1);
                    else if (countType == 2)
                        calendar.add(Calendar.WEEK_OF_YEAR, 1);
                    else
                        calendar.add(Calendar.MONTH, 1);
                }
                try {
                    // A linear scan per period: a row matches when its TJRQ string equals the
                    // period's date formatted yyyy-MM-dd. The first match fills all six series and
                    // the break ends the scan, so duplicate dates after it are ignored.
                    for (int j = 0; j < data.length(); j++) {
                        if (DateUtils.formatDate(calendar.getTime(), "yyyy-MM-dd").equals(data.getJSONObject(j).getString("TJRQ"))) {
                            sjbsCoord[i] = Double.parseDouble(data.getJSONObject(j).getString("SJBS"));
                            bxjlCoord[i] = Double.parseDouble(data.getJSONObject(j).getString("BXJL"));
                            rlxhCoord[i] = Double.parseDouble(data.getJSONObject(j).getString("RLXH"));
                            hdsjCoord[i] = Double.parseDouble(data.getJSONObject(j).getString("HDSJ"));
                            yxsjCoord[i] = Double.parseDouble(data.getJSONObject(j).getString("YXSJ"));
                            zchdCoord[i] = Double.parseDouble(data.getJSONObject(j).getString("ZCHD"));
                            break;
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error leaves this period at 0 and the loop goes on to the next
                    // period.
                    e.printStackTrace();
                }
            }
        }
        // The order of this list decides which container, colour and alpha colour each series gets
        // in fillCharts.
        List<double[]> result = new ArrayList<>();
        result.add(sjbsCoord);
        result.add(bxjlCoord);
        result.add(rlxhCoord);
        result.add(hdsjCoord);
        result.add(yxsjCoord);
        result.add(zchdCoord);
        return result;
    }

    /**
     * 图表填充
     */
    private void fillCharts(LinearLayout[] chartTags, List<double[]> yAxis) {
        // One reused list holds a single series at a time, so each chart is built from only its
        // own data.
        List<double[]> lineData = new ArrayList<>();
        for (int i = 0; i < yAxis.size(); i++) {
            lineData.add(yAxis.get(i));
            // The old chart is removed first, so a series that is now all zero leaves an empty
            // container instead of stale lines.
            chartTags[i].removeAllViews();
            if (!isAllZero(yAxis.get(i))) {//有值才添加图表
                chartTags[i].addView(ChartBuilder.getInstance().buildChart(this, lineData, colors[i], alphaColors[i]));
            }
            lineData.clear();
        }
    }

    /**
     * 判断数组中是否没有大于0的值
     */
    private boolean isAllZero(double[] values) {
        // Values at or below 0 count as empty, and an empty array returns true.
        boolean result = true;
        for (int i = 0; i < values.length; i++) {
            if (values[i] > 0) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * 加载数据
     */
    private void loadData(final int count) {

        // The dialog shown here is dismissed in both onResult and onError.
        LoadingDialog.showProgressDialog(this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
        StringBuilder requestParams = new StringBuilder();
        // The request carries the method, the type and, further down, the start date. count itself
        // is not sent; it only sets how many periods parseChartData builds.
        requestParams.append("method=").append("3126").append("&iType=").append(countType);

        // Day case example: count 7 sets the start seven days back and the end to yesterday.
        // parseChartData then steps one day at a time for seven points, covering exactly that
        // range without today.
        final Calendar startCal = java.util.Calendar.getInstance();
        final Calendar endCal = java.util.Calendar.getInstance();
        if (countType == 1) {// 天
            startCal.add(Calendar.DATE, -count);
            endCal.add(Calendar.DATE, -1);

        } else if (countType == 2) {// 周
            // The week date from getMondayOfWeek is parsed back to a Date and becomes the end.
            // compareTo checks full instants, so the first branch is taken only when now equals
            // that date exactly. Otherwise the start is that date minus count-1 weeks. For
            // example, count 4 starts three weeks before it and gives four weekly points ending at
            // the current week.
            Date monday = DateUtils.parseDate(DateUtils.getMondayOfWeek("yyyy-MM-dd"), "yyyy-MM-dd");

            endCal.setTime(monday);
            if (startCal.compareTo(endCal) == 0) {
                startCal.add(Calendar.WEEK_OF_YEAR, -count);
            } else {
                startCal.setTime(monday);
                startCal.add(Calendar.WEEK_OF_YEAR, -count + 1);
            }

        } else {
            // Same scheme by month: with count 6 the start is five months before the current
            // month's first day, giving six monthly points ending at the current month.
            Date firstDay = DateUtils.parseDate(DateUtils.getFirstDayOfMonth("yyyy-MM-dd"), "yyyy-MM-dd");
            endCal.setTime(firstDay);
            if (startCal.compareTo(endCal) == 0) {
                startCal.add(Calendar.MONTH, -count);
            } else {
                startCal.setTime(firstDay);
                startCal.add(Calendar.MONTH, -count + 1);
            }
        }
        // Only the start date goes to the server; the end date is used only for display.
        requestParams.append("&dtKSRQ=").append(DateUtils.formatDate(startCal.getTime(), "yyyy-MM-dd"));
        txtDateStart.setText(DateUtils.formatDate(startCal.getTime(), "yyyy-MM-dd"));
        txtDateEnd.setText(DateUtils.formatDate(endCal.getTime(), "yyyy-MM-dd"));
        // startCal is final so the callback can hand it to parseChartData, which uses it as the
        // first period's date.
        RequestWorker.getInstance().submitRequest("3126", this, requestParams.toString(), null, true, new ResultCallback() {
            @Override
            protected void onResult(Object result) {

                // The dialog is dismissed before parsing, so it also closes on the failure
                // branches below.
                LoadingDialog.dismissDialog(WalkContrastAty.this);
                JSONObject jsonObj = null;
                if (result != null) {
                    jsonObj = (JSONObject) result;
                    try {
                        // A true Result means Value holds the row array; a false one shows the
                        // server's Message instead.
                        if (jsonObj.getBoolean("Result")) {
                            JSONArray data = jsonObj.getJSONArray("Value");
                            // This order must match the series order returned by parseChartData.
                            LinearLayout[] allCharts = new LinearLayout[]{chartSjbs, chartBxjl, chartRlxh, chartHdsj, chartYxsj, chartZchd};
                            fillCharts(allCharts, parseChartData(data, count, startCal));
                        } else {
                            showToast(jsonObj.getString("Message"));
                        }
                    } catch (JSONException e) {
                        // A missing key or wrong value type in the response shows the generic load
                        // error.
                        showToastRes(R.string.Load_Error);
                    }
                } else {
                    showToastRes(R.string.Load_Error);
                }
            }

            @Override
            protected void onError(String info) {

                LoadingDialog.dismissDialog(WalkContrastAty.this);
                showToast(info);
            }
        });
    }

    /**
     * 刷新次数菜单
     */
    private void refreshStaticCount() {

        // A countType outside 1 to 3 leaves the previous arrays in place.
        if (countType == 1) {// 天
            countNames = getResources().getStringArray(R.array.StaticCount1);
            countValues = getResources().getIntArray(R.array.StaticCount1_Value);

        } else if (countType == 2) {// 周
            countNames = getResources().getStringArray(R.array.StaticCount2);
            countValues = getResources().getIntArray(R.array.StaticCount2_Value);

        } else if (countType == 3) {// 月
            countNames = getResources().getStringArray(R.array.StaticCount3);
            countValues = getResources().getIntArray(R.array.StaticCount3_Value);
        }
        // After a type change the label and the load reset to the first entry of the new arrays,
        // so a count from the old type is never reused.
        txtStatDate.setText(countNames[0]);
        gridStaticCount.setNumColumns(countValues.length);
        countAdapter = new StatCountAdapter(this, countNames, countValues);
        gridStaticCount.setAdapter(countAdapter);

        loadData(countValues[0]);
    }
}
