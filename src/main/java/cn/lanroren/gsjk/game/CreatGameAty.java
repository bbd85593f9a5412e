/*
 * Collects the settings for a new game and submits them to the server as a method=3106 request.
 * onCreate reads an optional GPID extra to choose circle mode, then initViews binds every view to
 * one shared click listener, and initDefaultDates fills in the start and end dates. Taps open
 * wheel pickers, a text input dialog or the award screen, and each writes its choice back into a
 * TextView or a field. The create button checks the dates, asks the user to confirm the point
 * cost, and then submitCreate builds the request from those views and fields. On success it opens
 * the play-by-play screen and returns RESULT_OK with IsRefresh to the caller.
 */
package cn.lanroren.gsjk.game;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.util.UrlHelper;
import cn.lanroren.base.view.dialog.ConfirmDialog.ConfirmListener;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.wheel.ArrayWheelAdapter;
import cn.lanroren.base.view.wheel.WheelPickerHelper;
import cn.lanroren.base.view.wheel.WheelView;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.sys.MainAty;
import cn.lanroren.gsjk.util.ThemeUtil;
import cn.lanroren.gsjk.web.WebViewAty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类功能说明 : 创建比赛页面<br>
 */
@SuppressLint("InflateParams")
public class CreatGameAty extends BaseActivity {
    /**
     * Disabled once the user confirms creation, and enabled again in both the result and error
     * callbacks of submitCreate.
     */
    private Button createButton;
    // 开始日期
    private TextView startDateView;
    // 结束日期
    private TextView endDateView;
    // 人数限制
    private TextView userLimitView;
    // 比赛介绍
    private TextView introView;
    /**
     * Made visible only in circle mode (modeThree), and hidden otherwise.
     */
    private TextView qnsView;
    // 奖品说明
    private TextView awardView;
    /**
     * Shows gameName, which comes from the GNAME extra. Its row bsqzLayout is visible only in
     * circle mode and has no click listener.
     */
    private TextView bsqzView;
    // 比赛项目
    private TextView bsxmView;
    /**
     * Holds the most recently inflated wheel layout. Each picker overwrites it and then passes it
     * to LoadingDialog.showViewDialog.
     */
    private View pickerView;

    /**
     * Rebuilt on every call to showEditDialog. Its context is used to dismiss the dialog from the
     * OK and Cancel buttons.
     */
    private View inputDialogView;

    private TextView dialogTitleView;
    // 人
    private TextView peopleView;
    /**
     * Kept as a field so the OK listener reads the text of the dialog that is currently open.
     */
    private EditText inputEditText;

    /**
     * Holds the launching intent first. After a successful creation it is reused for the
     * navigation intents.
     */
    private Intent intent;

    /**
     * Reassigned each time a wheel picker is built, so they always refer to the latest picker.
     */
    private Button wheelOkButton;
    private Button wheelCancelButton;
    // 比赛积分
    private int bsPoints;
    // 成绩积分
    private int cjPoints;
    private ImageView backButton;
    // 帮助
    private ImageView helpButton;

    private TextView titleView;

    // 比赛模式
    private Switch modelSwitch;

    private RelativeLayout startDateLayout;
    private RelativeLayout endDateLayout;
    private RelativeLayout introLayout;
    private RelativeLayout bsqzLayout;
    private RelativeLayout bsxmLayout;
    private RelativeLayout awardLayout;
    private LinearLayout userLimitLayout;

    /**
     * The default mode, used while the mode switch is off.
     */
    private final int modeOne = 1;

    /**
     * Set while the mode switch is on.
     */
    private final int modeTwo = 2;

    // 圈子比赛
    private final int modeThree = 3;
    // 当前年份
    private int currentYear = 2014;
    // 当前选中的年份
    private int selectedYear = 1900;
    // 当前选中的月份
    private int selectedMonth = 1;
    // 当前选中的日期
    private int selectedDay = 1;
    // 人数限制选择索引
    private int userLimitIndex = 0;
    // 比赛模式
    private int gameType = modeOne;
    // 比赛项目
    private int bsxmIndex = 1;
    /**
     * Stays 0 unless the screen was opened with a GPID extra. It is sent as iGPID and passed on to
     * the award screen.
     */
    private int gameId = 0;
    private String gameName = "";
    // 奖品说明
    private String awardComment = "";
    // 奖品内容
    private String award = "";
    // 奖品类型
    private int awardType = 0;

