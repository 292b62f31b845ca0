/*
 * Builds an edit form for the signed-in user's profile and sends the edited values to the server.
 * In onCreate, the code fills lookup maps from BaseDataHolder that turn stored keys into display
 * labels, then copies the user's saved keys into fields and shows their labels. Each picker writes
 * the chosen key into a field and shows its label. Interest lists live in interestsKeys, and
 * InterestsActivity replaces them through onActivityResult. updateProfileClick gathers the keys,
 * texts, height, income, languages and interests into one parameter map, posts it through
 * ApiService, and finishes with RESULT_OK once the reply parses.
 */
package com.galbeto.kafe.Views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.galbeto.kafe.CustomView.BirthdayPicker;
import com.galbeto.kafe.CustomView.ExpandableLayout;
import com.galbeto.kafe.CustomView.FilterItemsLayout;
import com.galbeto.kafe.CustomView.ListSelectorDialog;
import com.galbeto.kafe.CustomView.LoadingDialog;
import com.galbeto.kafe.CustomView.TagsEditText;
import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.Models.FilterItem;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.Utils.DateUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

public class AboutMeEditActivity extends LocalizationActivity {
    /**
     * Request code passed to startActivityForResult for InterestsActivity, so that
     * onActivityResult can tell that result apart from any other.
     */
    private final static int REQ_INTERESTS = 1069;

    /**
     * Current user, taken once in onCreate. setDefaultValues and setupBirthday read their starting
     * values from it.
     */
    private User user;

    private TagsEditText languagesEditText;

    private FilterItemsLayout foodItemLay, hobbyItemLay, travelItemLay, sportsItemLay;
    private EditText
            eName, eIntent, eBirthday, eStatus, eHairColor, eEyesColor,
            eAboutMe, eLike1, eLike2, eLike3, eDislike1, eDislike2, eDislike3, eHometown, eUnivesity;
    private CrystalSeekbar sHeight;
    private TextView tvHeight;
    private CrystalSeekbar sIncome;
    private TextView tvIncome;
    private TextView tvSmoke, tvAlcohol, tvChildren;

    private ListSelectorDialog intentDialog;
    private ListSelectorDialog statusDialog;
    private ListSelectorDialog hairDialog;
    private ListSelectorDialog eyeDialog;
    private ListSelectorDialog smokeDialog;
    private ListSelectorDialog alcoholDialog;
    private ListSelectorDialog childrenDialog;

    /**
     * Birthday parts as decimal strings with no zero padding. They are set only by parseBirthday
     * and stay null until a birthday is parsed, which is how showPickDateDialogClick knows whether
     * to start on a saved date.
     */
    private String bDay, bMonth, bYear;

    /**
     * Each picker stores the chosen key here, not the display label, because updateProfileClick
     * sends these keys. birhdayDate holds month/day/year as built by parseBirthday.
     */
    private String alcoholKey, smokeKey, eyesKey, hairKey, intentKey, statusKey, childrenKey,
            birhdayDate;
    /**
     * Each map turns a BaseDataItem param name (the key) into its param value (the label shown to
     * the user). All of them are built in setupBaseData.
     */
    private Map<String, String> alcoholItems, smokeItems, eyeItems, hairItems, intentItems, childrenItems, statusItems, languageItems;
    private int height;
    /**
     * Holds the full amount. The income seekbar works in thousands, so setDefaultValues divides by
     * 1000 and the seekbar listener multiplies by 1000.
     */
    private int income = 0;
    private List<String> userLanguages;
    /**
     * Selected interest keys per category, under the keys "foods", "hobbies", "sports" and
     * "travels". The same strings are used as view tags and in the click switch.
     */
    private Map<String, List<String>> interestsKeys;
    private LoadingDialog loadingDialog;

