/*
 * Full-screen dialog that lets the user choose a popularity order, a location and optional start
 * and end dates with a before/after mode, and turns these into a query string of "&name=value"
 * pairs. The pickers and date dialogs only update fields of this fragment. Nothing is built until
 * Apply is pressed; then the query is assembled from those fields and handed to the
 * EventQueryListener. The listener has to be set with setEventQueryListener before Apply, because
 * with no listener Apply neither delivers the query nor closes the dialog.
 */
package com.galbeto.kafe.Views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.galbeto.kafe.CustomView.CasePickerView;
import com.galbeto.kafe.CustomView.PickDateDialog;
import com.galbeto.kafe.Listeners.EventQueryListener;
import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.R;

public class EventFilterDialog extends AppCompatDialogFragment{

    private TextView tvSDate;
    private TextView tvEDate;
    private EventQueryListener eventQueryListener;

    /**
     * Empty until the popularity picker's listener sets it. While it is empty, Apply sends
     * "&popularity=" with no value.
     */
    private String popularityVal = "";
    /**
     * Dates are kept as day/month/year strings built in datePickListener; an empty string means no
     * date was picked.
     */
    private String sDate = "";
    private String eDate = "";
    private String location = "";

    private String query = "";
    /**
     * True selects the *Less parameter names and false the *More ones. It starts as "before",
     * which matches the date picker's initial selection.
     */
    private boolean isTimeBefoure = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog appCompatDialog = new AppCompatDialog(getActivity(), R.style.AppTheme);
        appCompatDialog.setTitle("");
        appCompatDialog.setContentView(R.layout.event_filters);
        tvSDate = appCompatDialog.findViewById(R.id.tvPickSDate);
        tvEDate = appCompatDialog.findViewById(R.id.tvPickEDate);
        ImageButton backButton = appCompatDialog.findViewById(R.id.butBack);
        CasePickerView enabledPicker = appCompatDialog.findViewById(R.id.csEnabled);
        CasePickerView popularityPicker = appCompatDialog.findViewById(R.id.csPopularity);
        CasePickerView datePicker = appCompatDialog.findViewById(R.id.csDate);
        EditText eLocation = appCompatDialog.findViewById(R.id.eLocation);

        LinearLayout butSetSDate = appCompatDialog.findViewById(R.id.butPickSDay);
        LinearLayout butSetEDate = appCompatDialog.findViewById(R.id.butPickEDay);
        Button butApply = appCompatDialog.findViewById(R.id.butApply);

        // Both date rows share one listener, which tells them apart by view id.
        butSetSDate.setOnClickListener(datePickListener);
        butSetEDate.setOnClickListener(datePickListener);

        butApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String locationFilter = eLocation.getText().toString();
                // Reset on every Apply, so pressing it again does not append to the previous
                // query.
                query = "";
                // Always added first, even when empty, so the result always begins with
                // "&popularity=".
                query += ("&popularity=" + popularityVal);
                // The location is added only when the field is not empty, and the text goes in
                // encoded as typed.
                if(!locationFilter.isEmpty()) {
                    query += ("&location=" + Uri.encode(locationFilter));
                }

                // "Before" uses the *Less names and "after" uses the *More names. Each date is
                // added only if it has been picked, e.g. "&popularity=1&startTimeLess=5/3/2024".
                if(isTimeBefoure){
                    if(!sDate.isEmpty()) {
                        query += ("&startTimeLess=" + sDate);
                    }
                    if(!eDate.isEmpty()) {
                        query += ("&endTimeLess=" + eDate);
                    }
                } else {
                    if(!sDate.isEmpty()) {
                        query += ("&startTimeMore=" + sDate);
                    }
                    if(!eDate.isEmpty()) {
                        query += ("&endTimeMore=" + eDate);
                    }
                }

                // With no listener the query is built but dropped, and the dialog stays open.
                if(eventQueryListener != null) {
                    eventQueryListener.onQueryCreated(query);
                    dismiss();
                }
            }
        });

        popularityPicker.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int stat) {
                // Index 0, the left item, means most popular ("1"); index 1, the right item, means
                // least popular ("-1"). Any other index leaves the value unchanged.
                switch (stat){
                    case 0:
                        popularityVal = "1";
                        break;
                    case 1:
                        popularityVal = "-1";
                        break;
                }
            }
        });

        datePicker.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int stat) {
                // 0 is the left "before" item and 1 the right "after" item; any other value leaves
                // the mode as it was.
                switch (stat){
                    case 0:
                        isTimeBefoure = true;
                        break;
                    case 1:
                        isTimeBefoure = false;
                        break;
                }
            }
        });

        // The enabled picker gets labels and a selection but no listener, so its on/off state has
        // no effect on the query.
        enabledPicker.setLeftItemText(getString(R.string.on));
        enabledPicker.setRightItemText(getString(R.string.off));
        enabledPicker.setSelected(0);


        popularityPicker.setLeftItemText(getString(R.string.most_popular));
        popularityPicker.setRightItemText(getString(R.string.non_popular));
        popularityPicker.setSelected(0);

        datePicker.setLeftItemText(getString(R.string.before));
        datePicker.setRightItemText(getString(R.string.after));
        datePicker.setSelected(0);

        // Back closes the dialog without calling the listener, so choices made here are discarded.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return appCompatDialog;
    }

    public void setEventQueryListener(EventQueryListener eventQueryListener) {
        this.eventQueryListener = eventQueryListener;
    }


    /**
     * The field initializer runs before onCreateDialog, so this listener already exists when the
     * date rows are wired to it.
     */
    private View.OnClickListener datePickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.butPickSDay) {
                PickDateDialog pickStartDateDialog = new PickDateDialog();
                pickStartDateDialog.setPickListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // Stored as day/month/year, with month zero-based. For example, 2024, 2, 5
                        // (5 March) gives "5/3/2024".
                        sDate = dayOfMonth + "/" + (month + 1) + "/" + year;
                        tvSDate.setText(sDate);
                    }
                });
                // Each press opens a new PickDateDialog. Picking a date overwrites any earlier
                // start date and updates tvSDate.
                pickStartDateDialog.show(getFragmentManager(),"Show");
            } else if (viewId == R.id.butPickEDay) {
                PickDateDialog pickEndDateDialog = new PickDateDialog();
                pickEndDateDialog.setPickListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // Uses the same day/month/year format as the start date. For example, year
                        // 2024, month 11, day 1 gives "1/12/2024".
                        eDate = dayOfMonth + "/" + (month + 1) + "/" + year;
                        tvEDate.setText(eDate);
                    }
                });
                pickEndDateDialog.show(getFragmentManager(),"Show");
            }
        }
    };

}
