/*
 * Builds a panel of checkbox rows from a list of FilterItem objects and tracks which item ids are
 * checked. Callers set the items, the ids to pre-check, the column mode and the payment gate, then
 * call build, which inflates one row per item into one or two column containers. After that,
 * clicks keep selectedKeys in step with each checkbox. When the payment gate is on and the current
 * user is not marked paid, a click instead undoes the tick and opens PaymentActivity.
 */
package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.FilterItem;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Views.PaymentActivity;

import java.util.ArrayList;
import java.util.List;

public class FilterItemsLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Column containers from filter_items. In two-column mode the second one holds the
     * even-indexed rows; in single-column mode it is hidden.
     */
    private LinearLayout contentHolder2,contentHolder1;
    private ArrayList<FilterItem> filterItemArrayList;
    /**
     * userData holds the ids that start checked; selectedKeys is the running list of checked ids
     * that getSelectedKeys hands out.
     */
    private List<String> userData,selectedKeys;
    /**
     * isPayed turns on the payment check in onClick; singleColumn picks which layout build uses.
     */
    private boolean isPayed =false,singleColumn=false;
    /**
     * Kept so onClick can start PaymentActivity.
     */
    private Context context;

    public FilterItemsLayout(Context context) {
        super(context);
        this.context=context;
        init();
    }

    public FilterItemsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init();
    }

    public FilterItemsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        init();
    }


    /**
     * Inflates filter_items into this layout itself, so both containers can be found as its
     * children; every constructor runs this before any setter.
     */
    public void init(){
        inflate(getContext(), R.layout.filter_items,this);
        contentHolder1=findViewById(R.id.contentHolder1);
        contentHolder2=findViewById(R.id.contentHolder2);

        selectedKeys=new ArrayList<>();

    }

    public void setItemsList(ArrayList<FilterItem> filterItemArrayList)
    {
        this.filterItemArrayList=filterItemArrayList;
    }

    public void setUserData(List<String> userData) {
        this.userData = userData;
    }

    public void setSingleColumn(boolean singleColumn) {
        this.singleColumn = singleColumn;
    }

    /**
     * Must run after setItemsList, since it iterates filterItemArrayList, and after setUserData
     * and setSingleColumn, whose values it reads only here. Rows are appended to the containers,
     * not replaced.
     */
    public void build()
    {
        FilterItem filterItem;
        LayoutInflater layoutInflater;
        View view;
        TextView title;
        FilterCheckBox checkBox;
        // A missing pre-check list is treated as empty, so every box starts unchecked and contains
        // below has a list to search.
        if(userData == null)
        {
            userData=new ArrayList<>();

        }

        // Pre-checked ids seed the selection, so getSelectedKeys reports them even if the user
        // never clicks.
        for(String key : userData)
        {
            selectedKeys.add(key);
        }

        if(!singleColumn) {
            //generate two columns
            for (int i = 0; i < filterItemArrayList.size(); i++) {
                filterItem = filterItemArrayList.get(i);

                layoutInflater = LayoutInflater.from(getContext());
                // Inflated with no parent; the row is attached by addView below.
                view = layoutInflater.inflate(R.layout.checkbox_filter_item, null);
                title = view.findViewById(R.id.cbTitle);
                checkBox = view.findViewById(R.id.checkBox);

                title.setText(filterItem.getName());
                // A box starts checked when its item's id appears in userData.
                checkBox.setChecked(userData.contains(filterItem.getId()));

                // The tag carries the FilterItem so onClick can read its id.
                checkBox.setTag(filterItem);
                checkBox.setOnClickListener(this);

                // Rows alternate by index: with five items, indexes 0, 2 and 4 go to
                // contentHolder2 and indexes 1 and 3 go to contentHolder1.
                if (i % 2 != 0)
                    contentHolder1.addView(view);
                else
                    contentHolder2.addView(view);
            }
        }else{
            //generate one column

            contentHolder2.setVisibility(GONE);

            for (int i = 0; i < filterItemArrayList.size(); i++) {
                filterItem = filterItemArrayList.get(i);

                layoutInflater = LayoutInflater.from(getContext());
                view = layoutInflater.inflate(R.layout.checkbox_filter_item, null);
                title = view.findViewById(R.id.cbTitle);
                checkBox = view.findViewById(R.id.checkBox);

                title.setText(filterItem.getName());
                checkBox.setChecked(userData.contains(filterItem.getId()));

                checkBox.setTag(filterItem);
                checkBox.setOnClickListener(this);

                // Every row goes to the one visible container, in list order.
                contentHolder1.addView(view);

            }
        }
    }

    /**
     * Returns the live list itself, which later clicks keep changing.
     */
    public List<String> getSelectedKeys() {
        return selectedKeys;
    }

    @Override
    public void onClick(View view) {

        // Runs only when the gate is on and the current user is not marked paid; the tick is
        // undone and no id is recorded.
        if(isPayed && !UserAccount.getInstance().getCurrentUser().isPaid()) {

            ((CheckBox) view).setChecked(false);

            Intent intent = new Intent(context, PaymentActivity.class);
            context.startActivity(intent);

        }else {
            CheckBox checkBox = ((CheckBox) view);
            FilterItem filterItem = (FilterItem) checkBox.getTag();


            // A CheckBox flips its state before its click listener runs, so checked means add the
            // id and unchecked means drop it.
            if (checkBox.isChecked())
                selectedKeys.add(filterItem.getId());
            else
                selectedKeys.remove(filterItem.getId());
        }

    }

    /**
     * Affects only later clicks; build sets the initial ticks the same way either way.
     */
    public void setPayed(boolean payed) {
        isPayed = payed;
    }
}
