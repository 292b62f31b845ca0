package com.galbeto.kafe.CustomView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Date picker dialog with year, month and day wheels. Configure it through Builder, then show();
 * OK hands the picked date to OnTimeSelectListener, Cancel just closes. Dates outside the range set
 * by setRangDate cannot be picked.
 */
public class BirthdayPicker {

    public interface OnTimeSelectListener {
        /**
         * @param v the OK button that was tapped
         */
        void onTimeSelect(Date date, View v);
    }

    private static final int DEFAULT_START_YEAR = 1900;
    private static final int DEFAULT_END_YEAR = 2100;

    private final Builder builder;
    private Dialog dialog;
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private String[] monthNames;
    private int startYear, startMonth, startDay;
    private int endYear, endMonth, endDay;

    private BirthdayPicker(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        Context context = builder.context;

        Calendar start = builder.startDate;
        if (start == null) {
            start = Calendar.getInstance();
            start.set(DEFAULT_START_YEAR, Calendar.JANUARY, 1);
        }
        Calendar end = builder.endDate;
        if (end == null) {
            end = Calendar.getInstance();
            end.set(DEFAULT_END_YEAR, Calendar.DECEMBER, 31);
        }
        startYear = start.get(Calendar.YEAR);
        startMonth = start.get(Calendar.MONTH);
        startDay = start.get(Calendar.DAY_OF_MONTH);
        endYear = end.get(Calendar.YEAR);
        endMonth = end.get(Calendar.MONTH);
        endDay = end.get(Calendar.DAY_OF_MONTH);

        // The wheels open on the given date, moved into the range if it lies outside.
        Calendar selected = builder.date != null ? builder.date : Calendar.getInstance();
        int selectedKey = dayKey(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
        Calendar initial = selected;
        if (selectedKey < dayKey(startYear, startMonth, startDay)) {
            initial = start;
        } else if (selectedKey > dayKey(endYear, endMonth, endDay)) {
            initial = end;
        }

        monthNames = DateFormatSymbols.getInstance().getShortMonths();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(Color.WHITE);
        panel.setCornerRadius(dp(8));
        root.setBackground(panel);
        root.setClipToOutline(true);

        // Title bar: Cancel, title, OK.
        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(builder.titleBgColor);
        TextView cancel = titleButton(builder.cancelText, builder.cancelColor);
        TextView title = titleButton(builder.titleText, builder.titleColor);
        title.setGravity(Gravity.CENTER);
        TextView submit = titleButton(builder.submitText, builder.submitColor);
        titleBar.addView(cancel);
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(submit);
        root.addView(titleBar);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);
        wheels.setBackgroundColor(builder.bgColor);
        wheels.setPadding(dp(8), dp(8), dp(8), dp(8));
        yearPicker = addWheel(wheels, builder.type[0], builder.labels[0]);
        monthPicker = addWheel(wheels, builder.type[1], builder.labels[1]);
        dayPicker = addWheel(wheels, builder.type[2], builder.labels[2]);
        root.addView(wheels);

        yearPicker.setMinValue(startYear);
        yearPicker.setMaxValue(endYear);
        yearPicker.setWrapSelectorWheel(builder.cyclic);
        yearPicker.setValue(initial.get(Calendar.YEAR));
        updateRanges();
        monthPicker.setValue(initial.get(Calendar.MONTH));
        updateRanges();
        dayPicker.setValue(initial.get(Calendar.DAY_OF_MONTH));

        // The month and day choices depend on the year and month shown.
        NumberPicker.OnValueChangeListener rangeUpdater = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateRanges();
            }
        };
        yearPicker.setOnValueChangedListener(rangeUpdater);
        monthPicker.setOnValueChangedListener(rangeUpdater);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(builder.outSideCancelable);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // As a dialog it sits in the middle of the screen; otherwise it slides over the bottom edge.
        if (builder.isDialog) {
            window.setGravity(Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar picked = Calendar.getInstance();
                picked.clear();
                picked.set(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
                if (builder.listener != null) {
                    builder.listener.onTimeSelect(picked.getTime(), v);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Narrows the month wheel to the months of the shown year that lie in the range, and the day
     * wheel to the days of the shown month that lie in the range.
     */
    private void updateRanges() {
        int year = yearPicker.getValue();
        int minMonth = year == startYear ? startMonth : Calendar.JANUARY;
        int maxMonth = year == endYear ? endMonth : Calendar.DECEMBER;
        setRange(monthPicker, minMonth, maxMonth, monthNames);

        int month = monthPicker.getValue();
        Calendar firstOfMonth = Calendar.getInstance();
        firstOfMonth.clear();
        firstOfMonth.set(year, month, 1);
        int minDay = (year == startYear && month == startMonth) ? startDay : 1;
        int maxDay = (year == endYear && month == endMonth) ? endDay : firstOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        setRange(dayPicker, minDay, maxDay, null);
    }

    /**
     * Keeps the shown value when it is still in [min, max], otherwise the nearest end. names, if
     * given, holds the label of each value by index.
     */
    private void setRange(NumberPicker picker, int min, int max, String[] names) {
        int value = picker.getValue();
        picker.setDisplayedValues(null);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        if (names != null) {
            picker.setDisplayedValues(Arrays.copyOfRange(names, min, max + 1));
        }
        picker.setWrapSelectorWheel(builder.cyclic);
        picker.setValue(Math.max(min, Math.min(max, value)));
    }

    private NumberPicker addWheel(LinearLayout wheels, boolean visible, String label) {
        Context context = builder.context;
        LinearLayout column = new LinearLayout(context);
        // A centred label sits beside the wheel's selection line, otherwise above the wheel.
        column.setOrientation(builder.centerLabel ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(dp(4), 0, dp(4), 0);

        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, builder.contentSize,
                    context.getResources().getDisplayMetrics()));
        }

        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.contentSize);
        labelView.setTextColor(builder.titleColor);
        labelView.setVisibility(label == null || label.isEmpty() ? View.GONE : View.VISIBLE);

        if (builder.centerLabel) {
            column.addView(picker);
            column.addView(labelView);
        } else {
            column.addView(labelView);
            column.addView(picker);
        }
        column.setVisibility(visible ? View.VISIBLE : View.GONE);
        wheels.addView(column);
        return picker;
    }

    private TextView titleButton(String text, int color) {
        TextView view = new TextView(builder.context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.titleSize);
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        return view;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                builder.context.getResources().getDisplayMetrics()));
    }

    private static int dayKey(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        // Columns year, month, day, hours, minutes, seconds; only the first three exist here.
        private boolean[] type = new boolean[]{true, true, true, false, false, false};
        private String[] labels = new String[]{"", "", "", "", "", ""};
        private String cancelText = "Cancel";
        private String submitText = "OK";
        private String titleText = "";
        private int contentSize = 18;
        private int titleSize = 16;
        private int titleBgColor = Color.WHITE;
        private int titleColor = Color.BLACK;
        private int submitColor = Color.BLUE;
        private int cancelColor = Color.BLUE;
        private int bgColor = Color.WHITE;
        private boolean outSideCancelable = true;
        private boolean cyclic = false;
        private boolean centerLabel = true;
        private boolean isDialog = false;
        private Calendar date;
        private Calendar startDate;
        private Calendar endDate;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Which of the columns year, month, day, hours, minutes, seconds to show (hours to seconds
         * are never shown).
         */
        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setSubmitText(String submitText) {
            this.submitText = submitText;
            return this;
        }

        /** Text size of the wheels and labels, in sp. */
        public Builder setContentSize(int contentSize) {
            this.contentSize = contentSize;
            return this;
        }

        /** Text size of the title bar, in sp. */
        public Builder setTitleSize(int titleSize) {
            this.titleSize = titleSize;
            return this;
        }

        public Builder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        public Builder setTitleBgColor(int titleBgColor) {
            this.titleBgColor = titleBgColor;
            return this;
        }

        public Builder setOutSideCancelable(boolean outSideCancelable) {
            this.outSideCancelable = outSideCancelable;
            return this;
        }

        /** Whether each wheel wraps around from its last value to its first. */
        public Builder isCyclic(boolean cyclic) {
            this.cyclic = cyclic;
            return this;
        }

        public Builder setTitleColor(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public Builder setSubmitColor(int submitColor) {
            this.submitColor = submitColor;
            return this;
        }

        public Builder setCancelColor(int cancelColor) {
            this.cancelColor = cancelColor;
            return this;
        }

        /** Background of the wheel area, drawn over the white panel. */
        public Builder setBgColor(int bgColor) {
            this.bgColor = bgColor;
            return this;
        }

        /** The date the wheels open on. */
        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        /** First and last pickable day; null leaves that end at 1900 or 2100. */
        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        /** Unit labels for year, month, day, hours, minutes, seconds. */
        public Builder setLabel(String year, String month, String day, String hours, String minutes, String seconds) {
            this.labels = new String[]{year, month, day, hours, minutes, seconds};
            return this;
        }

        /** true: a label stands beside its wheel's selection line; false: above the wheel. */
        public Builder isCenterLabel(boolean centerLabel) {
            this.centerLabel = centerLabel;
            return this;
        }

        /** true: shown in the middle of the screen; false: along the bottom edge. */
        public Builder isDialog(boolean isDialog) {
            this.isDialog = isDialog;
            return this;
        }

        public BirthdayPicker build() {
            return new BirthdayPicker(this);
        }
    }
}