    /**
     * The call order matters. Views must be bound before anything touches them. setupBaseData must
     * build the lookup maps before setLastUserValues reads them. setDefaultValues must load the
     * keys, height, income and languages before setLastUserValues shows them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        user = UserAccount.getInstance().getCurrentUser();

        bindViews();
        setupName();
        setupBirthday();
        setupBaseData();
        setupChipsLanguageView();
        setupHeightView();
        setupIncomeView();
        setupInterests();
        setDefaultValues();
        setLastUserValues();
    }

    private void bindViews() {
        eName = findViewById(R.id.eName);
        eBirthday = findViewById(R.id.eBirthday);
        eIntent = findViewById(R.id.eIntent);
        eStatus = findViewById(R.id.eStatus);
        eHairColor = findViewById(R.id.eHairColor);
        eEyesColor = findViewById(R.id.eEyesColor);
        eAboutMe = findViewById(R.id.eAboutMe);
        eLike1 = findViewById(R.id.eLike1);
        eLike2 = findViewById(R.id.eLike2);
        eLike3 = findViewById(R.id.eLike3);
        eDislike1 = findViewById(R.id.eDislike1);
        eDislike2 = findViewById(R.id.eDislike2);
        eDislike3 = findViewById(R.id.eDislike3);
        eHometown = findViewById(R.id.eHomeTown);
        eUnivesity = findViewById(R.id.eUniversity);
        tvHeight = findViewById(R.id.tvHeight);
        sHeight = findViewById(R.id.sHeight);
        languagesEditText = findViewById(R.id.languagesEditText);
        sIncome = findViewById(R.id.sIncome);
        tvIncome = findViewById(R.id.tvIncome);
        tvSmoke = findViewById(R.id.tvSmoke);
        tvAlcohol = findViewById(R.id.tvAlcohol);
        tvChildren = findViewById(R.id.tvChildren);
    }

    /**
     * Copies the stored keys into the fields that the pickers later overwrite. An empty height
     * becomes 0. Income is scaled down to thousands with integer division, so "45500" becomes 45,
     * and a null or empty income becomes 0.
     */
    private void setDefaultValues() {
        intentKey = user.getIntent();
        statusKey = user.getRelationship();
        hairKey = user.getHairColor();
        eyesKey = user.getEyesColor();
        smokeKey = user.getSmoke();
        alcoholKey = user.getAlcohol();
        childrenKey = user.getChild();

        height = Integer.parseInt(user.getHeight().isEmpty() ? "0" : user.getHeight());
        userLanguages = user.getLanguagesArray();
        income = user.getIncome() != null && !user.getIncome().isEmpty() ? Integer.parseInt(user.getIncome()) / 1000 : 0;
    }

