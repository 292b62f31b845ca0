/*
 * Collects the basic profile step (name, birthday, gender, seeking choice and an avatar photo),
 * prefilled from the current user held by UserAccount. Click handlers wired from the layout record
 * each choice, either into fields or straight onto the current user. showPhysycalScreenClick
 * validates them, writes the name and birthday onto that user, persists it and opens the next
 * screen. Photos flow from EasyImage (camera or gallery) through Compressor and a square UCrop.
 * onActivityResult receives both the picker and the crop results and leaves the cropped file in
 * imageUrl, which UserAccount then holds as a temporary image.
 */
package com.galbeto.kafe.Views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.kafe.CustomView.BirthdayPicker;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Utils.BitmapUtils.EasyImage.DefaultCallback;
import com.galbeto.kafe.Utils.BitmapUtils.EasyImage.EasyImage;
import com.galbeto.kafe.Utils.DateUtils;
import com.galbeto.kafe.Views.HelperViews.DialogPicker;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BasicActivity extends LocalizationActivity {
    /**
     * Request code passed to requestPermissions for the combined storage and camera request.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1230;
    private static final long DEF_VAL = 2064826368;
    private List<BaseDataItem> genderItems;
    private List<BaseDataItem> seekingItems;
    private CircleImageView circleImageView;
    /**
     * seekingPicked and datePicked gate the next step; they become true only through
     * pickSeekingClick and parseBirthday.
     */
    private boolean seekingPicked = false;
    private boolean datePicked = false;
    private EditText name;
    /**
     * Birthday parts as unpadded decimal strings with a one-based month; only parseBirthday sets
     * them.
     */
    private String month, day, year;
    /**
     * File from the last successful UCrop result; it stays null until a crop succeeds.
     */
    private File imageUrl;
    /**
     * Set on any picker, compression or crop error, which lets the user continue without a photo.
     */
    private boolean isImageError = false;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the setup calls below, because they look up views with
        // findViewById.
        setContentView(R.layout.acivity_basic);
        setupViews();
        setupAvatar();
        setupDefaultName();
        // A stored birthday that DateUtils cannot parse is only logged, which leaves the date
        // unpicked.
        try {
            setupDefaultBirthday();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    public void setupViews(){
        genderItems = UserAccount.getInstance().getBaseDataHolder().getGender();
        seekingItems = UserAccount.getInstance().getBaseDataHolder().getSeeking();
    }

    private void setupAvatar(){
        circleImageView = findViewById(R.id.avatarView);
        User user = UserAccount.getInstance().getCurrentUser();
        // Only the first stored image URL is shown as the avatar; with no URLs the layout's
        // default image stays.
        if (user.getImagesUrls().size() > 0) {
            Glide.with(getApplicationContext()).load(user.getImagesUrls().get(0)).into(circleImageView);
        }
    }

    private void setupDefaultName(){
        name = findViewById(R.id.eName);
        name.setText(UserAccount.getInstance().getCurrentUser().getName());

    }

    private void setupDefaultBirthday() throws ParseException {
        String birthdayDate = UserAccount.getInstance().getCurrentUser().getOriginBirthdayDate();
        // A null or empty stored birthday skips the prefill, so datePicked stays false until the
        // user picks a date.
        if (birthdayDate != null && !birthdayDate.isEmpty()){
             Date date = DateUtils.getFormattedBirthdayDate(birthdayDate);
             parseBirthday(date);
        }
    }

    /**
     * Opens a year-month-day wheel dialog that starts at today and limits the choice to ages 18 to
     * 100. With current year Y, the range runs from January 1 of Y-100 to today's month and day in
     * Y-18. The chosen date reaches parseBirthday through the listener.
     */
    public void showPickDateDialogClick(final View view){
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.setTime(new Date(System.currentTimeMillis()));

        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        Calendar selected = Calendar.getInstance();
        selected.setTimeInMillis(System.currentTimeMillis());
        startDate.set(selected.get(Calendar.YEAR) - 100, Calendar.JANUARY, 1);
        endDate.set(selectedDate.get(Calendar.YEAR) - 18, selectedDate.get(Calendar.MONTH),selectedDate.get(Calendar.DAY_OF_MONTH));

        // The boolean array passed to setType enables only the year, month and day columns and
        // hides hour, minute and second.
        BirthdayPicker pvTime = new BirthdayPicker.Builder(this, new BirthdayPicker.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
               parseBirthday(date);
            }
        })
                .setType(new boolean[]{true, true, true, false, false, false})
                .setCancelText("Cancel")
                .setSubmitText("OK")
                .setContentSize(16)
                .setTitleSize(14)
                .setTitleText("")
                .setTitleBgColor(Color.WHITE)
                .setOutSideCancelable(false)
                .isCyclic(true)
                .setTitleColor(ContextCompat.getColor(getApplicationContext(), R.color.text_color_primary))
                .setSubmitColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                .setCancelColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                .setBgColor(Color.TRANSPARENT)
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setLabel("", "", "", "时", "分", "秒")
                .isCenterLabel(false)
                .isDialog(true)
                .build();

        pvTime.show();
    }

    //Parse picked birthday from DatePicker
    private void parseBirthday(Date date){
        // Splits the date into day, one-based month and year with no zero padding. For 5 March
        // 1990 the label shows "5/3/1990", while showPhysycalScreenClick later stores "3/5/1990"
        // with the month first.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        day = String.valueOf(calendar.get(calendar.DAY_OF_MONTH));
        month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        year = String.valueOf(calendar.get(calendar.YEAR));

        TextView tv = findViewById(R.id.tvPickBirthday);
        tv.setText(day + "/" + month + "/" + year);
        datePicked = true;
    }


    //Filter name for restricted symbols
    private boolean isNameValid(){
        // The rules are 3 to 15 characters, at most two space-separated words with no empty word,
        // and only ASCII letters, space, hyphen, Ç, ç, Ë and ë. A failing check only clears the
        // flag, so at most one toast appears, at the end.
        String nameStr = name.getText().toString();
        // split drops trailing empty strings, so "Anna " passes as one word. " Anna" yields an
        // empty first word and "Ann  Lee" yields three parts, so both fail.
        String[] nameArray = nameStr.split(" ");
        boolean isNameValid = true;

        if (nameStr.length() > 15 || nameStr.length() < 3)
            isNameValid = false;

        if (nameArray.length > 2) {
           isNameValid = false;
        } else {
            for (int i = 0; i < nameArray.length; i++){
                if (nameArray[i].isEmpty())
                    isNameValid = false;
            }
        }

        for (char letter: nameStr.toCharArray()) {
            if (!(letter >= 'a' && letter <= 'z' || letter >= 'A' && letter <= 'Z' || letter == ' ' || letter == '-'
                    || letter == 'Ç' || letter == 'ç' || letter == 'Ë' || letter == 'ë')){
                isNameValid = false;
            }
        }

        if (!isNameValid)
            Toast.makeText(getApplicationContext(), getString(R.string.name_validation), Toast.LENGTH_SHORT).show();



       return isNameValid;
    }

    /**
     * The checks run in order (name, then seeking and date, then photo), and each failing step
     * shows its own toast. The photo step passes with an existing stored image, a cropped file, or
     * after an image error. On success the birthday is stored as month/day/year and the trimmed
     * name and temp image are set. The user row with this account id is then updated before
     * BasycPhysycalActivity starts.
     */
    public void showPhysycalScreenClick(View view) {
        if (isNameValid()) {
            if (seekingPicked && datePicked) {
                String name_str = name.getText().toString().trim();
                if (UserAccount.getInstance().getCurrentUser().getImagesUrls().size() > 0 || imageUrl != null || isImageError) {
                    UserAccount.getInstance().getCurrentUser().setBirthdayDate(month + "/" + day + "/" + year);
                    UserAccount.getInstance().getCurrentUser().setName(name_str);
                    UserAccount.getInstance().setTempImageUrl(imageUrl);
                    UserAccount.getInstance().getCurrentUser().updateAll("id = ?", UserAccount.getInstance().getId());
                    startActivity(new Intent(this, BasycPhysycalActivity.class));
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.pls_pick_photo), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.pls_fill_all_fields), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Without both permissions this only requests them; the picker dialog opens on a later tap
     * once both are granted. Position 0 opens the camera and 1 the gallery, and the dialog is
     * dismissed after either button.
     */
    public void pickImageClick(View view) {
        if (checkCameraAndStoragePermission()) {
            DialogPicker dialogPicker = new DialogPicker();
            dialogPicker.setOnButtonClicked(new OnButtonClicked() {
                @Override
                public void onButtonClicked(int position) {
                    if (position == 0) {
                        EasyImage.openCamera(BasicActivity.this, 0);
                    } else if (position == 1) {
                        EasyImage.openGallery(BasicActivity.this, 0);
                    }
                    dialogPicker.dismiss();
                }
            });
            dialogPicker.show(getSupportFragmentManager(), "");
        } else requestPermission();
    }
    /**
     * Highlights the tapped button, unhighlights the other and writes "male" or "female" to the
     * current user; other view ids are ignored.
     */
    public void pickGenderClick(View view){

        switch (view.getId()){
            case R.id.butMan:
                findViewById(R.id.butWoman).setBackgroundResource(R.drawable.basic_button_unselected);
                findViewById(R.id.butMan).setBackgroundResource(R.drawable.basic_button_selected);
                UserAccount.getInstance().getCurrentUser().setGender("male");
                break;
            case R.id.butWoman:
                findViewById(R.id.butWoman).setBackgroundResource(R.drawable.basic_button_selected);
                findViewById(R.id.butMan).setBackgroundResource(R.drawable.basic_button_unselected);
                UserAccount.getInstance().getCurrentUser().setGender("female");
                break;
        }
    }

    /**
     * Works like pickGenderClick for the seeking choice, but seekingPicked becomes true after any
     * call, even for an unmatched view id.
     */
    public void pickSeekingClick(View view){

        switch (view.getId()){
            case R.id.butSeeMan:
                findViewById(R.id.butSeeWoman).setBackgroundResource(R.drawable.basic_button_unselected);
                findViewById(R.id.butSeeMan).setBackgroundResource(R.drawable.basic_button_selected);
                UserAccount.getInstance().getCurrentUser().setSeeking("male");
                break;
            case R.id.butSeeWoman:
                findViewById(R.id.butSeeWoman).setBackgroundResource(R.drawable.basic_button_selected);
                findViewById(R.id.butSeeMan).setBackgroundResource(R.drawable.basic_button_unselected);
                UserAccount.getInstance().getCurrentUser().setSeeking("female");
                break;
        }
        seekingPicked = true;
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE and CAMERA are both granted.
     */
    private boolean checkCameraAndStoragePermission(){
        int write_ext = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (write_ext == PackageManager.PERMISSION_GRANTED && camera == PackageManager.PERMISSION_GRANTED)
            return true;
        else return false;
    }

    private void requestPermission(){
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                MY_PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EasyImage handles its own request codes first; the UCrop result is checked separately
        // below.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                isImageError = true;
                e.printStackTrace();
            }

            @Override
            public void onImagesPicked(@NonNull List<File> imageFiles, EasyImage.ImageSource source, int type) {
                try {
                    // Only the first picked file is used. The crop writes back over the same
                    // compressed file, bounded to 640x640 at a 1:1 ratio, and its result arrives
                    // in a later onActivityResult call.
                    File resulImage = new Compressor(BasicActivity.this).compressToFile(imageFiles.get(0));
                    UCrop.of(Uri.fromFile(resulImage), Uri.fromFile(resulImage))
                            .withMaxResultSize(640, 640)
                            .withAspectRatio(1, 1)
                            .start(BasicActivity.this);
                } catch (Exception ee) {
                    // A compression or crop-start failure, like a picker error, lets the user
                    // continue without a photo.
                    isImageError = true;
                    ee.printStackTrace();
                }
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
                //Remove the taken photo if it was canceled
                if (source == EasyImage.ImageSource.CAMERA) {
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(BasicActivity.this);
                    if (photoFile != null) photoFile.delete();
                }
            }
        });
        // On a successful crop the output is previewed at 100x100 and its path is kept in imageUrl
        // for showPhysycalScreenClick.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            RequestOptions requestOptions = new RequestOptions()
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .override(100, 100);

            final Uri resultUri = UCrop.getOutput(data);
            Glide.with(BasicActivity.this)
                    .asBitmap()
                    .load(resultUri)
                    .apply(requestOptions)
                    .into(circleImageView);
            imageUrl = new File(resultUri.getPath());

        } else if (resultCode == UCrop.RESULT_ERROR) {
            // A crop error sets isImageError, which lets the user continue without a photo.
            UCrop.getError(data);
            isImageError = true;
        }
    }
}
