/*
 * Reads the photo URL list and start index from the launching intent's extras, gives the list to a
 * FullPhotosAdapter inside a ViewPager and then jumps to the start page.
 */
package com.galbeto.kafe.Views;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.galbeto.kafe.Adapters.FullPhotosAdapter;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.R;

import java.util.ArrayList;

/**
 * Full-screen, zoomable pager over the photo URLs passed in the extra "urls", opened on the page
 * given by the extra "pos".
 */
public class FullPhotoActivity extends LocalizationActivity {

    public static final String URLS = "urls";
    public static final String POSITION = "pos";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_photo);

        Bundle extras = getIntent().getExtras();
        ArrayList<String> urls = extras.getStringArrayList(URLS);
        // getInt gives 0 when "pos" is absent, so the pager then opens on the first photo.
        int position = extras.getInt(POSITION);

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FullPhotosAdapter(this, urls));
        // Done after setAdapter, so the page at that index exists.
        viewPager.setCurrentItem(position);
    }

    public void closeScreenClick(View view) {
        finish();
    }
}
