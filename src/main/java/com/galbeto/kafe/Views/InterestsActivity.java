/*
 * Lets the user pick keys from one type of interest list and returns the choice to the activity
 * that started it. The caller passes the type under TYPE and the earlier picks under OLD_ITEMS.
 * onCreate reads both, and setupInterests turns the BaseDataHolder items for that type into
 * FilterItems, hands them and the earlier picks to the FilterItemsLayout, then builds it. Back and
 * the close button both end in saveData, which returns RESULT_OK with the type and the currently
 * selected keys.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galbeto.kafe.CustomView.FilterItemsLayout;
import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.Models.FilterItem;
import com.galbeto.kafe.R;

import java.util.ArrayList;
import java.util.List;

public class InterestsActivity extends LocalizationActivity {

    public static final String TYPE = "TYPE";
    public static final String OLD_ITEMS = "OLD_ITEMS";
    public static final String SELECTED_ITEMS = "SELECTED_ITEMS";
    private List<String> pickedItems;
    private String type;
    private FilterItemsLayout filterItemsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interests);
        // The screen must be started with extras, because a null bundle from getExtras() would
        // throw here.
        type = getIntent().getExtras().getString(TYPE);
        pickedItems = getIntent().getExtras().getStringArrayList(OLD_ITEMS);

        filterItemsLayout = findViewById(R.id.filterLayout);

        setupInterests();
    }

    public void setupInterests(){
        List<BaseDataItem> interests = BaseDataHolder.getInstance().getInterestsByType(type);

        filterItemsLayout.setItemsList(extractInterests(interests));
        // The item list and the earlier picks are both given to the layout before build() runs.
        filterItemsLayout.setUserData(pickedItems);
        filterItemsLayout.build();

    }

    private ArrayList<FilterItem> extractInterests(List<BaseDataItem> items){
        ArrayList<FilterItem> filterItems = new ArrayList<>();

        for (BaseDataItem item : items){
            filterItems.add(new FilterItem(item.getParamName(), item.getParamValue()));
        }

        return filterItems;
    }

    @Override
    public void onBackPressed() {
        saveData();
    }

    private void saveData(){
        List<String> selectedItems = filterItemsLayout.getSelectedKeys();

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString(TYPE, type);
        // The cast requires getSelectedKeys to return an ArrayList; the type is echoed back so the
        // receiver can tell which list the keys belong to.
        bundle.putStringArrayList(SELECTED_ITEMS, (ArrayList<String>) selectedItems);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void closeScreenClick(View v){
        saveData();
    }
}
