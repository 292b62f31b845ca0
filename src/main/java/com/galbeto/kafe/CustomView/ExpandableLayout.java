/*
 * A collapsible section with a header row (title, optional icon and dropdown arrow) and a content
 * area that the caller fills. Tapping the header toggles the content's visibility and the arrow
 * image. An optional neighbour layout is kept in the opposite state: opening this section
 * collapses an open neighbour, and closing it opens a closed neighbour. Both happen by simulating
 * a click on the neighbour's header.
 */
package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbeto.kafe.Listeners.SubscribeListener;
import com.galbeto.kafe.R;

public class ExpandableLayout  extends LinearLayout implements View.OnClickListener {


    private LinearLayout expHeader;
    private LinearLayout contentView;
    private TextView titleView;
    private ImageView dropdownView;
    private ImageView itemIconView;

    private boolean isExpanded = false;
    private boolean showDropdown = false;
    private boolean isHeaderOnly = false;

    private SubscribeListener subscribeListener;

    /**
     * Only this side is set by setNeighbourLayout. The neighbour reacts back only if it was also
     * given this layout.
     */
    private ExpandableLayout neighbourLayout;


    public ExpandableLayout(Context context) {
        super(context);
        init();
    }


    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }



    /**
     * Inflates the shared layout into this LinearLayout and caches its child views. Every
     * constructor calls it, so the fields are set before any other method runs.
     */
    public void init() {
        inflate(getContext(), R.layout.expandable_layout, this);
        expHeader = findViewById(R.id.expandableHeader);
        contentView = findViewById(R.id.expandableContent);
        titleView = findViewById(R.id.expandableTitle);
        itemIconView = findViewById(R.id.itemIconView);
        dropdownView = findViewById(R.id.imDropdown);
    }


    public void addExpandableTitle(String title){
        titleView.setText(title);
    }

    /**
     * Inflated with no parent, so the resource's root layout params are not applied. Only this
     * overload registers the header click listener; adding content through the View overload alone
     * leaves the header without tap handling.
     */
    public void addContentLayout(int layoutResource) {
        View contentView = LayoutInflater.from(getContext()).inflate(layoutResource, null);
        this.contentView.addView(contentView);
        expHeader.setOnClickListener(this);

    }

    public void addContentLayout(View view){
        // Forces full width and wrap-content height before adding the view.
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentView.addView(view);
    }


    public void addBackround(int resId){
        expHeader.setBackgroundResource(resId);
    }

    public void setItemIcon(int id){
        itemIconView.setImageResource(id);
        itemIconView.setVisibility(VISIBLE);
    }

    public void setShowDropdown(boolean showDropdown) {
        this.showDropdown = showDropdown;
        dropdownView.setVisibility(showDropdown ? VISIBLE : GONE);
    }

    private void changeDropdownIcon(boolean isExpanded){
        if(isExpanded) {
            dropdownView.setImageResource(R.drawable.arrow_down_opened);
        } else {
            dropdownView.setImageResource(R.drawable.arrow_down_closed);
        }
    }


    public void setSubscribeListener(SubscribeListener subscribeListener){
        this.subscribeListener = subscribeListener;
    }


    @Override
    public void setElevation(float elevation) {
        // Applies the elevation to the header only, and only on API 21+, where View.setElevation
        // exists. Super is not called, so the layout itself gets none.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            expHeader.setElevation(elevation);
        }
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setNeighbourLayout(ExpandableLayout neighbourLayout){
        this.neighbourLayout = neighbourLayout;
    }

    /* Neighbour checking and collapsing if already opened */
    private void checkNeighborLayoutState(){
        if(neighbourLayout!=null && neighbourLayout.isExpanded()){
            // performClick runs the neighbour's onClick, which collapses it. Because this layout's
            // isExpanded is already true, the neighbour's showNeighbourLayout leaves this layout
            // alone, so the toggling does not bounce back.
            neighbourLayout.expHeader.performClick();
        }
    }


    private void showNeighbourLayout(){
        if(neighbourLayout!=null && !neighbourLayout.isExpanded()){

            neighbourLayout.expHeader.performClick();
        }
    }

    /**
     * Opens the section without the neighbour handling done in onClick, so a linked neighbour
     * keeps its state.
     */
    public void expandLayout(){
        contentView.setVisibility(VISIBLE);
        isExpanded = true;
        changeDropdownIcon(true);
    }


    @Override
    public void onClick(View v) {
        if (contentView != null) {
            if (!isExpanded){
                contentView.setVisibility(VISIBLE);
                isExpanded = true;
                changeDropdownIcon(true);
                // Example: A and B are linked both ways and A is open. Tapping B sets B expanded,
                // then clicks A's header; A closes and, finding B open, stops there.
                checkNeighborLayoutState();
            } else {
                contentView.setVisibility(GONE);
                isExpanded = false;
                changeDropdownIcon(false);
                showNeighbourLayout();
            }
        }
    }
}