    /**
     * Shows every saved value. Text fields get the label for their key, and a key missing from its
     * map shows as an empty field.
     */
    private void setLastUserValues() {
        eStatus.setText(extractValue(statusKey, statusItems));
        eIntent.setText(extractValue(intentKey, intentItems));
        eHairColor.setText(extractValue(hairKey, hairItems));
        eEyesColor.setText(extractValue(eyesKey, eyeItems));

        tvHeight.setText(String.valueOf(height));
        // Moves both seekbars to the saved values; apply() is the call that pushes the start value
        // into each bar.
        sHeight.setMinStartValue(height);
        sHeight.apply();

        sIncome.setMinStartValue(income);
        sIncome.apply();

        eAboutMe.setText(user.getAboutMe());
        eHometown.setText(user.getHomeTown());
        eUnivesity.setText(user.getUniversity());

        String userSmoke = extractValue(smokeKey, smokeItems);
        String userAlcohol = extractValue(alcoholKey, alcoholItems);
        String userChildren = extractValue(childrenKey, childrenItems);
        // The smoke, alcohol and children texts are replaced only when a label was found, so an
        // unset or unknown key keeps the text the layout already shows.
        if (userSmoke != null && !userSmoke.isEmpty()) {
            tvSmoke.setText(userSmoke);
        }
        if (userAlcohol != null && !userAlcohol.isEmpty()) {
            tvAlcohol.setText(userAlcohol);
        }
        if (userChildren != null && !userChildren.isEmpty()) {
            tvChildren.setText(userChildren);
        }

        List<String> likes = user.getLikeArray();
        List<String> dislikes = user.getDislikeArray();
        // Only the first three likes have fields; any further entries reach no case and are
        // dropped from the form.
        for (int i = 0; i < likes.size(); i++) {
            switch (i) {
                case 0:
                    eLike1.setText(likes.get(i));
                    break;
                case 1:
                    eLike2.setText(likes.get(i));
                    break;
                case 2:
                    eLike3.setText(likes.get(i));
                    break;
            }
        }

        for (int i = 0; i < dislikes.size(); i++) {
            switch (i) {
                case 0:
                    eDislike1.setText(dislikes.get(i));
                    break;
                case 1:
                    eDislike2.setText(dislikes.get(i));
                    break;
                case 2:
                    eDislike3.setText(dislikes.get(i));
                    break;
            }
        }

        // Turns stored language keys into labels for the tag chips. A key that is not in
        // languageItems gives a null entry in tags.
        String[] tags = new String[userLanguages.size()];
        for (int i = 0; i < userLanguages.size(); i++) {
            tags[i] = languageItems.get(userLanguages.get(i));
        }

        // Dropdown suggestions list every known language label, in the HashMap's iteration order,
        // which is unspecified.
        List<String> languages = new ArrayList<>();
        for (String key : languageItems.keySet()) {
            languages.add(languageItems.get(key));
        }

        languagesEditText.setTags(tags);
        languagesEditText.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, languages.toArray()));
    }

    /**
     * Returns the label for key, or "" when the key is null or absent. This lets callers call
     * setText without a null check.
     */
    private String extractValue(String key, Map<String, String> values) {
        return values.get(key) != null ? values.get(key) : "";
    }

    private void setupChipsLanguageView() {
        languagesEditText.setTagsBackground(R.drawable.expandable_interest_bg);
        languagesEditText.setCloseDrawableRight(R.drawable.tag_close);
    }

    /**
     * Each seekbar move updates the height that is sent and shows it with a " cm" suffix.
     */
    private void setupHeightView() {
        sHeight.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number number) {
                height = number.intValue();
                tvHeight.setText(height + " cm");
            }
        });
    }

    /**
     * The seekbar value counts thousands. For example, a bar value of 45 sets income to 45000 and
     * shows "$45000".
     */
    private void setupIncomeView() {
        sIncome.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number number) {
                income = number.intValue() * 1000;
                tvIncome.setText("$" + income);
            }
        });
    }

    /**
     * Seeds interestsKeys with the user's saved lists so that the click listener and
     * updateProfileClick always find all four categories. Each layout's tag names its category,
     * which lets the single onInterestTypeClick listener tell them apart. The tag strings must
     * match the interestsKeys keys.
     */
    private void setupInterests() {
        User user = UserAccount.getInstance().getCurrentUser();
        interestsKeys = new HashMap<>();
        interestsKeys.put("foods", user.getFoodsArray());
        interestsKeys.put("hobbies", user.getHobbiesArray());
        interestsKeys.put("sports", user.getSportsArray());
        interestsKeys.put("travels", user.getTravelsArray());

        ExpandableLayout foodItemLayout  = findViewById(R.id.expIntFood);
        ExpandableLayout hobbyItemLayout = findViewById(R.id.expIntHobby);
        ExpandableLayout sportsItemLayout = findViewById(R.id.expIntSports);
        ExpandableLayout travelItemLayout = findViewById(R.id.expIntTravel);

        foodItemLay = new FilterItemsLayout(this);
        travelItemLay = new FilterItemsLayout(this);
        hobbyItemLay = new FilterItemsLayout(this);
        sportsItemLay = new FilterItemsLayout(this);

        foodItemLayout.addExpandableTitle(getString(R.string.food));
        hobbyItemLayout.addExpandableTitle(getString(R.string.hobby));
        sportsItemLayout.addExpandableTitle(getString(R.string.sport));
        travelItemLayout.addExpandableTitle(getString(R.string.travel));

        foodItemLayout.setItemIcon(R.drawable.interest_fastfood_icon);
        hobbyItemLayout.setItemIcon(R.drawable.interest_comedy_icon);
        sportsItemLayout.setItemIcon(R.drawable.interest_football_icon);
        travelItemLayout.setItemIcon(R.drawable.interests_book_icon);

        foodItemLayout.addBackround(R.drawable.expandable_interest_bg);
        hobbyItemLayout.addBackround(R.drawable.expandable_interest_bg);
        sportsItemLayout.addBackround(R.drawable.expandable_interest_bg);
        travelItemLayout.addBackround(R.drawable.expandable_interest_bg);

        foodItemLayout.setTag("foods");
        hobbyItemLayout.setTag("hobbies");
        sportsItemLayout.setTag("sports");
        travelItemLayout.setTag("travels");

        foodItemLayout.setOnClickListener(onInterestTypeClick);
        hobbyItemLayout.setOnClickListener(onInterestTypeClick);
        sportsItemLayout.setOnClickListener(onInterestTypeClick);
        travelItemLayout.setOnClickListener(onInterestTypeClick);
    }

    private ArrayList<FilterItem> extractInterests(List<BaseDataItem> data) {
        ArrayList<FilterItem> selected = new ArrayList<>();
        for (BaseDataItem item : data) {
            selected.add(new FilterItem(item.getParamName(), item.getParamValue()));
        }
        return selected;
    }

    /**
     * Builds one key-to-label map per base data list. If a param name appears twice, the later
     * item overwrites the earlier one.
     */
    private void setupBaseData() {
        List<BaseDataItem> intentValue = BaseDataHolder.getInstance().getIntent();
        intentItems = new HashMap<>();

        List<BaseDataItem> statusValue = BaseDataHolder.getInstance().getStatus();
        statusItems = new HashMap<>();

        List<BaseDataItem> hairColorsValue = BaseDataHolder.getInstance().getHairColors();
        hairItems = new HashMap<>();

        List<BaseDataItem> eyeColorsValue = BaseDataHolder.getInstance().getEyeColors();
        eyeItems = new HashMap<>();

        List<BaseDataItem> alcoholValue = BaseDataHolder.getInstance().getAlcohol();
        alcoholItems = new HashMap<>();

        List<BaseDataItem> smokeValue = BaseDataHolder.getInstance().getSmoke();
        smokeItems = new HashMap<>();

        List<BaseDataItem> childrens = BaseDataHolder.getInstance().getChildren();
        childrenItems = new HashMap<>();

        List<BaseDataItem> languagesValue = BaseDataHolder.getInstance().getLanguages();
        languageItems = new HashMap<>();

        for (BaseDataItem item : intentValue) {
            intentItems.put(item.getParamName(), item.getParamValue());
        }

        for (BaseDataItem item : statusValue) {
            statusItems.put(item.getParamName(), item.getParamValue());
        }

        for (BaseDataItem item : hairColorsValue) {
            hairItems.put(item.getParamName(), item.getParamValue());
        }

        for (BaseDataItem item : eyeColorsValue) {
            eyeItems.put(item.getParamName(), item.getParamValue());
        }

        for (BaseDataItem item : alcoholValue) {
            alcoholItems.put(item.getParamName(), item.getParamValue());
        }

        for (BaseDataItem item : smokeValue) {
            smokeItems.put(item.getParamName(), item.getParamValue());
        }

        for (BaseDataItem item : childrens) {
            childrenItems.put(item.getParamName(), item.getParamValue());
        }

        for (BaseDataItem item : languagesValue) {
            languageItems.put(item.getParamName(), item.getParamValue());
        }
    }

    private void setupName() {
        String currentUserName = UserAccount.getInstance().getCurrentUser().getName();
        eName.setText(currentUserName);
    }

    /**
     * Parses the saved birthday through DateUtils and hands it to parseBirthday. If parsing fails,
     * the stack trace is printed and bDay, bMonth, bYear and birhdayDate stay null.
     */
    private void setupBirthday() {
        String originBirthday = user.getOriginBirthdayDate();
        if (originBirthday != null && !originBirthday.isEmpty()) {
            try {
                Date formatterBirthday = DateUtils.getFormattedBirthdayDate(originBirthday);
                parseBirthday(formatterBirthday);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All checks run even after one fails, and the toast is shown at most once. The length must be
     * 3 to 15 characters. There may be at most two space-separated parts, with no empty part. A
     * leading space (" Ana" splits to ["", "Ana"]) and a double space ("Ana  Bo" splits to three
     * parts) both fail. A trailing space passes this test because split drops trailing empty
     * strings. Allowed characters are ASCII letters, space, hyphen, Ç, ç, Ë and ë, so "Jean-Luc"
     * is valid.
     */
    private boolean isNameValid() {
        String originName = eName.getText().toString();
        String[] originNameParts = originName.split(" ");
        boolean isValid = true;
        if (originName.length() > 15 || originName.length() < 3) {
            isValid = false;
        }
        if (originNameParts.length > 2) {
            isValid = false;
        } else {
            for (int i = 0; i < originNameParts.length; i++) {
                if (originNameParts[i].isEmpty()) {
                    isValid = false;
                }
            }
        }
        for (char c: originName.toCharArray()) {
            boolean isCharValid = (c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z') ||
                    (c == ' ') || (c == '-') || (c == 'Ç') || (c == 'ç') || (c == 'Ë') || (c == 'ë');
            if (!isCharValid) isValid = false;
        }

        if (!isValid) {
            Toast.makeText(getApplicationContext(), getString(R.string.name_validation), Toast.LENGTH_SHORT)
                    .show();
        }

        return isValid;
    }

    /**
     * All the picker handlers follow the same pattern. Each click makes a new dialog over the
     * map's entries. Selecting an entry stores its key and shows its label. Cancelling does
     * nothing, so the previous key stays in place.
     */
    public void showAlcoholPickerClick(View v) {
        alcoholDialog = new ListSelectorDialog();
        alcoholDialog.show(getSupportFragmentManager(), alcoholItems, new ListSelectorDialog.listSelectorInterface() {
            @Override
            public void selectedItem(String key, String value) {
                alcoholKey = key;
                tvAlcohol.setText(value);
            }

            @Override
            public void selectorCanceled() {

            }
        });
    }

    public void showSmokePickerClick(View v) {
        smokeDialog = new ListSelectorDialog();
        smokeDialog.show(getSupportFragmentManager(), smokeItems, new ListSelectorDialog.listSelectorInterface() {
            @Override
            public void selectedItem(String key, String value) {
                smokeKey = key;
                tvSmoke.setText(value);
            }

            @Override
            public void selectorCanceled() {

            }
        });
    }

    public void showChidrenPickerClick(View v) {
        childrenDialog = new ListSelectorDialog();
        childrenDialog.show(getSupportFragmentManager(), childrenItems, new ListSelectorDialog.listSelectorInterface() {
            @Override
            public void selectedItem(String key, String value) {
                childrenKey = key;
                tvChildren.setText(value);
            }

            @Override
            public void selectorCanceled() {

            }
        });
    }

    public void showHairPickerClick(View v) {
        hairDialog = new ListSelectorDialog();
        hairDialog.show(getSupportFragmentManager(), hairItems, new ListSelectorDialog.listSelectorInterface() {
            @Override
            public void selectedItem(String key, String value) {
                eHairColor.setText(value);
                hairKey = key;
            }

            @Override
            public void selectorCanceled() {

            }
        });
    }

    public void showEyePickerClick(View v) {
        eyeDialog = new ListSelectorDialog();
        eyeDialog.show(getSupportFragmentManager(), eyeItems, new ListSelectorDialog.listSelectorInterface() {
            @Override
            public void selectedItem(String key, String value) {
                eEyesColor.setText(value);
                eyesKey = key;
            }

            @Override
            public void selectorCanceled() {

            }
        });
    }

    public void showRelationshipPickerClick(View v) {
        statusDialog = new ListSelectorDialog();
        statusDialog.show(getSupportFragmentManager(), statusItems, new ListSelectorDialog.listSelectorInterface() {
            @Override
            public void selectedItem(String key, String value) {
                eStatus.setText(value);
                statusKey = key;
            }

            @Override
            public void selectorCanceled() {

            }
        });
    }

    public void showIntentPickerClick(View v) {
        showIntentDialog();
    }

    /**
     * The selectable range runs from 1 January of the year 100 years before today up to today's
     * day and month 18 years back. For example, if today is in year Y, the latest choosable
     * birthday falls in year Y-18. The dialog opens on today, or on the parsed birthday when all
     * three parts are set.
     */
    public void showPickDateDialogClick(View v) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(new Date(System.currentTimeMillis()));

        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        startDate.set(today.get(Calendar.YEAR) - 100, Calendar.JANUARY, 1);
        endDate.set((startCalendar.get(Calendar.YEAR) - 18), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));

        if (bDay != null && bMonth != null && bYear != null) {
            // Date(int, int, int) takes the year since 1900 and a zero-based month
            startCalendar.setTime(
                    new Date(Integer.parseInt(bYear) - 1900,
                            Integer.parseInt(bMonth) - 1, Integer.parseInt(bDay)));
        }

        // A confirmed date goes through parseBirthday, the same path as the saved birthday, so the
        // form field and birhdayDate update together. setType shows only the year, month and day
        // columns, so the last three labels belong to hidden columns.
        BirthdayPicker pvTime = new BirthdayPicker.Builder(this, new BirthdayPicker.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                parseBirthday(date);
            }
        })
                .setType(new boolean[]{true, true, true, false, false, false})
                .setCancelText("Cancel")
                .setSubmitText("OK")
                .setContentSize(16)
                .setTitleSize(14)
                .setTitleText("")
                .setTitleBgColor(Color.WHITE)
                .setOutSideCancelable(false)
                .isCyclic(true)
                .setTitleColor(ContextCompat.getColor(getApplicationContext(), R.color.text_color_primary))
                .setSubmitColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                .setCancelColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                .setBgColor(Color.TRANSPARENT)
                .setDate(startCalendar)
                .setRangDate(startDate, endDate)
                .setLabel("", "", "", "时", "分", "秒")
                .isCenterLabel(false)
                .isDialog(true)
                .build();

        pvTime.show();
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. For example, the fifth of March 1990 gives bDay
     * "5", bMonth "3" and bYear "1990". The field shows "5/3/1990" (day first) and birhdayDate
     * becomes "3/5/1990" (month first).
     */
    private void parseBirthday(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        bDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        bMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        bYear = String.valueOf(calendar.get(Calendar.YEAR));
        eBirthday.setText(bDay + "/" + bMonth + "/" + bYear);
        this.birhdayDate = bMonth + "/" + bDay + "/" + bYear;
    }

    /**
     * Same picker pattern as the others; intentKey holds the key that updateProfileClick sends.
     */
    public void showIntentDialog() {
        intentDialog = new ListSelectorDialog();
        intentDialog.show(getSupportFragmentManager(), intentItems, new ListSelectorDialog.listSelectorInterface() {
            @Override
            public void selectedItem(String key, String value) {
                eIntent.setText(value);
                intentKey = key;
            }

            @Override
            public void selectorCanceled() {

            }
        });
    }

    /**
     * An invalid name returns before the loading dialog appears, so nothing is sent. Only the name
     * is trimmed; the other texts go as typed.
     */
    public void updateProfileClick(View v) {
        if (!this.isNameValid()) {
            return;
        }

        showLoadingDialog();

        Map<String, String> params = new HashMap<>();

        String name = eName.getText().toString();
        String aboutMe = eAboutMe.getText().toString();
        String homeTown = eHometown.getText().toString();
        String university = eUnivesity.getText().toString();
        params.put("name", name.trim());
        params.put("birthdayDate", birhdayDate);
        params.put("aboutMe", aboutMe);
        params.put("homeTown", homeTown);
        params.put("university", university);

        // Picker keys are added only when non-empty, so an unset choice is left out of the request
        // rather than sent as an empty value.
        if (alcoholKey != null && !alcoholKey.isEmpty()) { params.put("alcohol", alcoholKey);}
        if (childrenKey != null && !childrenKey.isEmpty()) { params.put("children", childrenKey);}
        if (smokeKey != null && !smokeKey.isEmpty()) { params.put("smoke", smokeKey); }
        if (eyesKey != null && !eyesKey.isEmpty()) { params.put("eyesColor", eyesKey);}
        if (hairKey != null && !hairKey.isEmpty()) { params.put("hairColor", hairKey);}

        // Height and income are always sent, as 0 when nothing was saved or chosen.
        params.put("height", String.valueOf(height));

        if (intentKey != null && !intentKey.isEmpty()) { params.put("intent", intentKey);}
        if (statusKey != null && !statusKey.isEmpty()) { params.put("status", statusKey);}

        String like1 = eLike1.getText().toString();
        String like2 = eLike2.getText().toString();
        String like3 = eLike3.getText().toString();
        params.put("like[0]", like1);
        params.put("like[1]", like2);
        params.put("like[2]", like3);

        String dislike1 = eDislike1.getText().toString();
        String dislike2 = eDislike2.getText().toString();
        String dislike3 = eDislike3.getText().toString();
        params.put("dislike[0]", dislike1);
        params.put("dislike[1]", dislike2);
        params.put("dislike[2]", dislike3);

        params.put("income", String.valueOf(income));

        // Each tag is trimmed and lowercased and is sent only if it matches a key in
        // languageItems. The index comes from the tag list, so a rejected tag leaves a gap. For
        // example, tags "english", "xyz", "german" send languages[0] and languages[2].
        List<String> languages = languagesEditText.getTags();
        for (int i = 0; i < languages.size(); i++) {
            String language = languages.get(i).trim();
            if (languageItems.get(language.toLowerCase()) != null) {
                params.put("languages[" + i + "]", language.toLowerCase());
            }
        }

        // Interests
        List<String> hobbies, foods, travels, sports;
        hobbies = this.interestsKeys.get("hobbies");
        foods = this.interestsKeys.get("foods");
        travels = this.interestsKeys.get("travels");
        sports = this.interestsKeys.get("sports");

        // A category with no items is sent as one empty unindexed parameter. Otherwise each
        // non-empty item goes under its list index, so a skipped empty item leaves a gap in the
        // numbering. The same rule applies to foods, travels and sports below.
        if (hobbies.size() > 0) {
            for (int i = 0; i < hobbies.size(); i++) {
                if (!hobbies.get(i).isEmpty()) {
                    params.put("hobbies[" + i + "]", hobbies.get(i));
                }
            }
        } else {
            params.put("hobbies", "");
        }

        if (foods.size() > 0) {
            for (int i = 0; i < foods.size(); i++) {
                if (!foods.get(i).isEmpty()) {
                    params.put("foods[" + i + "]", foods.get(i));
                }
            }
        } else {
            params.put("foods", "");
        }

        if (travels.size() > 0) {
            for (int i = 0; i < travels.size(); i++) {
                if (!travels.get(i).isEmpty()) {
                    params.put("travels[" + i + "]", travels.get(i));
                }
            }
        } else {
            params.put("travels", "");
        }

        if (sports.size() > 0) {
            for (int i = 0; i < sports.size(); i++) {
                if (!sports.get(i).isEmpty()) {
                    params.put("sports[" + i + "]", sports.get(i));
                }
            }
        } else {
            params.put("sports", "");
        }

        // The loading dialog is dismissed on every outcome. After a network failure or a
        // non-successful status, the screen stays open with the edits intact.
        ApiService.getInstance().updateProfile(params, UserAccount.getInstance().getAccessToken(),
                new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dismissLoadingDialog();

                // The body is read before the status is checked, so it is consumed on every
                // response.
                String responseBody = response.body().string();

                if (response.isSuccessful()) {
                    try {
                        // The screen closes with RESULT_OK only after the reply parses as a user
                        // model. A JSONException prints its trace and leaves the form open.
                        JSONParser.parseUserModel(responseBody);
                        setResult(Activity.RESULT_OK);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Each call creates a new dialog and keeps only the latest one in loadingDialog, which is the
     * one dismissLoadingDialog closes.
     */
    private void showLoadingDialog() {
        loadingDialog = new LoadingDialog();
        loadingDialog.show(getSupportFragmentManager(), "Diag");
    }

    /**
     * dismissAllowingStateLoss lets the dismissal go through even after the activity's state has
     * been saved, which can happen while a request is still in flight. The null check covers calls
     * made before any dialog was shown.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    public void closeScreenClick(View v){
        finish();
    }

    /**
     * The tag set in setupInterests gives the category. The current list for that category goes to
     * InterestsActivity as OLD_ITEMS, and the category goes as TYPE. A tag matching none of the
     * cases sends an empty list.
     */
    private View.OnClickListener onInterestTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String tag = (String) v.getTag();

            List<String> data = new ArrayList<>();
            switch (tag) {
                case "foods" :
                    // The starting items are the current choice in interestsKeys, so a category
                    // opened again keeps the edit made before.
                    data.addAll(interestsKeys.get("foods"));
                    break;
                case "hobbies" :
                    data.addAll(interestsKeys.get("hobbies"));
                    break;
                case "travels" :
                    data.addAll(interestsKeys.get("travels"));
                    break;
                case "sports" :
                    data.addAll(interestsKeys.get("sports"));
                    break;
            }

            Intent i = new Intent(AboutMeEditActivity.this, InterestsActivity.class);
            Bundle b = new Bundle();
            b.putString("TYPE", tag);
            b.putStringArrayList("OLD_ITEMS", (ArrayList<String>) data);
            i.putExtras(b);
            startActivityForResult(i, REQ_INTERESTS);
        }
    };

    /**
     * On RESULT_OK, the list under the returned TYPE is replaced as a whole by SELECTED_ITEMS. Any
     * other result code leaves the stored interests unchanged. A TYPE outside the four categories
     * adds a new map entry, which updateProfileClick never reads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_INTERESTS) {
            if (resultCode == RESULT_OK) {

                Bundle b = data.getExtras();
                String type = b.getString("TYPE");

                ArrayList<String> selected = data.getExtras().getStringArrayList("SELECTED_ITEMS");
                interestsKeys.put(type, selected);
            }
        }
    }
}
