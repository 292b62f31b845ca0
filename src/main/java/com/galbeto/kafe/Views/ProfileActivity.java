/*
 * Shows a fixed list of three remote image URLs in a ViewPager using PhotosAdapter. A circle
 * indicator tracks the current page, and the edit action opens AboutMeEditActivity.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.galbeto.kafe.Adapters.PhotosAdapter;
import com.galbeto.kafe.CustomView.CircleIndicator;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.R;

import java.util.ArrayList;

public class ProfileActivity extends LocalizationActivity {

    private ArrayList<String> images;

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.activity_profile);

        // The adapter receives these URLs as they are; nothing here loads them from the user
        // account.
        images = new ArrayList<>();
        images.add("http://geeksnation.org/wp-content/uploads/2016/10/Most-Beautiful-Girl.jpg");
        images.add("http://geeksnation.org/wp-content/uploads/2016/10/Beautiful-Girl.jpg");
        images.add("http://i4.mirror.co.uk/incoming/article9654372.ece/ALTERNATES/s615/lestina.jpg");

        ViewPager viewPager = findViewById(R.id.viewPager);
        CircleIndicator circleIndicator = findViewById(R.id.circleIndicator);

        viewPager.setAdapter(new PhotosAdapter(getApplicationContext(), images));
        // The indicator is linked only after the adapter is set, so it can read the page count.
        circleIndicator.setViewPager(viewPager);
    }

    public void showProfileEditClick(View view) {
        Intent intent = new Intent(this, AboutMeEditActivity.class);
        startActivity(intent);
    }
}
