/*
 * A dialog fragment offering two language buttons. A tap reports a fixed code to the listener
 * given by setOnButtonClicked, 0 for the English button and 1 for the Albanian one, and then
 * closes the dialog.
 */
package com.galbeto.kafe.CustomView;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.R;

public class LanguagePicker extends DialogFragment {

    private OnButtonClicked onButtonClicked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both button ids come from language_picker_layout, so the layout must contain them.
        View view=inflater.inflate(R.layout.language_picker_layout,container);

        LinearLayout englishButton=view.findViewById(R.id.butEnglish);
        LinearLayout albanianButton=view.findViewById(R.id.butAlbanian);

        englishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked.onButtonClicked(0);
                LanguagePicker.this.dismiss();
            }
        });

        albanianButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked.onButtonClicked(1);
                LanguagePicker.this.dismiss();
            }
        });

        return view;
    }

    /**
     * Must be set before the user can tap, because both click handlers call this listener
     * directly.
     */
    public void setOnButtonClicked(OnButtonClicked onButtonClicked) {
        this.onButtonClicked = onButtonClicked;
    }
}
