/*
 * Lets the signed-in user manage up to five profile photos, one per slot from im1 to im5. The user
 * can highlight slots to swap photos or make one primary, replace a slot with a photo that is
 * picked, compressed, cropped and uploaded, or delete a photo after confirming. All three paths
 * send the request through ApiService with the account's access token. A successful response is
 * passed to JSONParser.parseUserModel, the result is set to OK, and init(true) relaunches the
 * screen so every slot is rebuilt. State shared across these paths lives in imageUrls,
 * highlitedItems and selectedIndex.
 */
package com.galbeto.kafe.Views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.kafe.CustomView.ConfirmationDialog;
import com.galbeto.kafe.CustomView.LoadingDialog;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.Utils.BitmapUtils.EasyImage.DefaultCallback;
import com.galbeto.kafe.Utils.BitmapUtils.EasyImage.EasyImage;
import com.galbeto.kafe.Views.HelperViews.DialogPicker;
import com.yalantis.ucrop.UCrop;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

public class PhotoEditActivity extends LocalizationActivity implements View.OnClickListener {

    private ImageButton butSwap;
    private TextView toolbarTitle;

    private ImageView im1;
    private ImageView im2;
    private ImageView im3;
    private ImageView im4;
    private ImageView im5;

    private ImageButton ib1;
    private ImageButton ib2;
    private ImageButton ib3;
    private ImageButton ib4;
    private ImageButton ib5;

