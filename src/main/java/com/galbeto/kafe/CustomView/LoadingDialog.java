/*
 * A full-screen dialog fragment that shows the loading layout. It overrides show so that it is
 * added through its own transaction.
 */
package com.galbeto.kafe.CustomView;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galbeto.kafe.R;

public class LoadingDialog extends AppCompatDialogFragment implements View.OnClickListener
{
    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public LoadingDialog() {
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Styled with AppTheme and given a blank title, so only the loading layout shows.
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.AppTheme);
        dialog.setTitle("");
        dialog.setContentView(R.layout.dialog_loading_layout);


        return dialog;

    }

    @Override
    public void onClick(View view)
    {

        switch (view.getId())
        {

        }

    }

    /**
     * Ignores the tag argument and adds the fragment with no tag. It commits while allowing state
     * loss, so showing it after the activity has saved its state does not throw.
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag) {

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, null);
        ft.commitAllowingStateLoss();

    }
}
