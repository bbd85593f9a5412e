/*
 * Static helpers that configure caller-supplied WheelView widgets as pickers for time, date,
 * date-time, a numeric range, a string array or two linked arrays. Each method gives its wheels an
 * adapter, label, text size, a fixed item height of 20 and a centre-selection drawable from the
 * given resource id, then selects a start item. Every method also wires at least one button to
 * LoadingDialog.dismissDialog, and the confirm buttons of the ToText and bind variants write the
 * selection into a TextView. The class keeps no fields: all state lives in the wheels and in the
 * listener closures. The date pickers add change listeners that rebuild the day wheel's range
 * whenever the year or month wheel moves.
 */
package cn.lanroren.base.view.wheel;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.StringUtils;
import cn.lanroren.base.view.dialog.LoadingDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * WeelPicker帮助类
 */

public class WheelPickerHelper {

    /**
     * 初始化WheelPicker-----只初始化小时和分钟的滚轮
     *
     * @param context
     * @param textSize
     * @param wvHours
     * @param wvMins
     * @param updateDate
     * @param curHours
     * @param curMins
     * @param useCurrentTime 是否使用当前时间
     */
    public static void initTimePicker(Context context, int textSize, int defaultDrawable, WheelView wvHours,
                                      WheelView wvMins, Button updateDate, final int curHours,
                                      final int curMins, final boolean useCurrentTime) {
        // The Calendar is read on every call, so the current time is captured once at setup and
        // not refreshed while the picker stays open.
        Calendar c = Calendar.getInstance();
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);
        // The flag chooses between the live clock and the caller's values; when it is true,
        // curHours and curMins are ignored.
        int curHour = useCurrentTime ? hours : curHours;
        int curMin = useCurrentTime ? minutes : curMins;

