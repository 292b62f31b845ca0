/*
 * Lists the status options from the base data as rows and lets the user pick one, highlighting
 * only the latest tap. Continuing requires a choice; it stores the choice's display text on the
 * current user and persists that user's row by account id. Skipping stores nothing. Both paths
 * open BasicIntentActivity, which later maps the stored text to a key when it sends the profile.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.R;

import java.util.ArrayList;

public class BasicStatusActivity extends LocalizationActivity implements View.OnClickListener {
    private LinearLayout answersHolder;
    private ArrayList<String> statusNames;
    private String selectedStatus;
    private View lastView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_status);
        answersHolder = findViewById(R.id.answerContentView);
        addAnswers();
    }

    private void addAnswers(){
        statusNames = new ArrayList<>();
        for (BaseDataItem item: UserAccount.getInstance().getBaseDataHolder().getStatus() ) {
            statusNames.add(item.getParamValue());
        }

        for (int i = 0; i < statusNames.size(); i++ ) {
            View answerItem = getLayoutInflater().inflate(R.layout.answer_item, null);
            LinearLayout ll = answerItem.findViewById(R.id.layoutContent);
            ((TextView)answerItem.findViewById(R.id.contentName)).setText(statusNames.get(i));
            // The index tag lets onClick look the row's text up in statusNames.
            ll.setTag(i);
            ll.setOnClickListener(this);
            answersHolder.addView(answerItem);
        }
    }

    public void showIntentScreen(View view){
        if (selectedStatus != null){
            startActivity(new Intent(this, BasicIntentActivity.class));
            // Stores the display text, not a key; BasicIntentActivity converts it with
            // BaseDataHolder.getItemKey when it builds the request.
            UserAccount.getInstance().getCurrentUser().setStatus(selectedStatus);
            UserAccount.getInstance().getCurrentUser().updateAll("id = ?", UserAccount.getInstance().getId());
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.pls_fill_all_fields), Toast.LENGTH_SHORT).show();
        }

    }

    public void showIntentScreenSkipClick(View view) {
        startActivity(new Intent(this, BasicIntentActivity.class));
    }


    /**
     * Clears the previous highlight, maps the index tag to statusNames and highlights the tapped
     * row, so only one row is selected.
     */
    @Override
    public void onClick(View v) {
        if (lastView != null)
            lastView.setBackgroundResource(R.drawable.basic_button_unselected);
        Integer index = (Integer) v.getTag();
        selectedStatus = statusNames.get(index);
        v.setBackgroundResource(R.drawable.basic_button_selected);
        lastView = v;
    }
}
