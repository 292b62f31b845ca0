/*
 * Robolectric tests that drive the profile and settings screens against the server that AppRun
 * calls, checking both what the screens show and what the server stores afterwards. Each test
 * signs in a new account with its base data, builds the screen under test and acts on it through
 * click handlers or views. AppRun.follow takes each screen that a screen starts. Dialogs are found
 * by their fragment tags after the main looper is idled, so posted work has run. Server state is
 * read back with direct calls, and results between screens are passed on with the shadow
 * activities' result methods.
 */
package com.galbeto.kafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.LocaleList;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.galbeto.kafe.CustomView.BottomBar;
import com.galbeto.kafe.CustomView.LoopView.LoopView;
import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.Services.BillingService;
import com.galbeto.kafe.Views.AboutMeEditActivity;
import com.galbeto.kafe.Views.AccountPreferencesActivity;
import com.galbeto.kafe.Views.BlockUsersActivity;
import com.galbeto.kafe.Views.ContactUsActivity;
import com.galbeto.kafe.Views.Fragments.ChatListFragments.LikesFragment;
import com.galbeto.kafe.Views.Fragments.UserFragment;
import com.galbeto.kafe.Views.InterestsActivity;
import com.galbeto.kafe.Views.LanguageSelectorActivity;
import com.galbeto.kafe.Views.PaymentActivity;
import com.galbeto.kafe.Views.PhotoEditActivity;
import com.galbeto.kafe.Views.SettingsActivity;
import com.galbeto.kafe.Views.SignInMainActivity;
import com.galbeto.kafe.Views.TutorialLikeActivity;
import com.galbeto.kafe.Views.UserProfileActivity;
import com.galbeto.kafe.Views.VerificationActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.yalantis.ucrop.UCrop;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * Every test signs in an account under its own address, so searches, likes, contacts and payments
 * are checked against that account's id.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    /** A signed-in account (Ana, female, seeking men, born 5 March 1995) with the base data; returns its token. */
    private static String signedIn(String email) throws Exception {
        String token = AppRun.signedIn(email, "Ana", "female", "male").getString("token");
        AppRun.baseData();
        return token;
    }

    /** The main screen on its last page, the own profile. */
    private static UserFragment ownProfile() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs create, start and resume, so the main screen may already have started
        // screens of its own. The loop pops them, so later getNextStartedActivity calls on this
        // activity see only what the test triggers.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen opens by itself (first launch of the day)
        }
        ((BottomBar) main.findViewById(R.id.bottomBar)).switchTabClick(3);
        // Switching the tab attaches the profile page. The first UserFragment found is returned,
        // and the test fails at once if none is attached.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UserFragment) {
                return (UserFragment) fragment;
            }
        }
        throw new AssertionError("no profile page");
    }

    /**
     * Runs a settings entry handler, passing null for the clicked view, then follows the activity
     * it started. The type parameter lets callers use the opened screen without a cast.
     */
    private static <T extends Activity> T open(SettingsActivity settings, Consumer<View> entry, Class<T> screen) {
        entry.accept(null);
        return AppRun.follow(settings, screen);
    }

    /**
     * A fresh settings screen taken through create, start and resume, for tests that don't need to
     * reach it from the profile.
     */
    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Pairs of a view id and the text it must show. */
    private static void assertShows(View root, Object... idsAndTexts) {
        // Steps by two: with (id1, "a", id2, "b"), indexes 0 and 2 are ids and 1 and 3 are texts.
        // An odd count fails with an index error on the last id.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            assertEquals(idsAndTexts[i + 1], text(root, (Integer) idsAndTexts[i]));
        }
    }

    private static void assertVisibility(View root, int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(visibility, root.findViewById(id).getVisibility());
        }
    }

    /**
     * findViewsWithText matches, ignoring case, any text that contains the string, so callers take
     * the first match and need a label that is distinctive on that screen.
     */
    private static List<View> withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** Turns the open list picker's wheel to the label, as a scroll reports it, and saves. */
    private static void choose(FragmentActivity activity, String label) {
        // Idling first lets the picker's DialogFragment, shown with the tag list, attach its
        // dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("list")).getDialog();
        LoopView wheel = dialog.findViewById(R.id.loopView);
        // The label is matched exactly against the wheel's displayed values, so it must use the
        // screen's own wording and case.
        int index = Arrays.asList(wheel.getDisplayedValues()).indexOf(label);
        wheel.setValue(index);
        // NumberPicker.setValue does not fire the change listener, so it is called directly, with
        // 0 as the old value, as a user scroll would report the move.
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, 0, index);
        dialog.findViewById(R.id.butSave).performClick();
        // Idled again so that the work the save posted has run before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(FragmentActivity activity) {
        // Idling lets the confirmation dialog, tagged Show, attach before its accept button is
        // pressed. Callers wait for the outcome themselves.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Show")).getDialog().findViewById(R.id.butAccept).performClick();
    }

    private static JSONObject me(String token) throws Exception {
        // The server wraps the account under user. Callers read profile, gallery and isPaid from
        // it.
        return new JSONObject(AppRun.call("GET", "user", token)).getJSONObject("user");
    }

    /**
     * The profile is written straight to the server, and the own page must show it with keys
     * turned into labels: foods pizza and sweets read as Pizza and Desserts, and alcohol never
     * reads as Never. The name line carries the age in full years, so the expected age is computed
     * from the birthday at run time.
     */
    @Test
    public void ownProfileShowsTheServerProfileAndFoldsItsSections() throws Exception {
        String token = signedIn("own@example.com");
        AppRun.call("POST", "user", token, "city", "Tirana", "country", "Albania", "homeTown", "Durres", "aboutMe", "Hello",
                "foods[0]", "pizza", "foods[1]", "sweets", "languages[0]", "english", "like[0]", "cats", "alcohol", "never");
        // The Instagram confirmation is sent before the page opens, so the visible
        // instaVerifyLayout checked below comes from the loaded profile.
        AppRun.call("POST", "social/instagram/confirm", token, "access_token", "ig-1");
        View profile = ownProfile().getView();
        // The page fills in after the server answers. Waiting on the location line lets the later
        // checks read a loaded profile.
        AppRun.waitFor(() -> text(profile, R.id.tvLocation).equals("Tirana, Albania"));
        assertShows(profile, R.id.tvName, "Ana, " + Period.between(LocalDate.of(1995, 3, 5), LocalDate.now()).getYears(),
                R.id.tvHome, "Durres", R.id.tvFood, "Food: Pizza, Desserts", R.id.tvAbout, "Hello", R.id.tvLike1, "cats",
                R.id.tvAlcohol, "Never", R.id.tvLanguages, "English");
        // With no photos uploaded the pager still holds one page, and its indicator stays hidden.
        assertEquals(1, ((ViewPager) profile.findViewById(R.id.profilePager)).getAdapter().getCount());
        assertVisibility(profile, View.GONE, R.id.layoutUniversity, R.id.layoutTravel, R.id.circleIndicator, R.id.layoutInstagram, R.id.fbVerifyLayout);
        assertVisibility(profile, View.VISIBLE, R.id.instaVerifyLayout, R.id.layoutVerify);

        // Each pair is a header button and the section it folds. The starting state is read rather
        // than assumed: one click must flip it and a second must bring it back.
        for (int[] header : new int[][]{{R.id.butInterests, R.id.contentInterest}, {R.id.butAbout, R.id.contentAbout}}) {
            int shown = profile.findViewById(header[1]).getVisibility();
            profile.findViewById(header[0]).performClick();
            assertVisibility(profile, shown == View.GONE ? View.VISIBLE : View.GONE, header[1]);
            profile.findViewById(header[0]).performClick();
            assertVisibility(profile, shown, header[1]);
        }
    }

    /** Opens the profile editor from the own profile. */
    private static AboutMeEditActivity openEditor(UserFragment profile) {
        profile.getView().findViewById(R.id.butEditProfile).performClick();
        // The profile starts the editor for a result, which the editing test answers later so the
        // profile reloads.
        return AppRun.follow(profile.getActivity(), AboutMeEditActivity.class);
    }

    /**
     * Changes every editable field through the editor's own dialogs and fields and saves. Then it
     * checks both the server record and the profile page once the editor's result is handed back.
     */
    @Test
    public void editedProfileIsSavedAndShownOnTheOwnProfile() throws Exception {
        String token = signedIn("edit@example.com");
        UserFragment profile = ownProfile();
        AboutMeEditActivity edit = openEditor(profile);
        // The request intent is kept so that the same request can be answered after the save has
        // finished.
        Intent request = shadowOf(profile.getActivity()).getNextStartedActivityForResult().intent;
        View screen = edit.getWindow().getDecorView();
        // The birthday field shows day, month and year separated by slashes, without leading
        // zeros.
        assertShows(screen, R.id.eName, "Ana", R.id.eBirthday, "5/3/1995");

        // The birthday wheels: year, month (from 0), day.
        edit.showPickDateDialogClick(null);
        // The date dialog's wheels have no ids to look up, so they are reached from the OK button:
        // two parents up, child 1 holds the three wheel groups, and child 1 of each group is the
        // NumberPicker.
        View ok = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").get(0);
        ViewGroup wheels = (ViewGroup) ((ViewGroup) ok.getParent().getParent()).getChildAt(1);
        // The month wheel counts from 0, so the value 5 appears and is saved as the sixth month,
        // as the checks after OK and after saving expect.
        int[] date = {1990, 5, 20};
        for (int i = 0; i < date.length; i++) {
            ((NumberPicker) ((ViewGroup) wheels.getChildAt(i)).getChildAt(1)).setValue(date[i]);
        }
        ok.performClick();
        assertShows(screen, R.id.eBirthday, "20/6/1990");

        // Handlers and choices line up by index. Each handler opens the list picker, and choose
        // turns it to the label and saves.
        List<Consumer<View>> pickers = Arrays.asList(edit::showIntentPickerClick, edit::showRelationshipPickerClick,
                edit::showHairPickerClick, edit::showEyePickerClick, edit::showAlcoholPickerClick, edit::showSmokePickerClick,
                edit::showChidrenPickerClick);
        String[] choices = {"Dating", "Divorced", "Red", "Green", "Often", "Never", "Maybe later"};
        for (int i = 0; i < choices.length; i++) {
            pickers.get(i).accept(null);
            choose(edit, choices[i]);
        }
        ((CrystalSeekbar) edit.findViewById(R.id.sHeight)).setMinStartValue(172).apply();
        ((CrystalSeekbar) edit.findViewById(R.id.sIncome)).setMinStartValue(30).apply();
        // The income bar's value is in thousands: 30 is shown as $30000 and saved as 30000.
        assertShows(screen, R.id.tvIncome, "$30000");
        int[] fields = {R.id.eName, R.id.eAboutMe, R.id.eHomeTown, R.id.eUniversity, R.id.eLike1, R.id.eDislike1, R.id.languagesEditText};
        // The languages text ends with a comma and a space, and the profile must show exactly two
        // languages without a trailing separator.
        String[] typed = {"Ana Maria", "I like long walks", "Shkoder", "UT", "tea", "noise", "English, Italiano, "};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) edit.findViewById(fields[i])).setText(typed[i]);
        }
        edit.updateProfileClick(null);
        // The test takes the editor's finishing as the sign that the server has answered the save.
        AppRun.waitFor(edit::isFinishing);

        JSONObject saved = me(token).getJSONObject("profile");
        // The server keeps the birthday as an ISO-8601 instant at midnight UTC.
        assertEquals("1990-06-20T00:00:00.000Z", saved.getString("birthdayDate"));
        assertEquals("30000", saved.getString("income"));
        // Passing RESULT_OK to the kept request makes the profile reload. Location shows Unknown
        // because this account never set a city.
        shadowOf(profile.getActivity()).receiveResult(request, Activity.RESULT_OK, null);
        assertShows(profile.getView(), R.id.tvName, "Ana Maria, " + Period.between(LocalDate.of(1990, 6, 20), LocalDate.now()).getYears(),
                R.id.tvLocation, "Unknown", R.id.tvIntent, "Looking for: Dating", R.id.tvRelationship, "Relationship: Divorced",
                R.id.tvHeight, "Height: 172 cm", R.id.tvColorHair, "Hair color: Red", R.id.tvColorEyes, "Eye color: Green",
                R.id.tvAlcohol, "Often", R.id.tvSmoke, "Never", R.id.tvChildren, "Maybe later", R.id.tvHome, "Shkoder",
                R.id.tvUniversity, "UT", R.id.tvAbout, "I like long walks", R.id.tvLike1, "tea", R.id.tvDislike1, "noise",
                R.id.tvLanguages, "English, Italiano");
    }

    /**
     * Each name below must be refused with the same toast: a two-letter name, a long two-word
     * name, three words, a leading space, a double space, a digit and an underscore.
     */
    @Test
    public void profileEditorRefusesNamesAgainstItsRules() throws Exception {
        signedIn("names@example.com");
        AboutMeEditActivity edit = Robolectric.buildActivity(AboutMeEditActivity.class).setup().get();
        for (String name : new String[]{"Jo", "Anastasia Marielle", "Ana Maria Lee", " Ana", "Ana  Lee", "Ana3", "Ana_Lee"}) {
            ((EditText) edit.findViewById(R.id.eName)).setText(name);
            // Resetting the toast record means each check sees only this attempt's toast, not one
            // left over from the previous name.
            ShadowToast.reset();
            edit.updateProfileClick(null);
            // The refused name is the assertion message, so a failure says which case got through.
            assertEquals(name, edit.getString(R.string.name_validation), ShadowToast.getTextOfLatestToast());
        }
        assertNull(edit.getSupportFragmentManager().findFragmentByTag("Diag"));
    }

    /**
     * Food interests start checked from the keys already on the server. Changes carry over to a
     * second opening before the save, and the save sends them while the other categories keep
     * their keys.
     */
    @Test
    public void interestsOfOneCategoryStartFromTheOldKeysAndAreSentWithTheProfile() throws Exception {
        String token = signedIn("interests@example.com");
        AppRun.call("POST", "user", token, "foods[0]", "pizza", "sports[0]", "yoga");
        UserFragment profile = ownProfile();
        // The wait ensures the profile already holds the server's foods before the editor is
        // opened from it.
        AppRun.waitFor(() -> text(profile.getView(), R.id.tvFood).equals("Food: Pizza"));
        AboutMeEditActivity edit = openEditor(profile);

        InterestsActivity foods = pickInterests(edit);
        assertTrue(box(foods, "Pizza").isChecked());
        assertFalse(box(foods, "Seafood").isChecked());
        box(foods, "Seafood").performClick();
        box(foods, "Pizza").performClick();
        // Closing sends back only the keys still checked: Seafood was added and Pizza removed,
        // which leaves just seafood.
        foods.closeScreenClick(null);
        assertEquals(Arrays.asList("seafood"), shadowOf(foods).getResultIntent().getStringArrayListExtra(InterestsActivity.SELECTED_ITEMS));
        returnResult(edit, foods);

        // Opened again before saving, the category starts from the choice just made.
        foods = pickInterests(edit);
        assertTrue(box(foods, "Seafood").isChecked());
        assertFalse(box(foods, "Pizza").isChecked());
        box(foods, "Desserts").performClick();
        // Pressing back also returns the choice; returnResult asserts that the screen is finishing
        // and forwards what it set.
        foods.onBackPressed();
        returnResult(edit, foods);

        edit.updateProfileClick(null);
        AppRun.waitFor(edit::isFinishing);
        JSONObject saved = me(token).getJSONObject("profile");
        // Desserts is stored under its key sweets, matching the label mapping that the first test
        // checks.
        assertEquals("[\"seafood\",\"sweets\"]", saved.getJSONArray("foods").toString());
        // Sports were never opened, so they are sent unchanged.
        assertEquals("[\"yoga\"]", saved.getJSONArray("sports").toString());
    }

    private static InterestsActivity pickInterests(AboutMeEditActivity edit) {
        // expIntFood opens the picker for the food category only.
        edit.findViewById(R.id.expIntFood).performClick();
        return AppRun.follow(edit, InterestsActivity.class);
    }

    private static void returnResult(Activity to, Activity from) {
        assertTrue(from.isFinishing());
        // The opener's pending request is taken from its queue of started-for-result intents, so
        // each call pairs with the next unanswered picker. The result code and intent are whatever
        // the picker set when it finished.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static CheckBox box(Activity activity, String label) {
        // The label's text view and its checkbox share a parent row, so the box is looked up
        // beside the first view showing the label.
        return ((View) withText(activity.getWindow().getDecorView(), label).get(0).getParent()).findViewById(R.id.checkBox);
    }

    /**
     * Three photos go in through the gallery and crop screens, then they are moved, swapped and
     * one is deleted. After each server answer the editor restarts, and the server's order, the
     * account's cached URLs and the delete buttons must agree.
     */
    @Test
    public void photosAreAddedMadePrimarySwappedAndDeletedInTheServersOrder() throws Exception {
        String token = signedIn("photos@example.com");
        UserFragment profile = ownProfile();
        profile.getView().findViewById(R.id.butEditPhoto).performClick();
        int request = shadowOf(profile.getActivity()).getNextStartedActivityForResult().requestCode;
        PhotoEditActivity first = AppRun.follow(profile.getActivity(), PhotoEditActivity.class);

        first.findViewById(R.id.im1).performClick();
        // Before the permission is granted, a tap only asks for the camera permission; the source
        // picker, tagged with an empty string, is not shown.
        assertTrue(Arrays.asList(shadowOf(first).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        assertNull(first.getSupportFragmentManager().findFragmentByTag(""));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each addPhoto call returns the editor's restarted instance, so the calls nest to fill
        // slots 1, 2 and 3 in turn.
        PhotoEditActivity photos = addPhoto(addPhoto(addPhoto(first, R.id.im1), R.id.im2), R.id.im3);
        List<String> urls = assertSlots(photos, token);
        assertEquals(3, urls.size());

        // One photo selected becomes the first; two selected change places.
        photos.findViewById(R.id.im3).performClick();
        // With one photo selected the title stays in edit mode. The swap button then moves that
        // photo to the front: [u0, u1, u2] becomes [u2, u1, u0], so it trades places with the
        // first.
        assertShows(photos.getWindow().getDecorView(), R.id.toolbarTitle, photos.getString(R.string.edit_photos));
        photos = tapAndFollow(photos, R.id.butSwapPhotos);
        assertEquals(Arrays.asList(urls.get(2), urls.get(1), urls.get(0)), assertSlots(photos, token));
        photos.findViewById(R.id.im2).performClick();
        photos.findViewById(R.id.im3).performClick();
        // Two selected photos switch the title to swap mode. Swapping slots 2 and 3 of [u2, u1,
        // u0] gives [u2, u0, u1].
        assertShows(photos.getWindow().getDecorView(), R.id.toolbarTitle, photos.getString(R.string.swap_photos));
        photos = tapAndFollow(photos, R.id.butSwapPhotos);
        assertEquals(Arrays.asList(urls.get(2), urls.get(0), urls.get(1)), assertSlots(photos, token));

        // ib2 deletes the second slot, u0, once confirmed. The restart follows without another
        // tap, so id 0 is passed, and [u2, u1] is left.
        photos.findViewById(R.id.ib2).performClick();
        confirm(photos);
        photos = tapAndFollow(photos, 0);
        assertEquals(Arrays.asList(urls.get(2), urls.get(1)), assertSlots(photos, token));

        // The screen the profile started answers it (each restart is a new screen, started alike).
        photos.closeScreenClick(null);
        // The profile gets its original request code with the result code the first editor
        // finished with. With two photos, the pager shows two pages and the indicator appears.
        shadowOf(profile.getActivity()).callOnActivityResult(request, shadowOf(first).getResultCode(), null);
        assertEquals(2, ((ViewPager) profile.getView().findViewById(R.id.profilePager)).getAdapter().getCount());
        assertVisibility(profile.getView(), View.VISIBLE, R.id.circleIndicator);
    }

    /** Adds a photo into the empty slot: the gallery hands back a real image file, the crop screen answers as uCrop does. */
    private static PhotoEditActivity addPhoto(PhotoEditActivity photos, int slot) throws Exception {
        File image = File.createTempFile("photo", ".jpg");
        // A real 48 by 32 JPEG is written, so the image handling along the crop path reads a
        // decodable file rather than an empty one.
        ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "jpg", image);
        photos.findViewById(slot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The source picker is added with an empty tag, and its gallery button starts a pick for a
        // result.
        photos.getSupportFragmentManager().findFragmentByTag("").getView().findViewById(R.id.butGallery).performClick();
        IntentForResult gallery = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The gallery answers with a file URI to the temporary image, as a picked item would.
        shadowOf(photos).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        IntentForResult crop = shadowOf(photos).getNextStartedActivityForResult();
        // The crop request names where the cropped image goes. That file already being non-empty
        // shows the app wrote its copy there, and the reply carries the same URI under uCrop's
        // output key.
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        assertTrue(new File(cropped.getPath()).length() > 0);
        shadowOf(photos).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // The upload follows the crop result with no tap needed, so id 0 only waits for the
        // restart.
        return tapAndFollow(photos, 0);
    }

    /** Taps the view (if any) and follows the screen's restart once the server answered. */
    private static PhotoEditActivity tapAndFollow(PhotoEditActivity photos, int id) {
        // Id 0 means nothing to tap; it is used where the screen restarts by itself after a dialog
        // or a result.
        if (id != 0) {
            photos.findViewById(id).performClick();
        }
        // The editor finishes once the server has answered and starts a fresh copy of itself.
        // follow returns that copy, and callers must drop the old instance.
        AppRun.waitFor(photos::isFinishing);
        return AppRun.follow(photos, PhotoEditActivity.class);
    }

    /** The server's photo order, which the slots show; only slots 2 and up can be deleted. */
    private static List<String> assertSlots(PhotoEditActivity photos, String token) throws Exception {
        // The gallery object is keyed by position as strings "0", "1", "2", so reading it in index
        // order gives the photo order.
        JSONObject gallery = me(token).getJSONObject("gallery");
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < gallery.length(); i++) {
            urls.add(gallery.getString(String.valueOf(i)));
        }
        assertEquals(urls, UserAccount.getInstance().getCurrentUser().getImagesUrls());
        int[] delete = {R.id.ib1, R.id.ib2, R.id.ib3, R.id.ib4, R.id.ib5};
        for (int i = 0; i < delete.length; i++) {
            // Slot 1 holds the primary photo and has no delete button; slots 2 up to the photo
            // count show one. With three photos, ib2 and ib3 are visible and ib1, ib4 and ib5 are
            // gone.
            assertVisibility(photos.getWindow().getDecorView(), i > 0 && i < urls.size() ? View.VISIBLE : View.GONE, delete[i]);
        }
        return urls;
    }

    /**
     * Covers the invite share, each settings entry, logout with a stored device token, account
     * deletion, and logout while the logout call cannot reach the server.
     */
    @Test
    public void settingsShareTheInviteOpenEachScreenLogOutAndDeleteTheAccount() throws Exception {
        String token = signedIn("settings@example.com");
        MainActivity main = (MainActivity) ownProfile().getActivity();
        main.showProfileScreenClick(null);
        SettingsActivity settings = AppRun.follow(main, SettingsActivity.class);
        settings.shareClick(null);
        // Sharing starts a chooser that wraps the send intent, so the invite text is read from the
        // wrapped intent's EXTRA_TEXT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Meet new people near you. Join me here: https://play.google.com/store/apps/details?id=com.galbeto.kafe",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Each entry is checked in turn on the same settings instance, and must start its own
        // screen.
        open(settings, settings::showAccountPrefsClick, AccountPreferencesActivity.class);
        open(settings, settings::showBlockedUsersClick, BlockUsersActivity.class);
        open(settings, settings::showVerificationSceenClick, VerificationActivity.class);
        open(settings, settings::showContactUsSceenClick, ContactUsActivity.class);
        open(settings, settings::showPaymentSceenClick, PaymentActivity.class);
        open(settings, settings::launchLanguageSelectorClick, LanguageSelectorActivity.class);

        // Log out: the device token stored once sent goes with the request.
        AppRun.call("POST", "user/deviceToken/android", token, "deviceToken", "device-1");
        // The token is registered on the server and also stored locally under deviceToken, so
        // logout has one to send.
        UserAccount.getInstance().getSharedPreferences().edit().putString("deviceToken", "device-1").commit();
        settings.logoutClick(null);
        assertSignedOut(settings, token);

        // A second account is signed in for deletion, and a fresh settings screen is built,
        // because the first one has already led to the sign-in flow.
        token = signedIn("delete@example.com");
        settings = settings();
        settings.deleteAccountClick(null);
        confirm(settings);
        assertSignedOut(settings, token);
        // After deletion, signing in with the same address returns no token.
        assertFalse(AppRun.call("POST", "user/signin", null, "username", "delete@example.com", "password", "secret1").contains("token"));

        // Without a network the device signs out all the same.
        signedIn("offline@example.com");
        UserAccount.getInstance().getSharedPreferences().edit().putString("deviceToken", "device-2").commit();
        SettingsActivity offlineSettings = settings();
        // The logout endpoint is unreachable only for the length of the try block; the local
        // sign-out must still clear the access token.
        try (AutoCloseable offline = AppRun.offline("user/logout")) {
            offlineSettings.logoutClick(null);
            AppRun.waitFor(() -> UserAccount.getInstance().getAccessToken() == null);
        }
    }

    /**
     * Signed out means the splash screen was started, the access token is gone, the LitePal base
     * data table is empty, the server refuses the old token, and the splash screen leads on to
     * sign-in.
     */
    private static void assertSignedOut(SettingsActivity settings, String token) throws Exception {
        // peekNextStartedActivity leaves the intent queued, so follow can still take the splash
        // screen from it afterwards.
        AppRun.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null
                && shadowOf(settings).peekNextStartedActivity().getComponent().getClassName().equals(SplashActivity.class.getName()));
        assertNull(UserAccount.getInstance().getAccessToken());
        assertEquals(0, DataSupport.findAll(BaseDataItem.class).size());
        assertTrue(AppRun.call("GET", "user", token).contains("invalid or missing token"));
        AppRun.follow(AppRun.follow(settings, SplashActivity.class), SignInMainActivity.class);
    }

    /**
     * Compares what two other accounts, a man and a woman, may do with this account before and
     * after its preferences change.
     */
    @Test
    public void accountPreferencesDecideWhoMayWriteAndWhetherIAmFound() throws Exception {
        signedIn("prefs@example.com");
        String me = UserAccount.getInstance().getId();
        String man = AppRun.account("prefs-man@example.com", "Ben", "male", "female").getString("token");
        String woman = AppRun.account("prefs-woman@example.com", "Eva", "female", "male").getString("token");
        assertTrue(canWrite(me, man));
        // Before any change, the man may write to this account and finds it in search.
        assertTrue(AppRun.call("GET", "users/search?page=0", man).contains("\"" + me + "\""));

        SettingsActivity settings = settings();
        AccountPreferencesActivity prefs = open(settings, settings::showAccountPrefsClick, AccountPreferencesActivity.class);
        prefs.pickGenderClick(null);
        // After Female is saved, the checks below expect the man to lose the right to write while
        // the woman keeps it.
        choose(prefs, "Female");
        ((CrystalSeekbar) prefs.findViewById(R.id.sStartAge)).setMinStartValue(25).apply();
        // Moving the lower age to 25 leaves the upper end where it was, shown as 25 - 100.
        assertShows(prefs.getWindow().getDecorView(), R.id.tvAge, "25 - 100");
        // Both switches are flipped from their starting state; after saving, the account is out of
        // the man's search and reported offline.
        prefs.findViewById(R.id.swOnline).performClick();
        prefs.findViewById(R.id.swSearchable).performClick();
        prefs.savePreferencesClick(null);
        AppRun.waitFor(prefs::isFinishing);

        assertFalse(canWrite(me, man));
        assertTrue(canWrite(me, woman));
        assertFalse(AppRun.call("GET", "users/search?page=0", man).contains("\"" + me + "\""));
        assertFalse(new JSONObject(AppRun.call("GET", "users/isOnline?id=" + me, man)).getBoolean("online"));
    }

    private static boolean canWrite(String to, String token) throws Exception {
        // iCanWrite is read as the holder of token sees it, for the account with id to.
        return new JSONObject(AppRun.call("GET", "users/info?id=" + to, token)).getJSONObject("user").getBoolean("iCanWrite");
    }

    /**
     * The contact form must send the chosen subject and message with the user's id, and show its
     * confirmation only when the server accepts.
     */
    @Test
    public void contactUsSendsTheChosenSubjectAndMessage() throws Exception {
        signedIn("contact@example.com");
        SettingsActivity settings = settings();
        ContactUsActivity contact = open(settings, settings::showContactUsSceenClick, ContactUsActivity.class);
        // The name field starts filled from the signed-in account.
        assertShows(contact.getWindow().getDecorView(), R.id.eName, "Ana");
        contact.pickSubjectClick(null);
        choose(contact, "Payment");
        ((EditText) contact.findViewById(R.id.eContact)).setText("Where is my receipt?");
        // A message the server refuses, the session having ended, brings no confirmation.
        String token = UserAccount.getInstance().getAccessToken();
        // A token the server rejects makes the send fail. AppRun.loaded lets that attempt finish
        // before the check that no Show dialog appeared.
        UserAccount.getInstance().setAccessToken("ended");
        contact.sendContactClick(null);
        AppRun.loaded(contact);
        assertNull(contact.getSupportFragmentManager().findFragmentByTag("Show"));
        // With the real token back, the same form is sent again and must now bring the
        // confirmation.
        UserAccount.getInstance().setAccessToken(token);
        contact.sendContactClick(null);
        AppRun.waitFor(() -> contact.getSupportFragmentManager().findFragmentByTag("Show") != null);
        List<Map<String, Object>> received = AppRun.server().contacts();
        // The last contact the server received is taken as this send.
        Map<String, Object> sent = received.get(received.size() - 1);
        assertEquals(Arrays.asList(UserAccount.getInstance().getId(), "Payment", "Where is my receipt?"),
                Arrays.asList(sent.get("user"), sent.get("subject"), sent.get("message")));
    }

    /**
     * Choosing Albanian must store its language code, switch the base data labels and rebuild the
     * settings screen in that language.
     */
    @Test
    public void albanianChosenInSettingsIsStoredAndTheScreensShowIt() throws Exception {
        // The app sets the JVM's default locale with the language; it is put back afterwards.
        Locale locale = Locale.getDefault();
        LocaleList locales = LocaleList.getDefault();
        try {
            signedIn("language@example.com");
            ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
            SettingsActivity settings = screen.get();
            LanguageSelectorActivity selector = open(settings, settings::launchLanguageSelectorClick, LanguageSelectorActivity.class);
            // English starts checked; checking Albanian unchecks it, so the boxes act as a single
            // choice.
            CheckBox english = selector.findViewById(R.id.chbEN);
            assertTrue(english.isChecked());
            selector.findViewById(R.id.chbAl).performClick();
            assertFalse(english.isChecked());
            selector.findViewById(R.id.butSave).performClick();
            AppRun.waitFor(selector::isFinishing);
            // The code sq is stored under language, and base data labels follow it, as the label
            // for the gender key male shows.
            assertEquals("sq", UserAccount.getInstance().getSharedPreferences().getString("language", ""));
            assertEquals("Mashkull", BaseDataHolder.getItemValue("male", "gender"));

            // Back on the settings, the screen is made again in Albanian.
            screen.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.get() != settings);
            // Exactly one view on the new instance shows the Albanian text.
            assertEquals(1, withText(screen.get().getWindow().getDecorView(), "Cilësimet").size());
        } finally {
            // Restored in finally so that a failed assertion still leaves later tests in the
            // starting locale.
            LocaleList.setDefault(locales);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void planChosenWithoutPlayStoreLeavesTheUserUnpaidAndADonePurchaseLiftsThePayGate() throws Exception {
        // BillingService keeps the Context it was first made with for the whole JVM: it starts anew here.
        Field billing = BillingService.class.getDeclaredField("ourInstance");
        billing.setAccessible(true);
        billing.set(null, null);
        String token = signedIn("paid@example.com");
        String me = UserAccount.getInstance().getId();
        SettingsActivity settings = settings();
        PaymentActivity payment = open(settings, settings::showPaymentSceenClick, PaymentActivity.class);
        ViewPager plans = payment.findViewById(R.id.viewPager);
        // Three plans, each with a pager page and an indicator dot; the first page's header is
        // read through the pager.
        assertEquals(3, plans.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) payment.findViewById(R.id.circleIndicator)).getChildCount());
        assertShows(plans, R.id.tvHeader, payment.getString(R.string.browse_without_interference));
        // Made again (a rotation), the pages keep their headers.
        ActivityController<PaymentActivity> again = Robolectric.buildActivity(PaymentActivity.class).setup().recreate();
        assertShows(again.get().findViewById(R.id.viewPager), R.id.tvHeader, payment.getString(R.string.browse_without_interference));
        assertShows(payment.getWindow().getDecorView(), R.id.tvMonth, "7.99$", R.id.tvThreeMonth, "19.99$", R.id.tvYear, "59.99$");
        // With no store connection the month purchase is not validated: a toast says so, and
        // neither the cached user nor the server marks the account paid.
        payment.purchaseItemMonthClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(payment.getString(R.string.purchase_wasnt_validated), ShadowToast.getTextOfLatestToast());
        assertFalse(UserAccount.getInstance().getCurrentUser().isPaid() || me(token).getBoolean("isPaid"));

        // Someone likes me: unpaid, the list of who likes me leads to the pay screen's teaser.
        AppRun.call("POST", "users/like", AppRun.account("fan@example.com", "Ben", "male", "female").getString("token"), "id", me);
        MainActivity main = (MainActivity) ownProfile().getActivity();
        ((BottomBar) main.findViewById(R.id.bottomBar)).switchTabClick(1);
        ((ViewPager) main.findViewById(R.id.viewPagerChat)).setCurrentItem(1);
        // The likes list sits on the second page of the chat pager, opened by the tab and page
        // switches above.
        View likes = ChatsTest.fragment(main, LikesFragment.class).getView();
        likes.findViewById(R.id.butRequestLikes).performClick();
        RecyclerView likedMe = likes.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> likedMe.getChildCount() == 1);
        // Tapping the row while unpaid opens the tutorial screen instead of the liker's profile.
        likedMe.getChildAt(0).performClick();
        assertEquals(TutorialLikeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The store can't be reached here: its purchase goes on as the library reports a verified one.
        BillingService.getInstance(RuntimeEnvironment.getApplication()).onProductPurchased("1month", new PurchaseInfo(
                "{\"productId\":\"1month\",\"purchaseToken\":\"store-1\",\"purchaseState\":0,\"purchaseTime\":" + System.currentTimeMillis() + "}", "sig"));
        // After the library's purchase callback, the cached user is waited on first, then the
        // server must also report the account paid.
        AppRun.waitFor(() -> UserAccount.getInstance().getCurrentUser().isPaid());
        assertTrue(me(token).getBoolean("isPaid"));
        List<String> records = new ArrayList<>();
        // The purchase must also be recorded under pay_info in Firebase. The listener reads it
        // once and keeps this user's records as subId and token.
        FirebaseDatabase.getInstance().getReference().child("pay_info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot record : snapshot.getChildren()) {
                    if (me.equals(record.child("userId").getValue())) {
                        records.add(record.child("subId").getValue() + " " + record.child("token").getValue());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The wait polls until the single read has delivered exactly this purchase's record.
        AppRun.waitFor(() -> records.equals(Arrays.asList("1month store-1")));
        // Now that the account is paid, the same row opens the liker's profile.
        likedMe.getChildAt(0).performClick();
        assertEquals(UserProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
