package com.galbeto.kafe.Views.HelperViews;

import android.widget.TextView;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;

/**
 * A range chosen with two sliders, its start and its end, shown together in one text as
 * "start - end" and a unit. Each slider reports its value at once, so the text shows the range
 * from the start.
 */
public class SeekbarRange {

    private final TextView text;
    private final String unit;
    private int start, end;

    public SeekbarRange(CrystalSeekbar startBar, CrystalSeekbar endBar, TextView text, int start, int end, String unit) {
        this.text = text;
        this.unit = unit;
        this.start = start;
        this.end = end;

        startBar.setMinStartValue(start).apply();
        endBar.setMinStartValue(end).apply();

        startBar.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number number) {
                SeekbarRange.this.start = number.intValue();
                show();
            }
        });
        endBar.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number number) {
                SeekbarRange.this.end = number.intValue();
                show();
            }
        });
    }

    private void show() {
        text.setText(start + " - " + end + unit);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
