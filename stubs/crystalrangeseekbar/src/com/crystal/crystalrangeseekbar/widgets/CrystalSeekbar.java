// Stand-in for the CrystalRangeSeekbar library, written for this app: a one-thumb slider over whole numbers.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

public class CrystalSeekbar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float minValue = 0;
    private float maxValue = 100;
    private float value;
    private float pendingStart;
    private OnSeekbarChangeListener listener;

    /** Range from XML attributes named min_value/max_value (or min/max) in any namespace; default 0..100. */
    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                try {
                    // Only the range attributes are read here, and values always snap to whole
                    // numbers; the library also honours attributes such as colours, steps and data
                    // type, which this stub ignores.
                    if (name.equals("min_value") || name.equals("min")) {
                        minValue = Float.parseFloat(attrs.getAttributeValue(i));
                    } else if (name.equals("max_value") || name.equals("max")) {
                        maxValue = Float.parseFloat(attrs.getAttributeValue(i));
                    }
                } catch (NumberFormatException ignored) {
                    // a resource reference or other non-literal value: keep the default
                }
            }
        }
        if (maxValue < minValue) {
            maxValue = minValue;
        }
        value = minValue;
        pendingStart = minValue;
    }

    /** Sets the value to show once apply() is called. */
    public CrystalSeekbar setMinStartValue(float value) {
        pendingStart = value;
        return this;
    }

    /** Moves the thumb to the start value (clamped to the range) and reports it. */
    public void apply() {
        setValue(pendingStart);
    }

    /** The listener is told the current value at once, and again whenever it changes. */
    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        this.listener = listener;
        report();
    }

    private void setValue(float v) {
        value = Math.max(minValue, Math.min(maxValue, Math.round(v)));
        invalidate();
        report();
    }

    private void report() {
        if (listener != null) {
            listener.valueChanged(Math.round(value));
        }
    }

    private float thumbRadius() {
        return 10 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = Math.round(2 * thumbRadius() + 8 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft() + thumbRadius();
        float right = getWidth() - getPaddingRight() - thumbRadius();
        float cy = getHeight() / 2f;
        float range = maxValue - minValue;
        float x = range > 0 ? left + (right - left) * (value - minValue) / range : left;
        paint.setStrokeWidth(4 * density);
        // These colours are fixed in the stub, whereas the library draws the bar, highlight and
        // thumb in colours taken from its attributes.
        paint.setColor(0xFFBDBDBD);
        canvas.drawLine(left, cy, right, cy, paint);
        paint.setColor(0xFFE91E63);
        canvas.drawLine(left, cy, x, cy, paint);
        canvas.drawCircle(x, cy, thumbRadius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
                float left = getPaddingLeft() + thumbRadius();
                float right = getWidth() - getPaddingRight() - thumbRadius();
                float fraction = right > left ? (event.getX() - left) / (right - left) : 0;
                float v = minValue + Math.max(0, Math.min(1, fraction)) * (maxValue - minValue);
                if (Math.round(v) != Math.round(value)) {
                    setValue(v);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            default:
                return true;
        }
    }
}
