package com.galbeto.kafe.CustomView.LoopView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.List;

/**
 * Wheel list of strings. The user scrolls it and the listener gets the index of the item under the
 * selection line. It loops (the last item is followed by the first) until setNotLoop is called.
 */
public class LoopView extends NumberPicker {

    private boolean isLoop = true;
    private OnItemSelectedListener listener;

    public LoopView(Context context) {
        super(context);
        init();
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The wheel is scrolled only; the text field inside must not open the keyboard.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (listener != null) {
                    listener.onItemSelected(newVal);
                }
            }
        });
    }

    public void setNotLoop() {
        isLoop = false;
        setWrapSelectorWheel(false);
    }

    /**
     * An empty list shows one blank row and never reports a selection.
     */
    public void setItems(List<String> items) {
        // The old labels must go before the range changes, or the wheel indexes past their end.
        setDisplayedValues(null);
        setMinValue(0);
        if (items.isEmpty()) {
            setMaxValue(0);
            setDisplayedValues(new String[]{""});
        } else {
            setMaxValue(items.size() - 1);
            setDisplayedValues(items.toArray(new String[0]));
        }
        // Changing the range resets wrapping, so the loop choice is applied again.
        setWrapSelectorWheel(isLoop);
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the wheel to the item without telling the listener.
     */
    public void setInitPosition(int position) {
        setValue(position);
    }
}
