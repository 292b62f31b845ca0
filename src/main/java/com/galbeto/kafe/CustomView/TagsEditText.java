/*
 * Text field that keeps a comma-separated list of tags and draws each finished one as a chip.
 * After every text change updateTagSpans drops all TagSpan spans and lays new ones over each tag
 * followed by a comma, so the spans always follow the current text; the two drawable setters
 * rebuild them too. A TagSpan reads the background and close icon fields each time it draws.
 * Releasing a tap on a chip deletes that chip's text, which fires the watcher again.
 */
package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Text field holding a list of tags. The text is the tags separated by commas; every finished tag
 * (one followed by a comma) is drawn as a chip with the tags background and the close icon, and a
 * tap on a chip removes that tag. Picking a suggestion from the adapter finishes the tag.
 */
public class TagsEditText extends AppCompatMultiAutoCompleteTextView {

    /**
     * Must match the comma that CommaTokenizer appends when a suggestion is picked, or picked tags
     * would never become chips.
     */
    private static final char SEPARATOR = ',';

    /**
     * Drawable resource ids; 0 means none, so no background or no close icon is drawn and no room
     * is kept for it.
     */
    private int tagsBackground;
    private int closeDrawableRight;

    public TagsEditText(Context context) {
        super(context);
        init();
    }

    public TagsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTokenizer(new CommaTokenizer());
        // Suggestions show after a single typed character.
        setThreshold(1);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Adding spans does not change the characters, so this does not call the watcher
                // again.
                updateTagSpans(s);
            }
        });
    }

    /**
     * Replaces the text with these tags, all finished. Null entries are left out.
     */
    public void setTags(String... tags) {
        StringBuilder text = new StringBuilder();
        for (String tag : tags) {
            if (tag != null) {
                // Each tag gets a comma and a space, e.g. "a" and "b" give "a, b, ", so both
                // become chips and the cursor ends after them.
                text.append(tag).append(SEPARATOR).append(' ');
            }
        }
        setText(text);
        setSelection(getText().length());
    }

    /**
     * The tags in text order, trimmed, including a last one still being typed.
     */
    public List<String> getTags() {
        List<String> tags = new ArrayList<>();
        // Splits on the comma alone, so "a, b, c" gives a, b and c, the last one unfinished; blank
        // pieces are dropped.
        for (String part : getText().toString().split(String.valueOf(SEPARATOR))) {
            if (!part.trim().isEmpty()) {
                tags.add(part.trim());
            }
        }
        return tags;
    }

    public void setTagsBackground(int drawableRes) {
        tagsBackground = drawableRes;
        // Rebuilding the spans makes the field measure and draw them again with the new drawable.
        updateTagSpans(getText());
    }

    public void setCloseDrawableRight(int drawableRes) {
        closeDrawableRight = drawableRes;
        updateTagSpans(getText());
    }

    private void updateTagSpans(Editable text) {
        if (text == null) {
            return;
        }
        // Old spans are removed first, since an edit may have moved or merged the tags they
        // covered.
        for (TagSpan span : text.getSpans(0, text.length(), TagSpan.class)) {
            text.removeSpan(span);
        }

        int start = 0;
        int separator;
        while ((separator = indexOf(text, SEPARATOR, start)) >= 0) {
            int end = separator + 1;
            // The chip also covers the spaces after the comma: in "a, b, " the first span runs
            // from 0 to 3 and the second from 3 to 6. Text after the last comma stays plain, and
            // an empty piece such as ", ," gets no chip but still moves start on.
            while (end < text.length() && text.charAt(end) == ' ') {
                end++;
            }
            String tag = text.subSequence(start, separator).toString().trim();
            if (!tag.isEmpty()) {
                text.setSpan(new TagSpan(tag), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = end;
        }
    }

    private static int indexOf(CharSequence text, char c, int from) {
        for (int i = from; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Layout layout = getLayout();
        if (event.getAction() == MotionEvent.ACTION_UP && layout != null) {
            Editable text = getText();
            // The touch point is turned into layout coordinates by removing the padding and adding
            // the scroll.
            int line = layout.getLineForVertical((int) event.getY() - getTotalPaddingTop() + getScrollY());
            float x = event.getX() - getTotalPaddingLeft() + getScrollX();
            for (TagSpan span : text.getSpans(0, text.length(), TagSpan.class)) {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                if (layout.getLineForOffset(start) != line) {
                    continue;
                }
                float left = layout.getPrimaryHorizontal(start);
                // When the span's end falls on the next line, the chip runs to this line's right
                // edge.
                float right = layout.getLineForOffset(end) == line
                        ? layout.getPrimaryHorizontal(end) : layout.getLineRight(line);
                if (x >= left && x < right) {
                    // A tap on a chip removes its tag.
                    text.delete(start, end);
                    // Returning without calling super keeps the release from moving the cursor.
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Draws one finished tag as a chip: background, label and close icon on the right.
     */
    private class TagSpan extends ReplacementSpan {

        private final String tag;
        private final float padding;

        TagSpan(String tag) {
            this.tag = tag;
            // Six dp, used before and after the label, after the icon and as the gap after the
            // chip.
            this.padding = 6 * getResources().getDisplayMetrics().density;
        }

        private float closeSize(Paint paint) {
            // The icon is a square as tall as the text size.
            return closeDrawableRight != 0 ? paint.getTextSize() : 0;
        }

        private float chipWidth(Paint paint) {
            // E.g. at density 2 the padding is 12, so a 40 px label with 28 px text and an icon
            // gives 12 + 40 + 12 + 28 + 12 = 104.
            return padding + paint.measureText(tag) + padding + closeSize(paint) + (closeDrawableRight != 0 ? padding : 0);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                // Filling the metrics keeps the line as tall as plain text.
                paint.getFontMetricsInt(fm);
            }
            // The chip plus a gap before the next one.
            return Math.round(chipWidth(paint) + padding);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            float width = chipWidth(paint);
            if (tagsBackground != 0) {
                Drawable background = ContextCompat.getDrawable(getContext(), tagsBackground);
                background.setBounds((int) x, top, (int) (x + width), bottom);
                background.draw(canvas);
            }
            canvas.drawText(tag, x + padding, y, paint);
            if (closeDrawableRight != 0) {
                Drawable close = ContextCompat.getDrawable(getContext(), closeDrawableRight);
                int size = (int) closeSize(paint);
                int left = (int) (x + width - padding - size);
                // The icon is centred between the line's top and bottom, while the label is drawn
                // on the baseline y.
                int iconTop = top + (bottom - top - size) / 2;
                close.setBounds(left, iconTop, left + size, iconTop + size);
                close.draw(canvas);
            }
        }
    }
}
