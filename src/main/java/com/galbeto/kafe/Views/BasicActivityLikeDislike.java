/*
 * Shows one screen whose button opens MainActivity and calls finishAffinity, which closes this
 * activity and those below it in the task so Back does not return here.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galbeto.kafe.MainActivity;
import com.galbeto.kafe.R;

public class BasicActivityLikeDislike  extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_like);
    }

    public void showMainActivityClick(View view){
        startActivity(new Intent(this, MainActivity.class));
        finishAffinity();
    }
}
