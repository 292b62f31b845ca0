/*
 * Loads the shared FilterQuery from UserAccount, shows its values on the screen, and copies the
 * user's edits back into it only when Save is pressed. onCreate binds the views first, then each
 * setup method puts one group of query values into its widgets: the seeking label, the four
 * sliders, the free-text fields and eight checkbox lists built from BaseDataHolder data. The
 * seeking choice and slider values are kept in fields that dialog and slider callbacks update.
 * Text and checkbox choices are read straight from their views at save time.
 */
package com.galbeto.kafe.Views;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.galbeto.kafe.CustomView.FilterItemsLayout;
import com.galbeto.kafe.CustomView.ListSelectorDialog;
import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.Models.FilterItem;
import com.galbeto.kafe.Models.FilterQuery;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Views.HelperViews.SeekbarRange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * People filter. Shows the stored FilterQuery, and Save writes the choices back into it with
 * saveQuery (which rebuilds the search query) and returns RESULT_OK, so the caller reloads the
 * list.
 */
public class FilterActivity extends LocalizationActivity {

    /**
     * The same object UserAccount holds, so the setters in saveFilterClick change the stored
     * filter itself; no setter runs before Save.
     */
    private FilterQuery filterQuery;

    private TextView tvSeeking, tvAge, tvDistance, tvHeight, tvIncome;
    private EditText eName, eLocation, eHomeTown, eUniversity;
    private FilterItemsLayout statusLayout, intentLayout, hairLayout, eyesLayout,
            foodLayout, hobbyLayout, sportLayout, travelLayout;

    /**
     * Seeking key to display label, in BaseDataHolder's order, so the picker dialog lists them in
     * that order; a repeated key keeps the later label.
     */
    private Map<String, String> seekingItems;
    private String seekingKey;
    private SeekbarRange age, height;
    /**
     * distance is in km and income in full units, matching what the sliders show rather than what
     * the query stores.
     */
    private int distance, income;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        filterQuery = UserAccount.getInstance().getFilterQuery();

