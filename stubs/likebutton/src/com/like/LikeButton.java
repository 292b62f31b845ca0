// Stand-in for the LikeButton library, written for this app: a heart-state button drawn as a solid circle.
package com.like;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class LikeButton extends ImageView {
    private static final int LIKED_COLOR = 0xFFE53935;
    private static final int UNLIKED_COLOR = 0xFFBDBDBD;

    private final GradientDrawable heart = new GradientDrawable();
    private boolean liked;

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = Math.round(24 * getResources().getDisplayMetrics().density);
        heart.setShape(GradientDrawable.OVAL);
        heart.setSize(size, size);
        setImageDrawable(heart);
        setClickable(true);
        // Default click toggles the state; an OnClickListener set by the app replaces this.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setLiked(!liked);
            }
        });
        setLiked(false);
    }

    public void setLiked(Boolean liked) {
        this.liked = liked != null && liked;
        heart.setColor(this.liked ? LIKED_COLOR : UNLIKED_COLOR);
        invalidate();
    }
}
