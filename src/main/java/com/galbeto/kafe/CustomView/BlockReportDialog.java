/*
 * Shows a full-screen dialog with two actions on one stored user: block or unblock, and report.
 * The host calls setUserId and then show. onCreateDialog loads the user row from LitePal and
 * labels the block button from the user's blocked flag. Clicks are routed by view tag. Blocking
 * passes through a confirmation dialog, then a server call, then Firebase writes, then a local
 * save. Reporting first reveals a text field and sends on the next click. A loading dialog covers
 * each network call and is dismissed from the OkHttp or Firebase callbacks.
 */
package com.galbeto.kafe.CustomView;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galbeto.kafe.Helpers.EventManager;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.MainActivity;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.litepal.crud.DataSupport;

public class BlockReportDialog extends AppCompatDialogFragment implements View.OnClickListener {
    /**
     * Loaded in onCreateDialog. Its blocked flag is flipped in memory before the server call, and
     * it drives both the button label and which Firebase branch runs.
     */
    private User user;
    private String userId;
    private TextView tvBlock;
    private EditText reportText;
    private LoadingDialog loadingDialog;
    /**
     * False until the first report click reveals the text field; a later click with non-empty text
     * sends the report.
     */
    private boolean isReportVisible = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.AppTheme);
        dialog.setTitle("");
        dialog.setContentView(R.layout.dialog_block_report);
        // The window background is cleared to transparent so only the inflated layout draws.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        LinearLayout butBlock = dialog.findViewById(R.id.butBlock);
        LinearLayout butReport = dialog.findViewById(R.id.butReport);
        reportText = dialog.findViewById(R.id.eReport);
        tvBlock = dialog.findViewById(R.id.tvBlock);

        // Tags route clicks in onClick: 0 is block or unblock, 1 is report.
        butBlock.setTag(0);
        butReport.setTag(1);

        butBlock.setOnClickListener(this);
        butReport.setOnClickListener(this);

        // findUser must run first, because checkUserBlockState reads user.
        findUser();
        checkUserBlockState();

        return dialog;
    }

    private void findUser() {
        // Needs userId set beforehand and a matching stored row, since get(0) throws on an empty
        // result; with duplicate rows the first one returned is used.
        user = DataSupport.where("userid = ?", userId).find(User.class).get(0);
    }

    private void checkUserBlockState() {
        if (getActivity() != null) {
            // Posting to the UI thread lets this also run from the Firebase completion chain;
            // isAdded skips the label update once the fragment is detached.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    if (user.isBlocked())
                        tvBlock.setText(getString(R.string.unblock));
                    else
                        tvBlock.setText(getString(R.string.block));
                }
            });
        }
    }

    /**
     * Must be called before show, because onCreateDialog queries the user by this id.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void onClick(View view) {
        int tag = (int) view.getTag();
        if (tag == 0) {
            // An unblocked user goes through a confirmation dialog first, while unblocking clears
            // the flag and calls the server at once with no confirmation.
            if (!user.isBlocked()) {
                showBlockDialog();
            } else {
                user.setBlocked(false);
                blockUnblockUser();
            }
        } else if (tag == 1) {
            if (isReportVisible) {
                // Empty text does nothing, leaving the field open for input.
                if (reportText.getText().toString().length() > 0) {
                    showLoadingDialog();
                    // The failure path only removes the spinner and shows no message.
                    ApiService.getInstance().reportUser(userId, reportText.getText().toString(), UserAccount.getInstance().getAccessToken(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            dismissLoadingDialog();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            dismissLoadingDialog();
                            response.close();
                            // OkHttp calls back off the main thread, so the confirmation is posted
                            // to the UI thread. It appears when the server took the report and the
                            // dialog is still open.
                            if (response.isSuccessful() && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isAdded()) showReportDialog();
                                    }
                                });
                            }
                        }
                    });
                }

            } else {
                // First report click: the hint is built from two string resources around the
                // user's name, then the field is shown.
                reportText.setHint(getString(R.string.report_hint1) + " " + user.getName() + ". " + getString(R.string.report_hint2));
                reportText.setVisibility(View.VISIBLE);
                isReportVisible = true;
            }
        }
    }

    public void showReportDialog(){
        // The first image URL becomes the avatar, or the placeholder icon when the list is empty;
        // the button listener does nothing, so this dialog only informs.
        List<String> imagesUrls = user.getImagesUrls();
        ConfirmationDialog confirmationDialog = new ConfirmationDialog();
        confirmationDialog.setTitle(user.getName() +" " +getString(R.string.name_report_sent_header));
        confirmationDialog.setText(getString(R.string.name_report_sent_text));
        if (imagesUrls.size() > 0) {
            confirmationDialog.setImageUrl(imagesUrls.get(0));
        } else {
            confirmationDialog.setIconRes(R.drawable.placeholder);
        }
        confirmationDialog.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int index) {
            }
        });
        confirmationDialog.setNotification(true);
        confirmationDialog.show(getFragmentManager(), "Show");
    }

    private void showBlockDialog() {
        List<String> imagesUrls = user.getImagesUrls();
        ConfirmationDialog confirmationDialog = new ConfirmationDialog();
        confirmationDialog.setTitle(getString(R.string.block) + " " + user.getName());
        confirmationDialog.setText(getString(R.string.block_confirmation1) + " " + user.getName() + "? " + getString(R.string.block_confirmation2));
        if (imagesUrls.size() > 0) {
            confirmationDialog.setImageUrl(imagesUrls.get(0));
        } else {
            confirmationDialog.setIconRes(R.drawable.placeholder);
        }
        confirmationDialog.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int index) {
                // Runs for whatever button index is passed, since index is not checked.
                user.setBlocked(true);
                blockUnblockUser();
            }
        });
        confirmationDialog.show(getFragmentManager(), "Show");
    }

    private void blockUnblockUser() {
        showLoadingDialog();
        // The same blockUser call is made for both directions; the target state exists only in the
        // user's flag, which picks the Firebase branch below.
        ApiService.getInstance().blockUser(userId, UserAccount.getInstance().getAccessToken(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
                // Firebase writes and the local save happen only after a successful server reply;
                // any other status just removes the spinner and leaves the stored row unsaved.
                if (response.isSuccessful()) {
                    blockUserOnFirebase(user.isBlocked(), new OnComplete() {
                        @Override
                        public void onComplete() {
                            dismissLoadingDialog();
                            // Persists the flipped flag only now, after both the server and
                            // Firebase steps have completed.
                            user.saveUser();
                            if(!user.isBlocked()){
                                checkUserBlockState();
                                dismissAllowingStateLoss();
                            }
                            else{
                                // After a block, MainActivity is started and finishAffinity closes
                                // the current task's activities, so the app restarts from
                                // MainActivity.
                                if(getActivity() != null){
                                    startActivity(new Intent(getActivity(), MainActivity.class));
                                    getActivity().finishAffinity();
                                }

                            }

                        }
                    });
                } else {
                    dismissLoadingDialog();
                }
            }
        });
    }

    /**
     * Lets blockUserOnFirebase hand completion back to the server callback in blockUnblockUser.
     */
    private interface OnComplete {
        void onComplete();
    }

    /**
     * Blocking clears the users_room_state entry, then sets blockedRooms to true, then fires the
     * "block_user" event. Unblocking only deletes the blockedRooms entry. The task result is never
     * checked, so onComplete runs whether the writes succeed or fail.
     */
    private void blockUserOnFirebase(boolean blockUser, final OnComplete onComplete) {
        if (blockUser) {
            FirebaseDatabase.getInstance().getReference().child("users_room_state").child(UserAccount.getInstance().getId()).child(userId).setValue(null).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    FirebaseDatabase.getInstance().getReference().child("blockedRooms").child(UserAccount.getInstance().getId()).child(userId).setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            EventManager.getInstance().notifyEventCompleted("block_user", userId);
                            onComplete.onComplete();
                        }
                    });

                }
            });

        } else {
            FirebaseDatabase.getInstance().getReference().child("blockedRooms").child(UserAccount.getInstance().getId()).child(userId).setValue(null).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    onComplete.onComplete();
                }
            });

        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The tag argument is ignored and the fragment is added untagged; commitAllowingStateLoss
        // avoids the exception a normal commit throws after the host's state is saved.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, null);
        ft.commitAllowingStateLoss();
    }

    private void showLoadingDialog() {
        // Each call replaces the field, so only the most recent loading dialog can later be
        // dismissed.
        loadingDialog = new LoadingDialog();
        loadingDialog.show(getFragmentManager(), "Diag");
    }

    private void dismissLoadingDialog() {
        // Null when no request has started yet; dismissAllowingStateLoss is used because network
        // callbacks can arrive after the host's state is saved.
        if (loadingDialog != null)
            loadingDialog.dismissAllowingStateLoss();
    }
}
