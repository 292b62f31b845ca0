/*
 * Shows a two-segment toggle, left and right, that restyles both segments and notifies a listener
 * when one is chosen. Taps on either segment pass its tag, 0 for left and 1 for right, into
 * setSelected, which callers may also call directly to preselect a side.
 */
package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.R;

public class CasePickerView extends LinearLayout {
    private TextView tvLeft, tvRight;
    private LinearLayout butLeft, butRight;
    private OnButtonClicked onButtonClicked;
    /**
     * Routes both segment taps to setSelected using the tags set in init.
     */
    private  View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int tag = (int) view.getTag();
            setSelected(tag);
        }
    };

    public CasePickerView(Context context) {
        super(context);
        init();
    }

    public CasePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CasePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init(){
        inflate(getContext(), R.layout.case_picker_item, this);
        butLeft = findViewById(R.id.butLeft);
        butRight = findViewById(R.id.butRight);
        tvLeft = findViewById(R.id.tvLeft);
        tvRight = findViewById(R.id.tvRight);

        butLeft.setTag(0);
        butRight.setTag(1);

        butLeft.setOnClickListener(clickListener);
        butRight.setOnClickListener(clickListener);

    }

    public void setLeftItemText(String text){
        tvLeft.setText(text);
    }

    public void setRightItemText(String text){
        tvRight.setText(text);
    }

    /**
     * Tag 0 highlights the left segment and 1 the right; any other value changes nothing. The
     * listener fires on each matching call, including direct calls and repeat taps on the segment
     * already selected.
     */
    public void setSelected(int tag){
        if(tag == 0){
            butLeft.setBackgroundResource(R.drawable.case_picker_left_item);
            butRight.setBackgroundResource(R.color.transparent);
            tvLeft.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
            tvRight.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            // A null listener is allowed; only the styling updates.
            if(onButtonClicked != null){
                onButtonClicked.onButtonClicked(0);
            }
        }
        else if(tag == 1){
            butRight.setBackgroundResource(R.drawable.case_picker_right_item);
            butLeft.setBackgroundResource(R.color.transparent);
            tvRight.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
            tvLeft.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            if(onButtonClicked != null){
                onButtonClicked.onButtonClicked(1);
            }
        }
    }

    public void setOnButtonClicked(OnButtonClicked onButtonClicked){
        this.onButtonClicked = onButtonClicked;
    }
}
