/*
 * Collects the current user's hair color, eye color and height, writes them to the stored user
 * record, and then opens the status screen. The hair and eye option maps are built from the shared
 * base data when the screen is created. Each picker dialog reads its map, keeps the chosen code in
 * a field and shows the chosen label. The seek bar keeps the height field in step with its value.
 * The continue handler checks those three fields and, if they pass, copies them onto the current
 * user and saves it by its id.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.galbeto.kafe.CustomView.ListSelectorDialog;
import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasycPhysycalActivity extends LocalizationActivity {

    /**
     * Whole centimetres taken from the seek bar, and 0 until the bar first reports a value.
     */
    private int height = 0;

    /**
     * These hold the codes of the picked colors and stay null until a pick is made, which the
     * continue check relies on.
     */
    private String eyesColor;
    private String hairColor;

    /**
     * Both maps are keyed by param name with the param value as the entry. A duplicate name keeps
     * only its last value, and HashMap keeps no item order.
     */
    private Map<String, String> hairItems;
    private Map<String, String> eyeItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_physical_appearence);

        // The maps must exist before any picker click, because both click handlers pass them to
        // the dialog as they are.
        setupHairEyeViews();
        setupHeightSeekBar();
    }

    public void setupHairEyeViews(){

        List<BaseDataItem> hairItem = BaseDataHolder.getInstance().getHairColors();
        hairItems = new HashMap<>();

        List<BaseDataItem> eyesItem = BaseDataHolder.getInstance().getEyeColors();
        eyeItems = new HashMap<>();

        for (BaseDataItem hair:hairItem){
            hairItems.put(hair.getParamName(), hair.getParamValue());
        }
        for (BaseDataItem eye:eyesItem) {
            eyeItems.put(eye.getParamName(), eye.getParamValue());
        }

    }

    private void setupHeightSeekBar() {
        CrystalSeekbar seekbar = findViewById(R.id.seekBar);
        final TextView heightText = findViewById(R.id.tvHeight);

        seekbar.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number height) {

                // intValue drops any fraction, so a value of 172 shows as "172 cm".
                BasycPhysycalActivity.this.height = height.intValue();
                heightText.setText(BasycPhysycalActivity.this.height+" cm");
            }
        });
    }

    public void pickHairClick(View view){
        ListSelectorDialog listSelectorDialog = new ListSelectorDialog();
        // Only the code is kept for saving and the label goes only to the TextView. Cancelling
        // leaves any earlier choice in place.
        listSelectorDialog.show(getSupportFragmentManager(), hairItems, new ListSelectorDialog.listSelectorInterface() {
            @Override
            public void selectedItem(String code, String value) {
                hairColor = code;
                TextView hair = findViewById(R.id.tvHair);
                hair.setText(value);

            }

            @Override
            public void selectorCanceled() {

            }
        });

    }

    public void pickEyesClick(View view){
        ListSelectorDialog listSelectorDialog = new ListSelectorDialog();
        listSelectorDialog.show(getSupportFragmentManager(), eyeItems, new ListSelectorDialog.listSelectorInterface() {
            @Override
            public void selectedItem(String code, String value) {
                eyesColor = code;
                TextView eyes = findViewById(R.id.tvEyes);
                eyes.setText(value);

            }

            @Override
            public void selectorCanceled() {

            }
        });

    }

    public void showStatusScreenClick(View view){
        // A height of exactly 100 counts as not filled in, as does a color that is still null. For
        // example, height 100 with both colors picked still shows the toast and saves nothing.
        if (this.height == 100 || hairColor == null || eyesColor == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.pls_fill_all_fields), Toast.LENGTH_SHORT).show();
            return;
        }

        UserAccount.getInstance().getCurrentUser().setHairColor(hairColor);
        UserAccount.getInstance().getCurrentUser().setEyesColor(eyesColor);
        // Height 100 has already returned above, so this stores the height as its decimal string,
        // e.g. 172 becomes "172".
        UserAccount.getInstance().getCurrentUser().setHeight(this.height == 100 ? String.valueOf(0) : String.valueOf(this.height));

        // This persists the fields set above to the record whose id matches the account id, so the
        // three setters must run first.
        UserAccount.getInstance().getCurrentUser().updateAll("id = ?", UserAccount.getInstance().getId());

        startActivity(new Intent(this, BasicStatusActivity.class));
    }

    /**
     * Skipping saves nothing and goes to the status screen as well.
     */
    public void showStatusScreenSkipClick(View view){
        startActivity(new Intent(this, BasicStatusActivity.class));
    }

}
