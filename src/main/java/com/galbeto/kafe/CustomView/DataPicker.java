/*
 * Shows a list dialog of the given items and passes the text of the tapped item to a listener.
 */
package com.galbeto.kafe.CustomView;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.galbeto.kafe.Listeners.OnDataPickedListener;

public class DataPicker {


    private AlertDialog.Builder builder;


    public void show(Context context, final CharSequence[] items, final OnDataPickedListener onDataPickedListener) {

        builder = new AlertDialog.Builder(context);
        builder.setTitle("");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which is the index of the tapped row in items. The listener must be non-null,
                // and the dialog closes itself after the choice.
                onDataPickedListener.onDataPicked(items[which].toString());

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }



}
