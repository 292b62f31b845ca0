/*
 * A wheel-style picker dialog that lets the user choose one entry of a string map. show copies the
 * map into parallel keys and values lists and shows the fragment, and onCreateDialog fills a
 * non-looping LoopView with the values. Scrolling stores the pair at the wheel's index. The save
 * button reports that pair, or the first pair if the wheel never reported a selection, and then
 * closes the dialog.
 */
package com.galbeto.kafe.CustomView;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.galbeto.kafe.CustomView.LoopView.LoopView;
import com.galbeto.kafe.CustomView.LoopView.OnItemSelectedListener;
import com.galbeto.kafe.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListSelectorDialog extends DialogFragment {


    /**
     * Callback for the picked pair; selectedItem receives the key together with its display value.
     */
    public interface listSelectorInterface
    {
        void selectedItem(String key,String value);
        void selectorCanceled();
    }

    /**
     * Parallel lists: index i of keys belongs to index i of values.
     */
    private List<String> keys,values;
    private listSelectorInterface listSelectorInterface;
    /**
     * The last pair the wheel reported; both stay null until onItemSelected runs.
     */
    private String key,value;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made again by the system (e.g. after a rotation) without show's lists and listener:
        // there is nothing to pick from, so it closes.
        if (values == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built on the app theme with a transparent window background, so only the layout's own
        // shape shows.
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.AppTheme);
        dialog.setTitle("");
        dialog.setContentView(R.layout.list_selector);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout saveButton=dialog.findViewById(R.id.butSave);

        LoopView loopView=dialog.findViewById(R.id.loopView);
        loopView.setNotLoop();
        loopView.setItems(values);
        loopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {

                // Example: with entries a to Apple and b to Banana in that order, stopping on
                // index 1 stores b and Banana.
                key=keys.get(index);
                value=values.get(index);
            }

        });

        // Save reports at most one pair: the stored pair, else the first entry. With an empty map
        // it only closes.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //no new item was clicked set first key

                if(key != null && value!= null)
                    listSelectorInterface.selectedItem(key,value);
                else if(values.size() >0)
                    listSelectorInterface.selectedItem(keys.get(0),values.get(0));

                dismiss();
            }
        });


        // The wheel starts on the first entry, and only when there is one.
        if(values.size()>0)
            loopView.setInitPosition(0);
        return dialog;
    }

    /**
     * Entry point for callers. The lists follow the map's iteration order, which sets both the
     * wheel order and which entry counts as first.
     */
    public void show(FragmentManager fragmentManager, Map<String,String> data, listSelectorInterface listSelectorInterface)
    {
        this.listSelectorInterface=listSelectorInterface;

        keys=new ArrayList<>();
        values=new ArrayList<>();

        for(String key : data.keySet())
        {
            keys.add(key);
            values.add(data.get(key));
        }

        show(fragmentManager,"list");
    }




}