    /**
     * Slot (0 to 4) the user last tapped to replace. It must outlive the trips through the picker
     * and crop activities, because the upload in onActivityResult reads it only after they return.
     */
    private int selectedIndex;
    /**
     * Request code sent with the storage and camera permission request; onRequestPermissionsResult
     * does not check it.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1230;

    /**
     * The current user's photo URLs in slot order. A position here is the same number as a delete
     * button's tag and as a highlight string.
     */
    private List<String> imageUrls;
    private LoadingDialog loadingDialog;
    /**
     * Highlighted slots kept as decimal strings "0" to "4" in the order they were tapped;
     * checkSelectedPhotosState keeps at most two of them.
     */
    private List<String> highlitedItems;

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.activity_edit_photo);
        init(false);
    }

    /**
     * With false, builds the screen in place. With true, starts a fresh copy of this activity and
     * finishes the current one. Server callbacks use true so that slots, highlights and delete
     * buttons all start over.
     */
    public void init(boolean restartFlag) {
        if (!restartFlag) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The order matters: bindViews sets the view fields that the next two calls
                    // use, and showDeleteButtons counts the imageUrls list that loadPhotos fills.
                    bindViews();
                    loadPhotos();
                    showDeleteButtons();
                }
            });
        } else {
            // Restart the activity so that all views are reset after photo updates
            Intent intent = new Intent(this, PhotoEditActivity.class);
            startActivity(intent);
            finish();
        }

    }

    private void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }

    public void bindViews() {
        butSwap = findViewById(R.id.butSwapPhotos);
        toolbarTitle = findViewById(R.id.toolbarTitle);

        im1 = findViewById(R.id.im1);
        im2 = findViewById(R.id.im2);
        im3 = findViewById(R.id.im3);
        im4 = findViewById(R.id.im4);
        im5 = findViewById(R.id.im5);

        ib1 = findViewById(R.id.ib1);
        ib2 = findViewById(R.id.ib2);
        ib3 = findViewById(R.id.ib3);
        ib4 = findViewById(R.id.ib4);
        ib5 = findViewById(R.id.ib5);

        // Hidden at first; showDeleteButtons then sets each one to GONE or VISIBLE based on the
        // photo count.
        ib1.setVisibility(View.INVISIBLE);
        ib2.setVisibility(View.INVISIBLE);
        ib3.setVisibility(View.INVISIBLE);
        ib4.setVisibility(View.INVISIBLE);
        ib5.setVisibility(View.INVISIBLE);

        im1.setImageDrawable(null);
        im2.setImageDrawable(null);
        im3.setImageDrawable(null);
        im4.setImageDrawable(null);
        im5.setImageDrawable(null);

        // onClick reads these tags as positions in imageUrls, so the tag of each button must match
        // its slot number.
        ib1.setTag(0);
        ib2.setTag(1);
        ib3.setTag(2);
        ib4.setTag(3);
        ib5.setTag(4);

        ib1.setOnClickListener(this);
        ib2.setOnClickListener(this);
        ib3.setOnClickListener(this);
        ib4.setOnClickListener(this);
        ib5.setOnClickListener(this);
    }

    public void loadPhotos() {

        // Reloads the URL list and clears all highlights on every run, so a rebuilt screen begins
        // with nothing selected.
        imageUrls = UserAccount.getInstance().getCurrentUser().getImagesUrls();
        highlitedItems = new ArrayList<>();


        // Position i fills slot i+1. For example, three URLs fill im1, im2 and im3 and leave im4
        // and im5 empty.
        for (int i = 0; i < imageUrls.size(); i++) {
            ImageView imageView = null;
            switch (i) {
                case 0:
                    imageView = im1;
                    break;
                case 1:
                    imageView = im2;
                    break;
                case 2:
                    imageView = im3;
                    break;
                case 3:
                    imageView = im4;
                    break;
                case 4:
                    imageView = im5;
                    break;
            }
            loadImageFromUrl(imageUrls.get(i), imageView, 300, i);
        }
    }

    private void showDeleteButtons() {

        ib1.setVisibility(View.GONE);
        ib2.setVisibility(View.GONE);
        ib3.setVisibility(View.GONE);
        ib4.setVisibility(View.GONE);
        ib5.setVisibility(View.GONE);

        // No case handles position 0, so the first photo never gets a delete button. For example,
        // with three URLs only ib2 and ib3 become visible.
        for (int i = 0; i < imageUrls.size(); i ++) {
            switch (i) {
                case 1:
                    ib2.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    ib3.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    ib4.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    ib5.setVisibility(View.VISIBLE);
                    break;
            }
        }

    }

    /**
     * Glide decodes each image to a 300 by 300 bitmap. The click listener is attached only to
     * slots that receive a URL, so empty slots never toggle a highlight.
     */
    private void loadImageFromUrl(String url, ImageView im, int imageSize, int pos) {
        RequestOptions options = new RequestOptions();
        options.override(imageSize, imageSize);
        Glide.with(this).asBitmap()
                .load(url)
                .apply(options)
                .into(im);

        im.setOnClickListener(onImageSelectedClick);
    }

    // Highlited logic
    private View.OnClickListener onImageSelectedClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.im1:
                    if (highlitedItems.contains("0")) {
                        // Passing a String selects List.remove(Object), which removes the value
                        // "0". An int would remove by position instead.
                        highlitedItems.remove("0");
                        setItemSelected(false, R.id.is1);
                    }
                    else {
                        highlitedItems.add("0");
                        setItemSelected(true, R.id.is1);
                    }
                    checkSelectedPhotosState("0");
                    break;
                case R.id.im2:
                    if (highlitedItems.contains("1")) {
                        highlitedItems.remove("1");
                        setItemSelected(false, R.id.is2);
                    }
                    else {
                        highlitedItems.add("1");
                        setItemSelected(true, R.id.is2);
                    }
                    checkSelectedPhotosState("1");
                    break;
                case R.id.im3:
                    if (highlitedItems.contains("2")) {
                        highlitedItems.remove("2");
                        setItemSelected(false, R.id.is3);
                    }
                    else {
                        highlitedItems.add("2");
                        setItemSelected(true, R.id.is3);
                    }
                    checkSelectedPhotosState("2");
                    break;
                case R.id.im4:
                    if (highlitedItems.contains("3")) {
                        highlitedItems.remove("3");
                        setItemSelected(false, R.id.is4);
                    }
                    else {
                        highlitedItems.add("3");
                        setItemSelected(true, R.id.is4);
                    }
                    checkSelectedPhotosState("3");
                    break;
                case R.id.im5:
                    if (highlitedItems.contains("4")) {
                        highlitedItems.remove("4");
                        setItemSelected(false, R.id.is5);
                    }
                    else {
                        highlitedItems.add("4");
                        setItemSelected(true, R.id.is5);
                    }
                    checkSelectedPhotosState("4");
                    break;
            }

        }
    };

    private void setItemSelected(boolean selected, int viewId) {
        findViewById(viewId).setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    // We can allow select only 2 photos at the same time.
    // More ? not allowed
    private void checkSelectedPhotosState(String index) {

        // The loop below removes items from highlitedItems, so it walks a copy; removing from the
        // list while iterating it directly would throw ConcurrentModificationException.
        List<String> highlightedCopy = new ArrayList<>();
        highlightedCopy.addAll(highlitedItems);

        // A third highlight clears every other one and keeps only the slot just tapped. For
        // example, with "1" and "3" highlighted, tapping slot "4" leaves only "4".
        if (highlitedItems.size() > 2) {
            for (String slot : highlightedCopy) {
                if (!slot.equals(index)) {
                    // Allow only two photos simultaneously
                    switch (slot) {
                        case "0":
                            highlitedItems.remove("0");
                            setItemSelected(false, R.id.is1);
                            break;
                        case "1":
                            highlitedItems.remove("1");
                            setItemSelected(false, R.id.is2);
                            break;
                        case "2":
                            highlitedItems.remove("2");
                            setItemSelected(false, R.id.is3);
                            break;
                        case "3":
                            highlitedItems.remove("3");
                            setItemSelected(false, R.id.is4);
                            break;
                        case "4":
                            highlitedItems.remove("4");
                            setItemSelected(false, R.id.is5);
                            break;
                    }
                }
            }
        }

        if (highlitedItems.size() > 0) {
            // We have something
            butSwap.setVisibility(View.VISIBLE);

            // UI LOGIC
            if (highlitedItems.size() == 1) {
                // We have something, set "Make primary photo"
                if (!highlitedItems.get(0).equals("0")) {
                    butSwap.setImageResource(R.drawable.primary_photo_icon);
                }
                else {
                    // This is our main photo. We cant swap anything here
                    // Just set default title
                    butSwap.setVisibility(View.GONE);
                }

                setToolbarTitle(getString(R.string.edit_photos));

            }
            else {
                // Otherwise set
                butSwap.setImageResource(R.drawable.swap_photos_icon);
                setToolbarTitle(getString(R.string.swap_photos));
            }
        }
        else {
            // Nothing selected
            setToolbarTitle(getString(R.string.edit_photos));
            butSwap.setVisibility(View.GONE);
        }
    }

    // UI CLICKS
    public void uploadPhotoClick(View view) {

        // Records which slot to replace before any permission prompt or picker opens.
        switch (view.getId()) {
            case R.id.im1:
                selectedIndex = 0;
                break;
            case R.id.im2:
                selectedIndex = 1;
                break;
            case R.id.im3:
                selectedIndex = 2;
                break;
            case R.id.im4:
                selectedIndex = 3;
                break;
            case R.id.im5:
                selectedIndex = 4;
                break;
        }

        // Only opens the picker when both permissions are already granted. Otherwise it requests
        // them, and the picker opens on a later tap.
        if (checkCameraAndStoragePermission()) {
            pickImage();
        } else requestPermissions();
    }

    /**
     * One highlighted slot is swapped with slot 0, which makes it primary. Two highlighted slots
     * are swapped with each other. For example, ["3"] sends imageUrls[3] and imageUrls[0], and
     * ["1","4"] sends imageUrls[1] and imageUrls[4].
     */
    public void swapImagesClick(View view) {

        String first = "";
        String second = "";

        if (highlitedItems.size() == 1) {
            int firstIndex = Integer.parseInt(highlitedItems.get(0));
            first = imageUrls.get(firstIndex);
            second = imageUrls.get(0);

        }

        // Two photos to swap
        if (highlitedItems.size() == 2) {
            int firstIndex = Integer.parseInt(highlitedItems.get(0));
            int secondIndex = Integer.parseInt(highlitedItems.get(1));

            first = imageUrls.get(firstIndex);
            second = imageUrls.get(secondIndex);

        }

        ApiService.getInstance().swapImages(first, second, UserAccount.getInstance().getAccessToken(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once, before the status check; an OkHttp response body can only
                // be consumed one time.
                String responseString = response.body().string();
                if (response.isSuccessful()) {

                    try {
                        JSONParser.parseUserModel(responseString);
                        setResult(RESULT_OK);  // Save for ui refresh in parent activity
                        init(true);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Button index 0 opens the camera and index 1 opens the gallery. The dialog is dismissed after
     * either choice. The 0 passed to EasyImage comes back as the type argument of its callbacks.
     */
    public void pickImage() {
        DialogPicker dialogPicker = new DialogPicker();
        dialogPicker.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int index) {
                if (index == 0) {
                    EasyImage.openCamera(PhotoEditActivity.this, 0);
                } else if (index == 1) {
                    EasyImage.openGallery(PhotoEditActivity.this, 0);
                }
                dialogPicker.dismiss();
            }
        });

        dialogPicker.show(getSupportFragmentManager(), "");
    }

    // In matters of security, always good to check if we have permissions before starting something
    private boolean checkCameraAndStoragePermission() {
        // Returns true only when both storage write and camera permissions are granted.
        return ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                MY_PERMISSIONS_REQUEST
        );
    }

    /**
     * Nothing is sent until the user confirms. showDeletingDialog shows the loading dialog just
     * before this request runs, and the caller's callback must dismiss it.
     */
    private void deleteImage(String imageUrl, Callback callback) {
        showDeletingDialog(index -> {
            ApiService.getInstance().deleteImage(
                    imageUrl,
                    UserAccount.getInstance().getAccessToken(),
                    callback
            );
        });
    }

    /**
     * Uploads the file into the slot given by the index string, authenticated with the current
     * access token.
     */
    private void uploadImage(String index, File file ,Callback callback) {
        ApiService.getInstance().uploadImage(
                index,
                file,
                UserAccount.getInstance().getAccessToken(),
                callback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets RESULT_OK on every pause, so the calling activity receives OK even when nothing
        // changed.
        setResult(RESULT_OK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picking is a two-step round trip through this method. EasyImage handles the picker
        // result first and starts UCrop. UCrop then returns here with REQUEST_CROP, which triggers
        // the upload.
        super.onActivityResult(requestCode, resultCode, data);
        // Start Crop activity to resize photo
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {

            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                e.printStackTrace();
            }

            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {

                try {
                    // Only the first picked file is used. It is compressed before cropping.
                    File compressedFile = new Compressor(PhotoEditActivity.this).compressToFile(imageFiles.get(0));
                    // The compressed file is both the crop source and the destination, so the crop
                    // overwrites it. The result is capped at 640 by 640.
                    UCrop.of(Uri.fromFile(compressedFile), Uri.fromFile(compressedFile))
                            .withMaxResultSize(640, 640)
                            .start(PhotoEditActivity.this);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
                // A cancelled camera shot can still leave a file on disk; that leftover file is
                // deleted here.
                if (source == EasyImage.ImageSource.CAMERA) {
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(PhotoEditActivity.this);
                    if (photoFile != null) photoFile.delete();
                }
            }
        });

        // The crop result URI points to the file for the slot saved in selectedIndex.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(data);
            showLoadingDialog();
            uploadImage(String.valueOf(selectedIndex), new File(resultUri.getPath()), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    dismissLoadingDialog();
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    String resp = response.body().string();
                    dismissLoadingDialog();
                    if (response.isSuccessful()) {
                        try {
                            JSONParser.parseUserModel(resp);
                            setResult(RESULT_OK);  // Save for ui refresh in parent activity
                            init(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        } else if (resultCode == UCrop.RESULT_ERROR) {
            // Shows a short error toast when cropping fails. Dismissing the loading dialog has no
            // effect if the dialog was never created.
            UCrop.getError(data);
            dismissLoadingDialog();
            Toast.makeText(getApplicationContext(), "Cant handle image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call creates a new dialog and replaces the stored reference, so dismissLoadingDialog
     * only closes the most recent one.
     */
    private void showLoadingDialog() {
        loadingDialog = new LoadingDialog();
        loadingDialog.show(getSupportFragmentManager(), "Diag");
    }

    private void dismissLoadingDialog() {
        // dismissAllowingStateLoss does not throw when the activity state has already been saved,
        // as can happen when a network callback arrives after the screen is paused.
        if (loadingDialog != null) loadingDialog.dismissAllowingStateLoss();
    }

    // Confirmation dialog
    private void showDeletingDialog(OnButtonClicked onButtonClicked) {
        ConfirmationDialog confirmationDialog = new ConfirmationDialog();
        confirmationDialog.setTitle(getString(R.string.delete_photo));
        confirmationDialog.setText(getString(R.string.delete_photo_text));
        confirmationDialog.setIconRes(R.drawable.delete_confirmation_icon);
        confirmationDialog.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int index) {
                // Only button index 1 continues. It shows the loading dialog and then runs the
                // given action; any other index just closes the confirmation.
                if (index == 1) {
                    showLoadingDialog();
                    onButtonClicked.onButtonClicked(index);
                }
            }
        });

        confirmationDialog.show(getSupportFragmentManager(), "Show");
    }

    @Override
    public void onClick(View v) {
        // The tag set in bindViews gives the slot position, which selects the URL to delete.
        int viewPos = (int) v.getTag();
        String imageUrl = imageUrls.get(viewPos);

        deleteImage(imageUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                String resp = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        JSONParser.parseUserModel(resp);
                        setResult(RESULT_OK);  // Save for ui refresh in parent activity
                        init(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only forwards to the superclass. The picker is not opened here, even when both
        // permissions are granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void closeScreenClick(View v) {
        finish();
    }
}
