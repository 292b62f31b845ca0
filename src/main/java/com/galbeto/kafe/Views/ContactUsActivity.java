/*
 * Shows a contact form with the current user's name filled in, and sends the subject field and the
 * body text to the API with the user's access token. Subjects come from BaseDataHolder as
 * key-to-label pairs and are picked through ListSelectorDialog; a rateUs extra preselects the
 * ask-a-question subject. A loading dialog covers the request, and a confirmation dialog follows a
 * successful reply.
 */
package com.galbeto.kafe.Views;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galbeto.kafe.CustomView.ConfirmationDialog;
import com.galbeto.kafe.CustomView.ListSelectorDialog;
import com.galbeto.kafe.CustomView.LoadingDialog;
import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ContactUsActivity extends LocalizationActivity {

    private EditText eName, eSubject, eAbout;
    private LoadingDialog loadingDialog;

    private ListSelectorDialog subjectDialog;
    /**
     * Subject key to display label, built in onCreate from BaseDataHolder; when a key repeats, its
     * last label wins.
     */
    private Map<String, String> subjectsMap;
    /**
     * Key of the chosen subject, set by the rateUs preset or by pickSubjectClick.
     */
    private String subjectKey;
    private static final String ASK_QUESTION_CONST = "ask_a_question";

    /**
     * Boolean intent extra; when true, the form opens with the ask-a-question subject already
     * chosen.
     */
    public static final String RATE_US_CONTACT = "rateUs";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_contact_us);

        eSubject = findViewById(R.id.eSubject);
        eAbout = findViewById(R.id.eContact);
        eName = findViewById(R.id.eName);

        eName.setText(UserAccount.getInstance().getCurrentUser().getName());

        // loadSubjects must run first, because checkExtraParams reads subjectsMap.
        loadSubjects();
        checkExtraParams();
    }

    private void checkExtraParams(){

        if(getIntent().getExtras() != null) {

            boolean isRateUs = getIntent().getExtras().getBoolean(RATE_US_CONTACT,false);

            if(isRateUs){

                subjectKey = ASK_QUESTION_CONST;

                if(subjectsMap.containsKey(ASK_QUESTION_CONST)){

                    eSubject.setText(subjectsMap.get(ASK_QUESTION_CONST));

                } else {

                    // Label used when the subject list has no ask_a_question key.
                    eSubject.setText("Ask a question");
                }
            }
        }
    }

    private void loadSubjects(){

        List<BaseDataItem> subjectList = BaseDataHolder.getInstance().getSubjects();

        subjectsMap = new HashMap<>();

        for(BaseDataItem subjectItem : subjectList){

            subjectsMap.put(subjectItem.getParamName(), subjectItem.getParamValue());
        }

    }

    /**
     * Sends the subject field's visible text, not subjectKey; the callbacks run on an OkHttp
     * background thread.
     */
    public void sendContactClick(View view) {

        showLoadingDialog();

        ApiService apiService = ApiService.getInstance();

        apiService.sendContactUs(UserAccount.getInstance().getAccessToken(), eSubject.getText().toString(),
                eAbout.getText().toString(),
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        dismissLoadingDialog();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // The dialog is dismissed for any HTTP response; the confirmation is shown
                        // only when the server took the message.
                        dismissLoadingDialog();
                        response.close();

                        if (response.isSuccessful()) showNotifyDialog();
                    }
                });

    }

    public void showNotifyDialog() {

        // The title joins the header string and the current user's name; the button listener does
        // nothing, so this screen stays open.
        User user = UserAccount.getInstance().getCurrentUser();

        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setTitle(getString(R.string.contact_us_header) + ", " + user.getName());
        dialog.setText(getString(R.string.contact_us_text));
        dialog.setIconRes(R.drawable.kafe_logo);

        dialog.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int button) {

            }
        });

        dialog.setNotification(true);
        dialog.show(getSupportFragmentManager(), "Show");
    }

    /**
     * Choosing fills the field with the label and remembers its key; cancelling leaves both as
     * they were.
     */
    public void pickSubjectClick(View view) {

        subjectDialog = new ListSelectorDialog();

        subjectDialog.show(getSupportFragmentManager(), subjectsMap, new ListSelectorDialog.listSelectorInterface() {
            @Override
            public void selectedItem(String key, String value) {

                eSubject.setText(value);
                subjectKey = key;
            }

            @Override
            public void selectorCanceled() {

            }
        });
    }

    /**
     * Each call makes a new dialog, and only the latest is kept in loadingDialog.
     */
    private void showLoadingDialog() {

        loadingDialog = new LoadingDialog();
        loadingDialog.show(getSupportFragmentManager(), "Diag");
    }

    private void dismissLoadingDialog() {

        if (loadingDialog != null) {

            // dismissAllowingStateLoss is used because the reply may arrive after the activity
            // saved its state, where a plain dismiss would throw.
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    public void closeScreenClick(View view) {

        finish();
    }

}