        // 小时
        wvHours.setAdapter(new NumericWheelAdapter(0, 23));
        // Every wheel label in this class is set before the wheel is shown, and the hour wheel
        // here uses a different label character from the date-time picker further down.
        wvHours.setLabel("点");
        wvHours.setTextSize(textSize);
        wvHours.setItemHeight(20);
        // The hour adapter starts at 0, so the item index equals the hour itself; at 14:05 this
        // selects index 14, and the minute wheel selects index 5. The caller's values must be
        // 0..23 and 0..59 to land on an item.
        wvHours.setCurrentItem(curHour);
        // The same drawable resource is looked up once per wheel, so each wheel gets its own
        // Drawable instance from Resources.getDrawable.
        wvHours.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));
        // 分钟
        wvMins.setAdapter(new NumericWheelAdapter(0, 59));
        wvMins.setLabel("分");
        wvMins.setTextSize(textSize);
        wvMins.setItemHeight(20);
        wvMins.setCurrentItem(curMin);
        wvMins.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));

        // action
        updateDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This button only dismisses the dialog; it does not read either wheel, so
                // whatever consumes the chosen time has to read wvHours and wvMins itself.
                LoadingDialog.dismissDialog(v.getContext());
            }

        });
    }

    /**
     * Same wheel setup as initTimePicker, but the confirm button also writes the chosen time into
     * timeText, and a second button dismisses without changing the text. Both wheels are final
     * because the click listener reads them later.
     */
    public static void initTimePickerToText(final Context context, final TextView timeText, int textSize, int defaultDrawable,
                                            final WheelView wvHours, final WheelView wvMins, Button updateDate, Button cancel,
                                            final int curHours, final int curMins, final boolean useCurrentTime) {
        Calendar c = Calendar.getInstance();
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);
        // The selection falls back to the caller's curHours and curMins only when useCurrentTime
        // is false.
        int curHour = useCurrentTime ? hours : curHours;
        int curMin = useCurrentTime ? minutes : curMins;

        // 小时
        wvHours.setAdapter(new NumericWheelAdapter(0, 23));
        wvHours.setLabel("点");
        wvHours.setTextSize(textSize);
        wvHours.setItemHeight(20);
        // As in initTimePicker, the index equals the hour because the adapter starts at 0.
        wvHours.setCurrentItem(curHour);
        wvHours.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));
        // 分钟
        wvMins.setAdapter(new NumericWheelAdapter(0, 59));
        wvMins.setLabel("分");
        wvMins.setTextSize(textSize);
        wvMins.setItemHeight(20);
        wvMins.setCurrentItem(curMin);
        wvMins.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));

        // action
        updateDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadingDialog.dismissDialog(v.getContext());
                // The indices are used directly as numbers, which only works because both adapters
                // start at 0. For hour index 9 and minute index 5, the raw string "9:5" goes to
                // DateUtils.padDateTimeDigits, and its result is what the TextView shows.
                String showValue = DateUtils.padDateTimeDigits(wvHours.getCurrentItem() + ":" + wvMins.getCurrentItem());
                timeText.setText(showValue);
            }

        });
        // Cancel dismisses the dialog and leaves timeText as it was.
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadingDialog.dismissDialog(v.getContext());
            }

        });
    }

    /**
     * 初始化WheelPicker-----只初始化年月日的滚轮
     *
     * @param context
     * @param textSize
     * @param wvYears
     * @param wvMonths
     * @param wvDays
     * @param updateDate
     * @param curYears
     * @param curMonths
     * @param curDays
     * @param useCurrenDate 是否使用当前日期
     */
    public static void initDatePicker(Context context, int textSize, int defaultDrawable, WheelView wvYears, WheelView wvMonths,
                                      WheelView wvDays, Button updateDate, final int curYears, final int curMonths,
                                      final int curDays, final int showLongYear, final int showEndYear, final boolean useCurrenDate) {
        // The year wheel covers showLongYear up to showLongYear + showEndYear; for example, 1990
        // and 50 give an end year of 2040.
        final int endYear = showLongYear + showEndYear;
        // Month numbers are kept as strings because the lookups below test String.valueOf(month)
        // against these lists. A month in neither list is treated as February.
        final String[] strs1 = {"1", "3", "5", "7", "8", "10", "12"};//31天
        final String[] strs2 = {"4", "6", "9", "11"};//30天
        Calendar c = Calendar.getInstance();
        int years = c.get(Calendar.YEAR);
        int months = c.get(Calendar.MONTH) + 1;//jdk中月份从0开始，即12月结果为11
        int days = c.get(Calendar.DAY_OF_MONTH);
        int curYear = useCurrenDate ? years : curYears;
        int curMonth = useCurrenDate ? months : curMonths;
        int curDay = useCurrenDate ? days : curDays;

        // Arrays.asList wraps the arrays as fixed-size lists; they are only used for contains
        // checks and are captured by both listeners.
        final List<String> listYear31 = Arrays.asList(strs1);
        final List<String> listYear30 = Arrays.asList(strs2);
        wvYears.setAdapter(new NumericWheelAdapter(showLongYear, endYear));
        wvYears.setLabel("年");
        wvYears.setTextSize(textSize);
        wvYears.setItemHeight(20);
        // The year index is the offset from showLongYear: with showLongYear 1990 and curYear 2024,
        // the index is 34. curYear must lie within the year range for the wheel to land on a real
        // item.
        wvYears.setCurrentItem(curYear - showLongYear);
        wvYears.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));

        wvMonths.setAdapter(new NumericWheelAdapter(1, 12));
        wvMonths.setLabel("月");
        wvMonths.setTextSize(textSize);
        wvMonths.setItemHeight(20);
        // The month adapter starts at 1, so index = month - 1; March (3) becomes index 2.
        wvMonths.setCurrentItem(curMonth - 1);
        wvMonths.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));
        // The initial day range is chosen from curMonth and curYear: month 4 gives 30 days, month
        // 2 of a leap year gives 29, and month 2 of any other year gives 28.
        if (listYear31.contains(String.valueOf(curMonth))) {
            wvDays.setAdapter(new NumericWheelAdapter(1, 31));
        } else if (listYear30.contains(String.valueOf(curMonth))) {
            wvDays.setAdapter(new NumericWheelAdapter(1, 30));
        } else {
            // DateUtils.isLeapYear receives the real year here, not the wheel index.
            if (DateUtils.isLeapYear(curYear)) {
                wvDays.setAdapter(new NumericWheelAdapter(1, 29));
            } else {
                wvDays.setAdapter(new NumericWheelAdapter(1, 28));
            }
        }
        wvDays.setLabel("日");
        wvDays.setTextSize(textSize);
        wvDays.setItemHeight(20);
        // Days start at 1, so day 15 becomes index 14. curDay must fit the range chosen above; a
        // caller-supplied 31 for a 30-day month has no matching item.
        wvDays.setCurrentItem(curDay - 1);
        wvDays.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));
        //年监听
        OnWheelChangedListener yearChoose = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // newValue arrives as the year wheel's index and is turned back into a year, so
                // index 34 with showLongYear 1990 becomes 1990 + 34 = 2024.
                newValue = showLongYear + newValue;
                // The month index is saved before the day adapter is replaced, so that it can be
                // reapplied afterwards.
                int firstMonth = wvMonths.getCurrentItem();
                // The month number is index + 1, so month index 1 (February) misses both lists and
                // falls through to the leap-year test.
                if (listYear31.contains(String.valueOf(wvMonths.getCurrentItem() + 1))) {
                    wvDays.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (listYear30.contains(String.valueOf(wvMonths.getCurrentItem() + 1))) {
                    wvDays.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    // Only February depends on the year. For 2024 the day wheel gets 1..29, and
                    // for 2023 it gets 1..28.
                    if (DateUtils.isLeapYear(newValue)) {
                        wvDays.setAdapter(new NumericWheelAdapter(1, 29));
                    } else {
                        wvDays.setAdapter(new NumericWheelAdapter(1, 28));
                    }
                }
                // The month index read before the day adapter was swapped is set on the month
                // wheel again.
                wvMonths.setCurrentItem(firstMonth);
            }

        };
        //月监听
        OnWheelChangedListener monthChoose = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // newValue is the new month index, so the local named year actually holds the
                // month number: index 3 becomes 4, which is in the 30-day list.
                int year = newValue + 1;
                if (listYear31.contains(String.valueOf(year))) {
                    wvDays.setAdapter(new NumericWheelAdapter(1, 31));

                } else if (listYear30.contains(String.valueOf(year))) {
                    wvDays.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    // For February the year comes from the year wheel's current index plus
                    // showLongYear, because this listener is only told about the month change.
                    if (DateUtils.isLeapYear(wvYears.getCurrentItem() + showLongYear)) {
                        wvDays.setAdapter(new NumericWheelAdapter(1, 29));
                    } else {
                        wvDays.setAdapter(new NumericWheelAdapter(1, 28));
                    }
                }
                // Any month change sends the day wheel back to its first item (day 1), so the
                // earlier day choice is dropped.
                wvDays.setCurrentItem(0);
            }
        };
        // The listeners are registered only after all initial setCurrentItem calls, so the initial
        // positioning cannot reach them.
        wvYears.addChangingListener(yearChoose);
        wvMonths.addChangingListener(monthChoose);
        // action
        updateDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // As in initTimePicker, confirming only dismisses the dialog, and the wheels are
                // left for the caller to read.
                LoadingDialog.dismissDialog(v.getContext());
            }

        });
    }

    /**
     * 初始化WheelPicker----年月日-----显示文本框
     *
     * @param context
     * @param timeText
     * @param textSize
     * @param defaultDrawable
     * @param wvYears
     * @param wvMonths
     * @param wvDays
     * @param updateDate
     * @param cancel
     * @param curYears
     * @param curMonths
     * @param curDays
     * @param showLongYear
     * @param showEndYear
     * @param useCurrenDate
     */
    public static void initDatePickerToText(final Context context, final TextView timeText, int textSize, int defaultDrawable, final WheelView wvYears, final WheelView wvMonths,
                                            final WheelView wvDays, Button updateDate, Button cancel, final int curYears, final int curMonths,
                                            final int curDays, final int showLongYear, final int showEndYear, final boolean useCurrenDate) {
        // Same setup, day-range rules and listeners as initDatePicker; the difference is that
        // confirm writes the chosen date into timeText, and cancel leaves it unchanged.
        final int endYear = showLongYear + showEndYear;
        final String[] strs1 = {"1", "3", "5", "7", "8", "10", "12"};//31天
        final String[] strs2 = {"4", "6", "9", "11"};//30天
        Calendar c = Calendar.getInstance();
        int years = c.get(Calendar.YEAR);
        int months = c.get(Calendar.MONTH) + 1;//jdk中月份从0开始，即12月结果为11
        int days = c.get(Calendar.DAY_OF_MONTH);
        int curYear = useCurrenDate ? years : curYears;
        int curMonth = useCurrenDate ? months : curMonths;
        int curDay = useCurrenDate ? days : curDays;

        final List<String> listYear31 = Arrays.asList(strs1);
        final List<String> listYear30 = Arrays.asList(strs2);
        wvYears.setAdapter(new NumericWheelAdapter(showLongYear, endYear));
        wvYears.setLabel("年");
        wvYears.setTextSize(textSize);
        wvYears.setItemHeight(20);
        // The year index is curYear minus showLongYear, as in initDatePicker, so curYear must fall
        // inside the shown span.
        wvYears.setCurrentItem(curYear - showLongYear);
        wvYears.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));

        wvMonths.setAdapter(new NumericWheelAdapter(1, 12));
        wvMonths.setLabel("月");
        wvMonths.setTextSize(textSize);
        wvMonths.setItemHeight(20);
        wvMonths.setCurrentItem(curMonth - 1);
        wvMonths.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));
        // The initial day count depends on curMonth and, for February only, on whether curYear is
        // a leap year.
        if (listYear31.contains(String.valueOf(curMonth))) {
            wvDays.setAdapter(new NumericWheelAdapter(1, 31));
        } else if (listYear30.contains(String.valueOf(curMonth))) {
            wvDays.setAdapter(new NumericWheelAdapter(1, 30));
        } else {
            if (DateUtils.isLeapYear(curYear)) {
                wvDays.setAdapter(new NumericWheelAdapter(1, 29));
            } else {
                wvDays.setAdapter(new NumericWheelAdapter(1, 28));
            }
        }
        wvDays.setLabel("日");
        wvDays.setTextSize(textSize);
        wvDays.setItemHeight(20);
        wvDays.setCurrentItem(curDay - 1);
        wvDays.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));
        //年监听
        OnWheelChangedListener yearChoose = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Converts the year index to a real year before the February leap-year test.
                newValue = showLongYear + newValue;
                int firstMonth = wvMonths.getCurrentItem();
                if (listYear31.contains(String.valueOf(wvMonths.getCurrentItem() + 1))) {
                    wvDays.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (listYear30.contains(String.valueOf(wvMonths.getCurrentItem() + 1))) {
                    wvDays.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    if (DateUtils.isLeapYear(newValue)) {
                        wvDays.setAdapter(new NumericWheelAdapter(1, 29));
                    } else {
                        wvDays.setAdapter(new NumericWheelAdapter(1, 28));
                    }
                }
                // The saved month index is reapplied after the day adapter is replaced.
                wvMonths.setCurrentItem(firstMonth);
            }

        };
        //月监听
        OnWheelChangedListener monthChoose = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The month index plus one gives the month number used in the list lookups,
                // despite the local's name.
                int year = newValue + 1;
                if (listYear31.contains(String.valueOf(year))) {
                    wvDays.setAdapter(new NumericWheelAdapter(1, 31));

                } else if (listYear30.contains(String.valueOf(year))) {
                    wvDays.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    if (DateUtils.isLeapYear(wvYears.getCurrentItem() + showLongYear)) {
                        wvDays.setAdapter(new NumericWheelAdapter(1, 29));
                    } else {
                        wvDays.setAdapter(new NumericWheelAdapter(1, 28));
                    }
                }
                // Resets the day wheel to day 1 after each month change.
                wvDays.setCurrentItem(0);
            }
        };
        // Registering after setup keeps the initial setCurrentItem calls away from these
        // listeners.
        wvYears.addChangingListener(yearChoose);
        wvMonths.addChangingListener(monthChoose);
        // action
        updateDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadingDialog.dismissDialog(v.getContext());
                // Unlike the time picker, the date is read as adapter item text, so the year comes
                // out as its real value (for example "2024") rather than as its offset index.
                int years = wvYears.getCurrentItem();
                String yearStr = wvYears.getAdapter().getItem(years);
                int months = wvMonths.getCurrentItem();
                String monthStr = wvMonths.getAdapter().getItem(months);
                int days = wvDays.getCurrentItem();
                String dayStr = wvDays.getAdapter().getItem(days);
                // The parts are joined with "-", for example "2024-3-7", and the result of
                // DateUtils.padDateTimeDigits is what the TextView shows.
                String showValue = DateUtils.padDateTimeDigits(yearStr + "-"
                        + monthStr + "-"
                        + dayStr);
                timeText.setText(showValue);
            }

        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadingDialog.dismissDialog(v.getContext());
            }

        });
    }

    /**
     * 初始化WheelPicker-----年月日时分的滚轮----显示到文本框
     *
     * @param context
     * @param timeText
     * @param textSize         字体大小
     * @param defaultDrawable  被选中的视图
     * @param wvYears
     * @param wvMonths
     * @param wvDays
     * @param wvHours
     * @param wvMins
     * @param updateDate
     * @param cancel
     * @param curYears
     * @param curMonths
     * @param curDays
     * @param curHours
     * @param curMins
     * @param showLongYear     起始年份
     * @param showEndYear      显示的年份跨度
     * @param useCurrenDateTime 是否使用当前日期
     */
    public static void initDateTimePickerToText(final Context context, final TextView timeText, int textSize, int defaultDrawable, final WheelView wvYears, final WheelView wvMonths,
                                                final WheelView wvDays, final WheelView wvHours, final WheelView wvMins, Button updateDate, Button cancel,
                                                final int curYears, final int curMonths, final int curDays, final int curHours, final int curMins,
                                                final int showLongYear, final int showEndYear, final boolean useCurrenDateTime) {
        // Combines the date wheels of initDatePickerToText with the hour and minute wheels of
        // initTimePickerToText. One flag decides whether all five start values come from the clock
        // or from the caller.
        final int endYear = showLongYear + showEndYear;
        final String[] strs1 = {"1", "3", "5", "7", "8", "10", "12"};//31天
        final String[] strs2 = {"4", "6", "9", "11"};//30天
        Calendar c = Calendar.getInstance();
        int years = c.get(Calendar.YEAR);
        int months = c.get(Calendar.MONTH) + 1;//jdk中月份从0开始，即12月结果为11
        int days = c.get(Calendar.DAY_OF_MONTH);
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);
        // When useCurrenDateTime is true, all five caller values are ignored together; there is no
        // way to take the date from the clock and the time from the caller.
        int curYear = useCurrenDateTime ? years : curYears;
        int curMonth = useCurrenDateTime ? months : curMonths;
        int curDay = useCurrenDateTime ? days : curDays;
        int curHour = useCurrenDateTime ? hours : curHours;
        int curMin = useCurrenDateTime ? minutes : curMins;

        final List<String> listYear31 = Arrays.asList(strs1);
        final List<String> listYear30 = Arrays.asList(strs2);
        wvYears.setAdapter(new NumericWheelAdapter(showLongYear, endYear));
        wvYears.setLabel("年");
        wvYears.setTextSize(textSize);
        wvYears.setItemHeight(20);
        // The year index is the offset from showLongYear, so curYear must lie within the shown
        // span.
        wvYears.setCurrentItem(curYear - showLongYear);
        wvYears.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));

        wvMonths.setAdapter(new NumericWheelAdapter(1, 12));
        wvMonths.setLabel("月");
        wvMonths.setTextSize(textSize);
        wvMonths.setItemHeight(20);
        wvMonths.setCurrentItem(curMonth - 1);
        wvMonths.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));
        if (listYear31.contains(String.valueOf(curMonth))) {
            wvDays.setAdapter(new NumericWheelAdapter(1, 31));
        } else if (listYear30.contains(String.valueOf(curMonth))) {
            wvDays.setAdapter(new NumericWheelAdapter(1, 30));
        } else {
            if (DateUtils.isLeapYear(curYear)) {
                wvDays.setAdapter(new NumericWheelAdapter(1, 29));
            } else {
                wvDays.setAdapter(new NumericWheelAdapter(1, 28));
            }
        }
        wvDays.setLabel("日");
        wvDays.setTextSize(textSize);
        wvDays.setItemHeight(20);
        wvDays.setCurrentItem(curDay - 1);
        wvDays.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));

        wvHours.setAdapter(new NumericWheelAdapter(0, 23));
        // Hours and minutes use adapters starting at 0, so their indices double as values, as in
        // the time-only pickers.
        wvHours.setLabel("时");
        wvHours.setTextSize(textSize);
        wvHours.setItemHeight(20);
        // curHour must be 0..23 and curMin 0..59 to select a real item.
        wvHours.setCurrentItem(curHour);
        wvHours.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));

        wvMins.setAdapter(new NumericWheelAdapter(0, 59));
        wvMins.setLabel("分");
        wvMins.setTextSize(textSize);
        wvMins.setItemHeight(20);
        wvMins.setCurrentItem(curMin);
        wvMins.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));

        //年监听
        OnWheelChangedListener yearChoose = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The year wheel's index becomes the real year for the February leap-year check.
                newValue = showLongYear + newValue;
                int firstMonth = wvMonths.getCurrentItem();
                if (listYear31.contains(String.valueOf(wvMonths.getCurrentItem() + 1))) {
                    wvDays.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (listYear30.contains(String.valueOf(wvMonths.getCurrentItem() + 1))) {
                    wvDays.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    if (DateUtils.isLeapYear(newValue)) {
                        wvDays.setAdapter(new NumericWheelAdapter(1, 29));
                    } else {
                        wvDays.setAdapter(new NumericWheelAdapter(1, 28));
                    }
                }
                wvMonths.setCurrentItem(firstMonth);
            }

        };
        //月监听
        OnWheelChangedListener monthChoose = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The month index plus one gives the month number, which picks the 31-day, 30-day
                // or February branch.
                int year = newValue + 1;
                if (listYear31.contains(String.valueOf(year))) {
                    wvDays.setAdapter(new NumericWheelAdapter(1, 31));

                } else if (listYear30.contains(String.valueOf(year))) {
                    wvDays.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    if (DateUtils.isLeapYear(wvYears.getCurrentItem() + showLongYear)) {
                        wvDays.setAdapter(new NumericWheelAdapter(1, 29));
                    } else {
                        wvDays.setAdapter(new NumericWheelAdapter(1, 28));
                    }
                }
                // Each month change resets the day wheel to its first item.
                wvDays.setCurrentItem(0);
            }
        };
        // No listeners are added to the day, hour or minute wheels; only year and month changes
        // affect another wheel.
        wvYears.addChangingListener(yearChoose);
        wvMonths.addChangingListener(monthChoose);
        // action
        updateDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadingDialog.dismissDialog(v.getContext());
                // The date parts are read as adapter item text, while the hour and minute below
                // are read as raw indices.
                int years = wvYears.getCurrentItem();
                String yearStr = wvYears.getAdapter().getItem(years);
                int months = wvMonths.getCurrentItem();
                String monthStr = wvMonths.getAdapter().getItem(months);
                int days = wvDays.getCurrentItem();
                String dayStr = wvDays.getAdapter().getItem(days);
                // The date string is padded on its own first, for example from "2024-3-7".
                String curDate = DateUtils.padDateTimeDigits(yearStr + "-"
                        + monthStr + "-"
                        + dayStr);
                // The padded time string is appended straight after the padded date, with nothing
                // inserted between the two.
                curDate += DateUtils.padDateTimeDigits(wvHours.getCurrentItem() + ":" + wvMins.getCurrentItem());
                timeText.setText(curDate);
            }

        });
        // Cancel dismisses the dialog and leaves timeText untouched.
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadingDialog.dismissDialog(v.getContext());
            }

        });
    }

    /**
     * 滚轮数值绑定到TextView
     *
     * @param context
     * @param textView         滚轮数值显示的文本视图
     * @param textSize
     * @param defaultDrawable  被选中的视图
     * @param end              结束值
     * @param start            开始值
     * @param current          默认值
     * @param lable            标签（可为空）
     * @param wheelView        滚轮视图
     * @param commit           滚轮视图确认按钮
     * @param cancel           取消滚轮
     */
    public static void bindTextWheel(final Context context, final TextView textView, int textSize, int defaultDrawable, int end, int start, int current, String lable,
                                     final WheelView wheelView, Button commit, Button cancel) {
        // Note the parameter order: end comes before start in the signature, but the adapter takes
        // start first.
        wheelView.setAdapter(new NumericWheelAdapter(start, end));
        wheelView.setTextSize(textSize);
        // The label is only set when StringUtils.isEmpty reports a non-empty value, so null or ""
        // leaves the wheel without a label.
        if (!StringUtils.isEmpty(lable)) wheelView.setLabel(lable);
        // current is used as an item index, not as a value: with start 5, current 0 selects 5, and
        // current 5 selects 10.
        wheelView.setCurrentItem(current);
        wheelView.setItemHeight(20);
        wheelView.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));
        // action
        commit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadingDialog.dismissDialog(v.getContext());
                // Reading the adapter's item text makes the shown value start-based; index 2 with
                // start 5 shows "5 + 2", that is "7".
                int value = wheelView.getCurrentItem();
                String str = wheelView.getAdapter().getItem(value);
                textView.setText(str);
            }

        });
        // Cancel only dismisses and does not touch textView.
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadingDialog.dismissDialog(v.getContext());
            }

        });
    }

    /**
     * 绑定Adapter数组到滚轮
     * @param context
     * @param adapter          数据装载适配器
     * @param textView         滚轮数值显示的文本视图
     * @param textSize
     * @param defaultDrawable  被选中的视图
     * @param current          默认值
     * @param wheelView        滚轮视图
     * @param commit           滚轮视图确认按钮
     * @param cancel           取消滚轮
     */
    public static void bindAdapterWheel(final Context context, final ArrayWheelAdapter adapter, final TextView textView, int textSize, int defaultDrawable, int current,
                                        final WheelView wheelView, Button commit, Button cancel) {
        // The caller's adapter is installed as given, so its items decide both what the wheel
        // shows and what confirm writes.
        wheelView.setAdapter(adapter);
        wheelView.setTextSize(textSize);
        wheelView.setItemHeight(20);
        // current is an index into the adapter, and it must be smaller than the adapter's item
        // count to land on an item.
        wheelView.setCurrentItem(current);
        wheelView.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));
        // action
        commit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadingDialog.dismissDialog(v.getContext());
                // Confirm copies the selected item's text from the adapter into textView.
                int value = wheelView.getCurrentItem();
                String str = wheelView.getAdapter().getItem(value);
                textView.setText(str);
            }

        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadingDialog.dismissDialog(v.getContext());
            }

        });
    }


    /**
     * 设置Adapter数组到滚轮
     * @param context
     * @param adapter          数据装载适配器
     * @param textSize
     * @param defaultDrawable  被选中的视图
     * @param current          默认值
     * @param wheelView        滚轮视图
     * @param commit           滚轮视图确认按钮
     */
    public static void setAdapterWheel(final Context context, final ArrayWheelAdapter adapter, int textSize, int defaultDrawable, int current,
                                        final WheelView wheelView, Button commit) {
        // The same setup as bindAdapterWheel, but with no TextView and no cancel button.
        wheelView.setAdapter(adapter);
        wheelView.setTextSize(textSize);
        wheelView.setItemHeight(20);
        wheelView.setCurrentItem(current);
        wheelView.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));
        // action
        commit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The only button just dismisses the dialog; the selection stays on the wheel for
                // the caller to read.
                LoadingDialog.dismissDialog(v.getContext());
            }

        });
    }


    /**
     * 实现两个滚轮数据连动
     *
     * @param context
     * @param firstAdapter      第一个滚轮显示的label
     * @param secondAdapters    根据标签选择第二个滚轮显示数据
     * @param textSize
     * @param defaultDrawable   被选中的试图
     * @param current
     * @param second
     * @param firstWheel
     * @param secondWheel
     * @param cancel
     */
    public static void initLinkedWheels(final Context context, final String[] firstAdapter, final String[][] secondAdapters,
                                        int textSize, int defaultDrawable, int current, int second, final WheelView firstWheel, final WheelView secondWheel, Button cancel) {
        // The first wheel's strings index the rows of secondAdapters, so secondAdapters needs one
        // row for each item that firstWheel can show.
        firstWheel.setAdapter(new ArrayWheelAdapter<String>(firstAdapter));
        firstWheel.setTextSize(textSize);
        firstWheel.setItemHeight(20);
        firstWheel.setCurrentItem(current);
        firstWheel.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));
        // The second wheel starts with the row selected by current, so current must be a valid
        // index both into firstAdapter and into secondAdapters.
        secondWheel.setAdapter(new ArrayWheelAdapter<String>(secondAdapters[current]));
        secondWheel.setTextSize(textSize);
        secondWheel.setItemHeight(20);
        // second is an index into secondAdapters[current], not into any other row.
        secondWheel.setCurrentItem(second);
        secondWheel.setCenterSelectDrawable(context.getResources().getDrawable(defaultDrawable));
        //添加change事件
        firstWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The row is chosen from firstWheel.getCurrentItem() rather than from newValue,
                // and a new ArrayWheelAdapter is built on every change. Example: moving the first
                // wheel to index 2 loads secondAdapters[2].
                ArrayWheelAdapter coun = new ArrayWheelAdapter<String>(secondAdapters[firstWheel.getCurrentItem()]);
                secondWheel.setAdapter(coun);
                // The second wheel is reset to its first item, so a position from the previous row
                // is never kept.
                secondWheel.setCurrentItem(0);
            }
        });

        // Only a dismiss button is wired here; there is no confirm handler, so the chosen pair has
        // to be read from the two wheels by the caller.
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadingDialog.dismissDialog(v.getContext());
            }

        });
    }

}
