/*
 * Robolectric tests of the profile set-up that follows e-mail confirmation, across BasicActivity,
 * BasycPhysycalActivity, BasicStatusActivity and BasicIntentActivity. newUser creates and confirms
 * an account on AppRun's server, loads the base data lists and opens the first screen; each Next
 * is followed to the following screen with AppRun.follow. Taps find a view by its shown text,
 * climb to the nearest clickable parent, click it and run the main looper, so dialogs and
 * fragments exist before the next step. The first test checks the finished profile and uploaded
 * photo on the server, the second the refusal toast of each screen.
 */
package com.galbeto.kafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Views.BasicActivity;
import com.galbeto.kafe.Views.BasicIntentActivity;
import com.galbeto.kafe.Views.BasicStatusActivity;
import com.galbeto.kafe.Views.BasycPhysycalActivity;
import com.galbeto.kafe.Views.HelperViews.DialogPicker;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void newUserFillsEveryStepAndReachesMainScreenWithProfileAndPhotoOnServer() throws Exception {
        BasicActivity basic = newUser("onboard-all@example.com");
        ((EditText) basic.findViewById(R.id.eName)).setText("Ana-Maria Ç");
        // The birthday row opens a dialog holding a NumberPicker; the first picker found in it is
        // set to the year.
        tap(basic, R.string.core_pick_birthday);
        Dialog birthday = ShadowDialog.getLatestDialog();
        ((NumberPicker) find(birthday.getWindow().getDecorView(), NumberPicker.class, null)).setValue(1990);
        tap(birthday.getWindow().getDecorView(), "OK");
        // The label shows the date with the year last, so it ends with /1990.
        assertTrue(((TextView) basic.findViewById(R.id.tvPickBirthday)).getText().toString().endsWith("/1990"));
        // These two choices come back from the server as gender female and seeking male.
        basic.findViewById(R.id.butWoman).performClick();
        basic.findViewById(R.id.butSeeMan).performClick();

        // Photo: the Gallery row opens the gallery; the picked image goes through the compressor to
        // uCrop, which answers with its output file.
        shadowOf(basic.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The avatar opens a DialogPicker fragment; idling commits it so it can be taken as the
        // only fragment.
        basic.findViewById(R.id.avatarView).performClick();
        idle();
        DialogPicker picker = (DialogPicker) basic.getSupportFragmentManager().getFragments().get(0);
        picker.getView().findViewById(R.id.butGallery).performClick();
        idle();
        // The gallery request is the latest intent started for a result.
        ShadowActivity.IntentForResult gallery = shadowOf(basic).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/41");
        // Registering the URI with the shadow content resolver makes opening it return the
        // generated JPEG.
        shadowOf(basic.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        // The result is handed back as the system would, with the picked URI as data.
        shadowOf(basic).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The app then starts uCrop for a result, with an output URI it chose.
        ShadowActivity.IntentForResult crop = shadowOf(basic).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Answering with that same URI makes its file the photo that is uploaded; its bytes are
        // compared with the served photo at the end.
        shadowOf(basic).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        tap(basic, R.string.core_next);

        BasycPhysycalActivity physical = AppRun.follow(basic, BasycPhysycalActivity.class);
        View seekBar = physical.findViewById(R.id.seekBar);
        // A touch down at half the seek bar's width sets the height; the label's number, without "
        // cm", is kept for the server check.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, 5, 0));
        String height = ((TextView) physical.findViewById(R.id.tvHeight)).getText().toString().replace(" cm", "");
        // Hair and eyes each open a selector dialog fragment tagged "list".
        tap(physical, R.string.core_hair);
        View wheel = selector(physical).findViewById(R.id.loopView);
        wheel.scrollBy(0, -wheel.getHeight() / 3); // a drag of one row on the wheel
        tap(selector(physical).getWindow().getDecorView(), physical.getString(R.string.core_save));
        tap(physical, R.string.core_eyes);
        // Eyes are saved with the wheel left where it opened.
        tap(selector(physical).getWindow().getDecorView(), physical.getString(R.string.core_save));
        tap(physical, R.string.core_next);

        BasicStatusActivity status = AppRun.follow(physical, BasicStatusActivity.class);
        // "Married" here and "Friendship" below come back as status "married" and intent
        // "friends".
        tap(status, "Married");
        tap(status, R.string.core_next);
        BasicIntentActivity intent = AppRun.follow(status, BasicIntentActivity.class);
        tap(intent, "Friendship");
        tap(intent, R.string.core_finish);

        // The picker's and uCrop's intents are still queued behind it.
        AppRun.waitFor(() -> shadowOf(intent).peekNextStartedActivity().getComponent() != null
                && MainActivity.class.getName().equals(shadowOf(intent).peekNextStartedActivity().getComponent().getClassName()));
        // By now the account counts as signed in with the chosen status and intent.
        assertTrue(UserAccount.getInstance().isSigned());
        assertEquals("married", UserAccount.getInstance().getCurrentUser().getStatus());
        assertEquals("friends", UserAccount.getInstance().getCurrentUser().getIntent());
        String token = UserAccount.getInstance().getAccessToken();
        // A gallery with one entry shows the photo upload has reached the server.
        AppRun.waitFor(() -> me(token).optJSONObject("gallery").length() == 1);
        JSONObject me = me(token), profile = me.getJSONObject("profile");
        assertEquals("Ana-Maria Ç", profile.getString("name"));
        assertTrue(profile.getString("birthdayDate").startsWith("1990-"));
        assertEquals("female", profile.getString("gender"));
        assertEquals("male", profile.getString("seeking"));
        assertEquals(height, profile.getString("height"));
        // The server stores a key; BaseDataHolder turns it back into the label, from the lists
        // loaded in newUser, to compare with what the screen showed.
        assertEquals(((TextView) physical.findViewById(R.id.tvHair)).getText().toString(), BaseDataHolder.getItemValue(profile.getString("hairColor"), "hairColors"));
        assertEquals(((TextView) physical.findViewById(R.id.tvEyes)).getText().toString(), BaseDataHolder.getItemValue(profile.getString("eyesColor"), "eyeColors"));
        assertEquals("married", profile.getString("status"));
        assertEquals("friends", profile.getString("intent"));
        // The gallery's "0" entry is a URL; the bytes it serves must equal the cropped file's.
        try (InputStream served = new URL(me.getJSONObject("gallery").getString("0")).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(cropped.getPath()).toPath()), served.readAllBytes());
        }
    }

    @Test
    public void eachStepRefusesBadNamesAndMissingFields() throws Exception {
        BasicActivity basic = newUser("onboard-checks@example.com");
        EditText name = basic.findViewById(R.id.eName);
        // Each of these is refused by the name check: two letters, a double space, a leading
        // space, three words, a digit, an accented letter.
        for (String bad : new String[]{"Al", "Ann  Lee", " Ann", "Ann Lee Roe", "Ann2", "Anné"}) {
            name.setText(bad);
            refused(basic, R.string.core_next, R.string.name_validation);
        }
        // A trailing space passes the name check, so the refusal moves on to the missing fields.
        name.setText("Ann Lee ");
        refused(basic, R.string.core_next, R.string.pls_fill_all_fields);
        // Picking who to see is not enough on its own.
        basic.findViewById(R.id.butSeeWoman).performClick();
        refused(basic, R.string.core_next, R.string.pls_fill_all_fields);
        // The birthday is confirmed as the picker opens; with it set, the refusal is the missing
        // photo.
        tap(basic, R.string.core_pick_birthday);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        refused(basic, R.string.core_next, R.string.pls_pick_photo);

        // The physical screen is built on its own, outside the flow.
        ActivityController<BasycPhysycalActivity> physicalScreen = Robolectric.buildActivity(BasycPhysycalActivity.class).setup();
        BasycPhysycalActivity physical = physicalScreen.get();
        tap(physical, R.string.core_hair);
        // With hair saved and eyes not, Next is refused.
        tap(selector(physical).getWindow().getDecorView(), physical.getString(R.string.core_save));
        refused(physical, R.string.core_next, R.string.pls_fill_all_fields);
        // A selector open while the screen is made again (a rotation) closes.
        tap(physical, R.string.core_eyes);
        selector(physical);
        // Recreating with the eyes selector open must leave no "list" fragment on the new screen.
        physicalScreen.recreate();
        idle();
        assertNull(physicalScreen.get().getSupportFragmentManager().findFragmentByTag("list"));
        // Status and intent screens with nothing picked refuse too.
        refused(Robolectric.buildActivity(BasicStatusActivity.class).setup().get(), R.string.core_next, R.string.pls_fill_all_fields);
        refused(Robolectric.buildActivity(BasicIntentActivity.class).setup().get(), R.string.core_finish, R.string.pls_fill_all_fields);
    }

    /** Taps the button and expects the toast and no next screen. */
    private static void refused(Activity screen, int button, int toast) {
        // Resetting drops earlier toasts, so the latest one is from this tap.
        ShadowToast.reset();
        tap(screen, button);
        assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
        // An empty started queue means no next screen opened.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** A user who confirmed the e-mail but has no profile yet, on the app as the confirm screen leaves it. */
    private static BasicActivity newUser(String email) throws Exception {
        AppRun.start();
        String config = AppRun.call("GET", "appConfig?lang=en", null);
        // Base data for every list the set-up screens use is parsed from the server's config, as
        // the app would have loaded it.
        for (String type : new String[]{"gender", "seeking", "hairColors", "eyeColors", "status", "intent"}) {
            JSONParser.parseBaseData(config, type);
        }
        AppRun.call("POST", "user/signup", null, "email", email, "password", "secret1");
        // The activation code is taken from the mail in the outbox by this pattern; parsing the
        // confirm answer stores the user the set-up screens work on.
        JSONParser.parseUserModel(AppRun.call("POST", "user/confirmEmail", null, "email", email, "activationCode", AppRun.fromOutbox(email, "activationCode=(\\S+)")));
        return Robolectric.buildActivity(BasicActivity.class).setup().get();
    }

    private static JSONObject me(String token) {
        // Checked exceptions are wrapped so this can be called inside waitFor conditions.
        try {
            return new JSONObject(AppRun.call("GET", "user", token));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] jpeg() throws Exception {
        // A 40 by 30 RGB image with one pixel set, encoded as JPEG by ImageIO, gives the gallery
        // real image bytes.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xE91E63);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static Dialog selector(BasycPhysycalActivity activity) {
        // Idling first commits the fragment that the last tap added.
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("list")).getDialog();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted work takes effect at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity activity, int text) {
        // The text is a string resource, resolved in the activity's locale.
        tap(activity.getWindow().getDecorView(), activity.getString(text));
    }

    private static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps the view showing the text as a finger would: the nearest clickable view around it. */
    private static void tap(View root, String text) {
        View view = find(root, TextView.class, text);
        // A label inside a row is often not clickable itself; the nearest clickable parent is the
        // one that handles the tap.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idling lets whatever the click posted happen before the next step.
        idle();
    }

    private static View find(View view, Class<?> type, String text) {
        // Depth-first, parent before children, first match wins; a null text matches any view of
        // the type, otherwise the type must be a TextView.
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