    /**
     * Opens a fresh input dialog prefilled with the target's current text. OK copies the edited
     * text back into target; Cancel leaves target unchanged. Both buttons dismiss the dialog
     * through the dialog view's context.
     */
    private void showEditDialog(int stringId, final TextView target, int maxLength) {
        inputDialogView = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_input, null);
        dialogTitleView = (TextView) inputDialogView.findViewById(R.id.txtDialogTitle);
        dialogTitleView.setText(stringId);
        inputEditText = (EditText) inputDialogView.findViewById(R.id.edtString);
        inputEditText.setText(target.getText());
        // The length filter is applied after the prefill, so it limits what the user types or
        // pastes from then on.
        inputEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(maxLength)
        });
        Button okButton = (Button) inputDialogView.findViewById(R.id.btnOK);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                target.setText(inputEditText.getText());
                LoadingDialog.dismissDialog(inputDialogView.getContext());
            }

        });
        Button cancelButton = (Button) inputDialogView.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadingDialog.dismissDialog(inputDialogView.getContext());
            }
        });

        LoadingDialog.showViewDialog(inputDialogView);
        // Called after the dialog is shown so the keyboard opens for the new input field.
        DensityUtil.showSoftInput(getBaseContext());
    }

    /**
     * Inflates the three date wheels and hands them to WheelPickerHelper. It seeds them from
     * selectedYear, selectedMonth and selectedDay, with currentYear as the reference year, and the
     * helper writes the picked date into view. It does not show anything itself: callers must set
     * the selected fields first and then show pickerView.
     */
    private void showDatePicker(TextView view, boolean inPast) {
        pickerView = LayoutInflater.from(getBaseContext()).inflate(R.layout.wheel_date, null);
        WheelView yearPicker = (WheelView) pickerView.findViewById(R.id.wheelDateYear);
        WheelView monthPicker = (WheelView) pickerView.findViewById(R.id.wheelDateMonth);
        WheelView dayPicker = (WheelView) pickerView.findViewById(R.id.wheelDateDay);
        dayPicker.setValueTextColor(-16537491);
        monthPicker.setValueTextColor(-16537491);
        yearPicker.setValueTextColor(-16537491);
        Button okButton = (Button) pickerView.findViewById(R.id.btnOK);
        Button cancelButton = (Button) pickerView.findViewById(R.id.btnCancel);
        WheelPickerHelper.initDatePickerToText(getBaseContext(), view, 18, R.drawable.wheel_select_line, yearPicker, monthPicker,
                dayPicker, okButton, cancelButton, selectedYear, selectedMonth,
                selectedDay, currentYear, 1, inPast);
    }

    /**
     * 监听
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves every clickable view and branches on the view id.
            if (v.getId() == R.id.imgBack) {// 返回
                finish();
            } else if (v.getId() == R.id.imgOpe) {// 帮助
                Intent intent = new Intent(CreatGameAty.this, WebViewAty.class);
                // The help page URL is built with the user's guid before the web view screen is
                // opened.
                intent.putExtra("url", UrlHelper.buildUrl("ORG/ZGRS/help/help.html?v=3", getGuid()));
                startActivity(intent);
            } else if (v.getId() == R.id.relBSXM) {// 比赛项目
                showBsxmPicker();
            } else if (v.getId() == R.id.relStartDate) {// 开始日期
                pickStartDate();
            } else if (v.getId() == R.id.relEndDate) {// 结束日期
                pickEndDate();
            } else if (v.getId() == R.id.llUserLimit) {// 人数限制
                showUserLimitPicker();
            } else if (v.getId() == R.id.relIntro) {// 比赛介绍
                showEditDialog(R.string.Game_Intro, introView, 100);
            } else if (v.getId() == R.id.relGameReward) {// 比赛奖励
                // Sends the current award state to the award screen. Point awards (awardType 0)
                // use the Point-prefixed keys and prize awards use the plain keys. Request code 1
                // is the code that onActivityResult checks.
                Intent intent = new Intent(CreatGameAty.this, GameAwardAty.class);
                intent.putExtra("GPID", gameId);
                intent.putExtra("AWardIndex", awardType);
                if (awardType == 0) {
                    intent.putExtra("PointAwardComment", awardComment);
                    intent.putExtra("PointAWard", award);
                } else {
                    intent.putExtra("AwardComment", awardComment);
                    intent.putExtra("AWard", award);
                }
                startActivityForResult(intent, 1);
            } else if (v.getId() == R.id.btnCreatMyGame) {// 创建比赛
                // Checks run in order: the end date must be present, the start must not be in the
                // past, the start must be at most 30 days away, and the end must be on or after
                // the start. The defaults from initDefaultDates pass every check: start in 3 days,
                // end 6 days after that.
                if (TextUtils.isEmpty(endDateView.getText())) {
                    showToast("结束日期不能为空！");
                } else if (DateUtils.isPastDate(startDateView.getText().toString())) {
                    showToast("开始日期应晚于当前日期！");
                } else if (DateUtils.daysFromToday(startDateView.getText().toString()) > 30) {
                    showToast("开始日期应在30天之内！");
                } else if (DateUtils.isAfterDate(endDateView.getText().toString(), startDateView.getText().toString())
                        || endDateView.getText().toString().equals(startDateView.getText().toString())) {
                    // The cost shown is bsPoints plus cjPoints. After a prize award both are reset
                    // to 0, so the message then shows 0 points.
                    String msg = "创建比赛需支出" + (bsPoints + cjPoints) + "积分，是否确定创建比赛？";
                    LoadingDialog.showConfirmDialog(CreatGameAty.this, R.drawable.ic_launcher, "提示", msg,
                            false, true, true, new ConfirmListener() {

                                @Override
                                public void onConfirm() {
                                    // Disabling the button before the request stops a second
                                    // submit while the first is still in flight.
                                    createButton.setEnabled(false);
                                    submitCreate();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                } else {
                    showToast("结束日期应晚于开始日期！");
                }
            }

        }
    };

    /**
     * Must run after onCreate has set gameType and gameName, because the circle-mode branch at the
     * end reads both.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);
        helpButton = (ImageView) findViewById(R.id.imgOpe);
        helpButton.setBackgroundResource(R.drawable.button_selector_help);
        helpButton.setOnClickListener(clickListener);
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.Creat_Game);
        startDateLayout = (RelativeLayout) findViewById(R.id.relStartDate);
        startDateLayout.setOnClickListener(clickListener);
        endDateLayout = (RelativeLayout) findViewById(R.id.relEndDate);
        endDateLayout.setOnClickListener(clickListener);
        userLimitLayout = (LinearLayout) findViewById(R.id.llUserLimit);
        userLimitLayout.setOnClickListener(clickListener);
        introLayout = (RelativeLayout) findViewById(R.id.relIntro);
        introLayout.setOnClickListener(clickListener);
        awardLayout = (RelativeLayout) findViewById(R.id.relGameReward);
        awardLayout.setOnClickListener(clickListener);
        // This row only displays the name and gets no click listener.
        bsqzLayout = (RelativeLayout) findViewById(R.id.relBSQZ);
        bsxmLayout = (RelativeLayout) findViewById(R.id.relBSXM);
        bsxmLayout.setOnClickListener(clickListener);
        createButton = (Button) findViewById(R.id.btnCreatMyGame);
        createButton.setOnClickListener(clickListener);
        startDateView = (TextView) findViewById(R.id.txtStartDate);
        endDateView = (TextView) findViewById(R.id.txtEndDate);
        userLimitView = (TextView) findViewById(R.id.txtUserLimit);
        introView = (TextView) findViewById(R.id.txtIntro);
        bsxmView = (TextView) findViewById(R.id.txtBSXM);
        qnsView = (TextView) findViewById(R.id.txtQNS);
        bsqzView = (TextView) findViewById(R.id.txtBSQZ);
        bsqzView.setText(gameName);
        peopleView = (TextView) findViewById(R.id.txtPeople);
        awardView = (TextView) findViewById(R.id.txtGameWard);
        modelSwitch = (Switch) findViewById(R.id.swtModel);
        // Toggles between modeOne and modeTwo. In circle mode the switch is hidden, so gameType
        // stays modeThree.
        modelSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    gameType = modeTwo;
                } else {
                    gameType = modeOne;
                }
            }
        });

        // Sets the default intro text: the circle name plus a suffix string in circle mode,
        // otherwise the user's nickname plus "的比赛".
        if (gameType == modeThree) {
            introView.setText(gameName + getString(R.string.Circle_Game));
            qnsView.setVisibility(View.VISIBLE);
            modelSwitch.setVisibility(View.GONE);

            bsqzLayout.setVisibility(View.VISIBLE);
        } else {
            introView.setText(getNickname() + "的比赛");
            qnsView.setVisibility(View.GONE);
            modelSwitch.setVisibility(View.VISIBLE);

            bsqzLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the start date to today plus 3 days and the end date to 6 days after that, which is 9
     * days from today. Calendar.add rolls over month and year boundaries. The selected fields are
     * also set to the start date.
     */
    private void initDefaultDates() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 3);
        selectedYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to get the 1 to 12 value that the date text
        // and the pickers use.
        selectedMonth = c.get(Calendar.MONTH) + 1;
        selectedDay = c.get(Calendar.DAY_OF_MONTH);

        // Written as year-month-day joined by hyphens, which is the form that pickStartDate and
        // pickEndDate later split on "-".
        startDateView.setText(DateUtils.padDateTimeDigits(selectedYear + "-" + selectedMonth + "-" + selectedDay));

        // Adds 6 days to the start date already held in c, not to today.
        c.add(Calendar.DAY_OF_YEAR, 6);
        endDateView
                .setText(DateUtils.padDateTimeDigits(c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * 提交
     */
    private void submitCreate() {
        // Free-text values are passed through Uri.encode, while the dates are sent exactly as
        // displayed. In "&iRSXZ=" + userLimitIndex * 10 the multiplication runs before the string
        // join, so index 3 sends 30 and index 0 (no limit) sends 0. bsxmIndex is 1-based.
        String url = "method=3106" + "&sBSJJ=" + Uri.encode(introView.getText().toString()) + "&iBSLX=" + gameType + "&iBSJF=" + bsPoints + "&iCJJF="
                + cjPoints + "&dtKSRQ=" + startDateView.getText().toString() + "&dtJSRQ=" + endDateView.getText().toString() + "&sJSSM="
                + Uri.encode(awardComment) + "&iRSXZ=" + userLimitIndex * 10 + "&iBSXM=" + bsxmIndex + "&iGPID=" + gameId;
        // For a prize award (awardType 1), the award string must hold at least four '&'-separated
        // parts. They are appended in order as aiCJMC, asJPZP, asJPBZ and aiJPSL, without
        // encoding.
        if (awardType == 1) {
            String[] awards = award.split("&");
            url += "&aiCJMC=" + awards[0] + "&asJPZP=" + awards[1] + "&asJPBZ=" + awards[2] + "&aiJPSL=" + awards[3];
        }

        // The request is cached under key "3106". Both callbacks enable the create button again so
        // the user can retry.
        RequestWorker.getInstance().requestCached("3106", CreatGameAty.this, url, true, new ResultCallback() {
            @Override
            protected void onResult(final Object result) {
                createButton.setEnabled(true);
                try {
                    final JSONObject json = (JSONObject) result;
                    // A null result, or a Result flag of false, shows the failure dialog with the
                    // server's Message text when a JSON body is present.
                    if (json == null || !json.getBoolean("Result")) {
                        LoadingDialog.showConfirmDialog(CreatGameAty.this, R.drawable.ic_launcher, "提示", "创建比赛失败！:" + (json == null ? "" : json.optString("Message")),
                                true, true, false, new ConfirmListener() {

                                    @Override
                                    public void onConfirm() {

                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                    } else {
                        LoadingDialog.showConfirmDialog(CreatGameAty.this, R.drawable.ic_launcher, "提示", "创建比赛成功！现在就去邀请好友参赛吧！",
                                true, true, false, new ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // On confirmation it opens PlayByPlayAty with the new game
                                        // id from Value (0 if absent). It then sets RESULT_OK with
                                        // IsRefresh 1 on this screen and finishes, so the caller
                                        // can refresh.
                                        intent = new Intent(CreatGameAty.this, PlayByPlayAty.class);
                                        intent.putExtra("BSID", json.optInt("Value", 0));
                                        startActivity(intent);
                                        intent = new Intent(CreatGameAty.this, MainAty.class);
                                        intent.putExtra("IsRefresh", 1);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                    }
                } catch (JSONException e) {
                    // Reached when getBoolean finds Result missing or not a boolean. A generic
                    // failure dialog is shown in that case.
                    LoadingDialog.showConfirmDialog(CreatGameAty.this, R.drawable.ic_launcher, "提示", "创建比赛失败！", true, true, false,
                            new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                }
            }

            @Override
            protected void onError(String errorMessage) {
                // Enables the button again, lets the base callback handle the error, and then
                // shows the error text as a toast.
                createButton.setEnabled(true);
                super.onError(errorMessage);
                showToast(errorMessage);
            }
        });
    }

    /**
     * Refreshes currentYear and seeds the picker from the shown start date. The text must split on
     * "-" into three integer parts, or parseInt and the array access fail. showDatePicker must run
     * before showViewDialog because it is what assigns pickerView.
     */
    private void pickStartDate() {
        Calendar c = Calendar.getInstance();
        currentYear = c.get(Calendar.YEAR);
        String[] ymd = startDateView.getText().toString().split("-");
        selectedYear = Integer.parseInt(ymd[0]);
        selectedMonth = Integer.parseInt(ymd[1]);
        selectedDay = Integer.parseInt(ymd[2]);
        showDatePicker(startDateView, false);
        LoadingDialog.showViewDialog(pickerView);
    }

    /**
     * Same as pickStartDate, but reads from and writes to the end date view.
     */
    private void pickEndDate() {
        Calendar c = Calendar.getInstance();
        currentYear = c.get(Calendar.YEAR);
        String[] ymd = endDateView.getText().toString().split("-");
        selectedYear = Integer.parseInt(ymd[0]);
        selectedMonth = Integer.parseInt(ymd[1]);
        selectedDay = Integer.parseInt(ymd[2]);
        showDatePicker(endDateView, false);
        LoadingDialog.showViewDialog(pickerView);
    }

    /**
     * Preselects the entry whose text matches the current bsxmView text, or index 0 if none
     * matches. On OK the wheel position becomes the 1-based bsxmIndex: the third entry (position
     * 2) gives bsxmIndex 3.
     */
    private void showBsxmPicker() {
        final String[] list = getResources().getStringArray(R.array.BSXM);
        ArrayWheelAdapter arrWheelAdater = new ArrayWheelAdapter(list);
        int selectedIndex = 0;
        for (int i = 0; i < list.length; i++) {
            if (bsxmView.getText().equals(list[i])) {
                selectedIndex = i;
            }
        }
        pickerView = LayoutInflater.from(getBaseContext()).inflate(R.layout.wheel_arraystring, null);
        final WheelView wheelView = (WheelView) pickerView.findViewById(R.id.wheelString);
        wheelView.setValueTextColor(-16537491);
        wheelOkButton = (Button) pickerView.findViewById(R.id.btnOK);
        wheelOkButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadingDialog.dismissDialog(v.getContext());
                bsxmIndex = wheelView.getCurrentItem() + 1;
                // Subtracts 1 again to turn the 1-based bsxmIndex back into an adapter position
                // for the label.
                String text = wheelView.getAdapter().getItem(bsxmIndex - 1);
                bsxmView.setText(text);
            }
        });
        wheelCancelButton = (Button) pickerView.findViewById(R.id.btnCancel);
        // The helper applies the adapter, text size, selection line and initial index, and wires
        // the Cancel button.
        WheelPickerHelper.setAdapterWheel(getBaseContext(), arrWheelAdater, 18, R.drawable.wheel_select_line, selectedIndex, wheelView,
                wheelCancelButton);
        LoadingDialog.showViewDialog(pickerView);
    }

    /**
     * Turns the shown limit back into a wheel index: "无限制" becomes 0, so (0 - 10) / 10 + 1 = 0,
     * and "30" gives (30 - 10) / 10 + 1 = 3. The wheel holds 11 entries: "无限制" followed by 10 to
     * 100 in steps of 10.
     */
    private void showUserLimitPicker() {
        int selectedIndex = 0;
        if (!TextUtils.isEmpty(userLimitView.getText())) {
            String text = userLimitView.getText().toString();
            if (text.equals("无限制")) {
                text = String.valueOf(0);
            }
            int limitNumber = Integer.parseInt(text);
            selectedIndex = (limitNumber - 10) / 10 + 1;
        }

        List<String> items = new ArrayList<String>();
        // 人数限制选项:无限制
        items.add("无限制");
        // 人数限制:10-100
        for (int i = 10; i <= 100; i = i + 10) {
            items.add(String.valueOf(i));
        }

        // The adapter is given the item count along with the array.
        ArrayWheelAdapter arrWheelAdater = new ArrayWheelAdapter(items.toArray(new String[0]), items.size());
        pickerView = LayoutInflater.from(getBaseContext()).inflate(R.layout.wheel_arraystring, null);
        final WheelView wheelView = (WheelView) pickerView.findViewById(R.id.wheelString);
        wheelView.setValueTextColor(-16537491);
        wheelOkButton = (Button) pickerView.findViewById(R.id.btnOK);
        wheelOkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingDialog.dismissDialog(v.getContext());
               /*
                * index:选中人数限制的索引值<br>
                * 无限制，10，20，30，40，50，60，70，80，90，100<br>
                * 0，1，2，3，4，5，6，7，8，9，10<br>
                */
                userLimitIndex = wheelView.getCurrentItem();
                // Index 0 means no limit, so the people suffix is cleared. Any other index shows
                // the number followed by the People string.
                switch (userLimitIndex) {
                    case 0:
                        userLimitView.setText("无限制");
                        peopleView.setText("");
                        break;
                    default:
                        String text = wheelView.getAdapter().getItem(userLimitIndex);
                        userLimitView.setText(text);
                        peopleView.setText(R.string.People);
                }
            }
        });
        wheelCancelButton = (Button) pickerView.findViewById(R.id.btnCancel);
        WheelPickerHelper.setAdapterWheel(getBaseContext(), arrWheelAdater, 18, R.drawable.wheel_select_line, selectedIndex, wheelView,
                wheelCancelButton);
        LoadingDialog.showViewDialog(pickerView);
    }

    /**
     * Handles the award screen's result for request code 1. Result code 2 is a prize award: it
     * sets awardType 1 and zeroes both point costs. Result code 3 is a point award: it reads BSJF
     * and CJJF from the AWard JSON. Any other result code leaves the award state unchanged. For
     * codes 2 and 3, data must carry the extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {// 奖项
            if (2 == resultCode) {
                awardType = 1;
                awardView.setText(R.string.Win_Award);
                awardComment = data.getStringExtra("AwardComment");
                award = data.getStringExtra("AWard");
                bsPoints = 0;
                cjPoints = 0;
            } else if (3 == resultCode) {
                awardType = 0;
                awardView.setText(R.string.Win_Point);
                try {
                    awardComment = data.getStringExtra("AwardComment");
                    award = data.getStringExtra("AWard");
                    // This local JSONObject hides the award field. The field keeps the raw JSON
                    // string, which is sent back to the award screen later.
                    JSONObject award = new JSONObject(data.getStringExtra("AWard"));
                    // Both costs are reset first, so a key that is missing or empty counts as 0
                    // points.
                    bsPoints = 0;
                    cjPoints = 0;

                    if (!TextUtils.isEmpty(award.optString("BSJF"))) {
                        // Only JSONException is caught, so BSJF and CJJF must be integer strings
                        // for parseInt to succeed.
                        bsPoints = Integer.parseInt(award.optString("BSJF"));
                    }

                    if (!TextUtils.isEmpty(award.optString("CJJF"))) {
                        cjPoints = Integer.parseInt(award.optString("CJJF"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Order matters here: the theme is applied before setContentView, and gameType must be settled
     * before initViews reads it. initDefaultDates runs last because it writes into the date views
     * that initViews binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        setContentView(R.layout.aty_creatgame);

        intent = getIntent();
        // A GPID extra switches the screen to circle mode and supplies gameId and the circle name
        // from GNAME.
        if (intent.hasExtra("GPID")) {// 圈子比赛
            // 比赛模式
            gameType = modeThree;
            gameId = intent.getIntExtra("GPID", 0);
            gameName = intent.getStringExtra("GNAME");
        }
        initViews();
        initDefaultDates();
    }
}