        // Must run first: every setup method below writes into these views.
        bindViews();
        setupSeeking();
        setupSeekBars();
        setupTexts();
        setupLists();
    }

    private void bindViews() {
        tvSeeking = findViewById(R.id.tvSeeking);
        tvAge = findViewById(R.id.tvAge);
        tvDistance = findViewById(R.id.tvDistance);
        tvHeight = findViewById(R.id.tvHeight);
        tvIncome = findViewById(R.id.tvIncome);
        eName = findViewById(R.id.eName);
        eLocation = findViewById(R.id.eLocation);
        eHomeTown = findViewById(R.id.eHomeTown);
        eUniversity = findViewById(R.id.eUniversity);
        statusLayout = findViewById(R.id.filterStatus);
        intentLayout = findViewById(R.id.filterIntent);
        hairLayout = findViewById(R.id.filterHair);
        eyesLayout = findViewById(R.id.filterEyes);
        foodLayout = findViewById(R.id.filterFood);
        hobbyLayout = findViewById(R.id.filterHobby);
        sportLayout = findViewById(R.id.filterSport);
        travelLayout = findViewById(R.id.filterTravel);
    }

    private void setupSeeking() {
        seekingItems = new LinkedHashMap<>();
        for (BaseDataItem item : BaseDataHolder.getInstance().getSeeking()) {
            seekingItems.put(item.getParamName(), item.getParamValue());
        }
        // An unset filter searches for what the user is seeking, as saveQuery does.
        seekingKey = filterQuery.getSeeking() != null ? filterQuery.getSeeking()
                : UserAccount.getInstance().getCurrentUser().getSeeking();
        // A key with no label, such as one missing from BaseDataHolder, shows an empty text
        // instead of "null".
        tvSeeking.setText(seekingItems.get(seekingKey) != null ? seekingItems.get(seekingKey) : "");
    }

    /**
     * Distance is kept in metres and shown in km; income is stored in full and the slider works in
     * thousands. A start height of 100 (the slider minimum) means no lower limit.
     */
    private void setupSeekBars() {
        // Integer division drops the remainder: a stored 25500 becomes 25 km and is saved back as
        // 25000 even if the slider is never moved.
        distance = Integer.parseInt(filterQuery.getDistance()) / 1000;
        String storedIncome = filterQuery.getIncome();
        // An empty income means no limit and starts the slider at 0; distance and the four range
        // values are parsed without that check.
        income = storedIncome.isEmpty() ? 0 : Integer.parseInt(storedIncome);

        age = new SeekbarRange(findViewById(R.id.sStartAge), findViewById(R.id.sEndAge), tvAge,
                Integer.parseInt(filterQuery.getStartAge()), Integer.parseInt(filterQuery.getEndAge()), "");
        height = new SeekbarRange(findViewById(R.id.sStartHeight), findViewById(R.id.sEndHeight), tvHeight,
                Integer.parseInt(filterQuery.getStartHeight()), Integer.parseInt(filterQuery.getEndHeight()), " cm");

        CrystalSeekbar sDistance = findViewById(R.id.sDistance);
        CrystalSeekbar sIncome = findViewById(R.id.sIncome);

        sDistance.setMinStartValue(distance).apply();
        // Slider position in thousands: a stored 45500 starts the slider at 45, and the listener
        // then sets income to 45000.
        sIncome.setMinStartValue(income / 1000).apply();

        // Each listener reports the current slider position at once, so the fields end up
        // holding the values shown.
        sDistance.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number number) {
                distance = number.intValue();
                tvDistance.setText(distance + " km");
            }
        });
        sIncome.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number number) {
                // Slider 45 gives income 45000, shown as "$45000".
                income = number.intValue() * 1000;
                tvIncome.setText("$" + income);
            }
        });
    }

    private void setupTexts() {
        eName.setText(filterQuery.getName());
        eLocation.setText(filterQuery.getLocation());
        eHomeTown.setText(filterQuery.getHomeTown());
        eUniversity.setText(filterQuery.getUniversity());
    }

    private void setupLists() {
        BaseDataHolder holder = BaseDataHolder.getInstance();
        // Each list pairs the full set of options with the keys already chosen in the query.
        buildList(statusLayout, holder.getStatus(), filterQuery.getStatusList());
        buildList(intentLayout, holder.getIntent(), filterQuery.getIntentList());
        buildList(hairLayout, holder.getHairColors(), filterQuery.getHairList());
        buildList(eyesLayout, holder.getEyeColors(), filterQuery.getEyesList());
        // Interests come from one pool split by type name, one list per type.
        buildList(foodLayout, holder.getInterestsByType("foods"), filterQuery.getFoodList());
        buildList(hobbyLayout, holder.getInterestsByType("hobbies"), filterQuery.getHobbyList());
        buildList(sportLayout, holder.getInterestsByType("sports"), filterQuery.getSportList());
        buildList(travelLayout, holder.getInterestsByType("travels"), filterQuery.getTravelList());
    }

    private void buildList(FilterItemsLayout layout, List<BaseDataItem> items, List<String> selected) {
        ArrayList<FilterItem> filterItems = new ArrayList<>();
        for (BaseDataItem item : items) {
            // FilterItem holds the same name/value pair; the name is the key that getSelectedKeys
            // later returns.
            filterItems.add(new FilterItem(item.getParamName(), item.getParamValue()));
        }
        layout.setItemsList(filterItems);
        // Selection and payment flag are set before build so the built layout sees them.
        layout.setUserData(selected);
        // The checkbox lists are for paid users: an unpaid user's tick opens the payment screen.
        layout.setPayed(true);
        layout.build();
    }

    public void pickSeekingClick(View view) {
        ListSelectorDialog dialog = new ListSelectorDialog();
        dialog.show(getSupportFragmentManager(), seekingItems, new ListSelectorDialog.listSelectorInterface() {
            @Override
            public void selectedItem(String key, String value) {
                // Only the key goes to the query; the label is just for display. Cancelling keeps
                // the previous key.
                seekingKey = key;
                tvSeeking.setText(value);
            }

            @Override
            public void selectorCanceled() {

            }
        });
    }

    public void saveFilterClick(View view) {
        // Stores the seeking value even when it was only defaulted from the current user, so the
        // query then holds it explicitly.
        filterQuery.setSeeking(seekingKey);
        filterQuery.setStartAge(String.valueOf(age.getStart()));
        filterQuery.setEndAge(String.valueOf(age.getEnd()));
        // Back to metres for storage: 25 km becomes 25000.
        filterQuery.setDistance(String.valueOf(distance * 1000));
        filterQuery.setStartHeight(String.valueOf(height.getStart()));
        filterQuery.setEndHeight(String.valueOf(height.getEnd()));
        filterQuery.setIncome(String.valueOf(income));

        // Trimming turns a field of only spaces into an empty string.
        filterQuery.setName(eName.getText().toString().trim());
        filterQuery.setLocation(eLocation.getText().toString().trim());
        filterQuery.setHomeTown(eHomeTown.getText().toString().trim());
        filterQuery.setUniversity(eUniversity.getText().toString().trim());

        // Each list is replaced by the keys ticked now, so unticking everything saves an empty
        // list.
        filterQuery.setStatusList(statusLayout.getSelectedKeys());
        filterQuery.setIntentList(intentLayout.getSelectedKeys());
        filterQuery.setHairList(hairLayout.getSelectedKeys());
        filterQuery.setEyesList(eyesLayout.getSelectedKeys());
        filterQuery.setFoodList(foodLayout.getSelectedKeys());
        filterQuery.setHobbyList(hobbyLayout.getSelectedKeys());
        filterQuery.setSportList(sportLayout.getSelectedKeys());
        filterQuery.setTravelList(travelLayout.getSelectedKeys());

        // Called after every setter, so the rebuilt query reflects all the fields set above.
        filterQuery.saveQuery();

        setResult(RESULT_OK);
        finish();
    }

    public void closeScreenClick(View view) {
        // No setResult here, so the caller gets the default cancelled result and the query keeps
        // its old values.
        finish();
    }
}
