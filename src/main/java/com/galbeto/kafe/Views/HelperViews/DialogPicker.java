/*
 * Shows a dialog with a gallery row and a photo row, and reports a tap on either as an integer
 * code to the listener stored by setOnButtonClicked. Neither row dismisses the dialog itself.
 */
package com.galbeto.kafe.Views.HelperViews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.R;

public class DialogPicker extends DialogFragment {
    private OnButtonClicked onButtonClicked;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain both butGallery and butPhoto, because both are used without a
        // null check.
        View v = inflater.inflate(R.layout.photo_picker_layout, container);
        LinearLayout butGallery = v.findViewById(R.id.butGallery);
        LinearLayout butPhoto = v.findViewById(R.id.butPhoto);
        butGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 1 means the gallery row, as both callers read it; the listener must be set
                // before the dialog is shown.
                onButtonClicked.onButtonClicked(1);
            }
        });
        butPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 0 means the photo (camera) row.
                onButtonClicked.onButtonClicked(0);
            }
        });
        return v;
    }

    /**
     * The callback is read at click time, so setting a new one changes which listener receives
     * later taps.
     */
    public void setOnButtonClicked(OnButtonClicked onButtonClicked){
        this.onButtonClicked = onButtonClicked;
    }
}
