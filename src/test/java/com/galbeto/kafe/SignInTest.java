/*
 * Drives the app's sign-in, sign-up, email confirmation, password reset, Facebook and Instagram
 * login and first-language flows under Robolectric. Each test presses the screens' click handlers
 * directly, then checks which activity starts next, which toast appears and what the backend
 * reached through AppRun returns. All tests but one use AppRun to start the app's backend, make
 * accounts, read links from a mail outbox, take single endpoints offline and poll for conditions.
 * State passes between steps through the UserAccount and BaseDataHolder singletons and through the
 * LitePal tables that hobbies() queries.
 */
package com.galbeto.kafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.Views.BasicActivity;
import com.galbeto.kafe.Views.CredentialsActivity;
import com.galbeto.kafe.Views.EmailInputActivity;
import com.galbeto.kafe.Views.InstagramOAuthActivity;
import com.galbeto.kafe.Views.LanguageSelectorActivity;
import com.galbeto.kafe.Views.RestorePasswordActivity;
import com.galbeto.kafe.Views.SignInEmailActivity;
import com.galbeto.kafe.Views.SignInMainActivity;
import com.galbeto.kafe.Views.VerificationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Stores "en" as the language with a synchronous commit before the screen is built. Without a
     * stored language, the last test shows SignInMainActivity opening LanguageSelectorActivity
     * instead of staying on sign-in.
     */
    private SignInMainActivity signInScreen() {
        AppRun.start();
        UserAccount.getInstance().getSharedPreferences().edit().putString("language", "en").commit();
        return Robolectric.buildActivity(SignInMainActivity.class).setup().get();
    }

    /**
     * Presses the email sign-in button with a null view and takes the SignInEmailActivity that the
     * main screen starts, so a test can start from the email form.
     */
    private SignInEmailActivity emailScreen() {
        SignInMainActivity main = signInScreen();
        main.signInEmailClick(null);
        return AppRun.follow(main, SignInEmailActivity.class);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Polls instead of reading the toast once, because the toast follows a server answer that
     * arrives after the click returns.
     */
    private static void assertToast(Activity activity, int stringId) {
        AppRun.waitFor(() -> activity.getString(stringId).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * "Show" is the tag of the app's notice dialog; signUpSendsTheConfirmationLink looks the
     * dialog up by the same tag to press its button.
     */
    private static void waitForDialog(androidx.fragment.app.FragmentActivity activity) {
        AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Show") != null);
    }

    @Test
    public void signUpSendsTheConfirmationLink() {
        SignInEmailActivity email = emailScreen();
        email.openSignUpEmailClick(null);
        CredentialsActivity signUp = AppRun.follow(email, CredentialsActivity.class);
        type(signUp, R.id.eEmail, "new@example.com");
        type(signUp, R.id.ePass, "secret1");
        type(signUp, R.id.eRepeatPass, "secret1");
        signUp.showBasicScreenClick(null);
        waitForDialog(signUp);
        // The capture group takes the whole confirm link from the outbox mail up to the first
        // whitespace, and the test only needs it to carry an activation code.
        assertTrue(AppRun.fromOutbox("new@example.com", "(kafe://confirm\\S+)").contains("activationCode="));
        // The notice's one button closes the form.
        ((DialogFragment) signUp.getSupportFragmentManager().findFragmentByTag("Show")).getDialog().findViewById(R.id.butCancel).performClick();
        assertTrue(signUp.isFinishing());
    }

    @Test
    public void signUpChecksEachField() {
        // Built without AppRun.start: every case below is refused with a toast that is read
        // straight after the click, with no wait for any request.
        CredentialsActivity signUp = Robolectric.buildActivity(CredentialsActivity.class).setup().get();
        // Each row breaks one rule, and its message sits at the same index in messages: a
        // malformed email, a 5-character password (min_pass), unequal passwords, and a
        // 21-character password (pass_too_long). Every pass rewrites all three fields on the same
        // screen, so no earlier value carries over.
        String[][] cases = {{"not-an-email", "secret1", "secret1"}, {"a@example.com", "12345", "12345"},
                {"a@example.com", "secret1", "secret2"}, {"a@example.com", "123456789012345678901", "123456789012345678901"}};
        int[] messages = {R.string.wrong_email, R.string.min_pass, R.string.pass_dont_match, R.string.pass_too_long};
        for (int i = 0; i < cases.length; i++) {
            type(signUp, R.id.eEmail, cases[i][0]);
            type(signUp, R.id.ePass, cases[i][1]);
            type(signUp, R.id.eRepeatPass, cases[i][2]);
            signUp.showBasicScreenClick(null);
            assertEquals(signUp.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void confirmationLinkStartsOnboardingAndAWrongCodeGoesBack() throws Exception {
        AppRun.start();
        UserAccount.getInstance().getSharedPreferences().edit().putString("language", "en").commit();
        // Signs up straight through the API so that only the link handling goes through the UI.
        AppRun.call("POST", "user/signup", null, "email", "link@example.com", "password", "secret1");
        String link = AppRun.fromOutbox("link@example.com", "(kafe://\\S+)");

        // Replaces whatever word characters follow the code with 0. For example
        // "...activationCode=ab12&x" becomes "...activationCode=0&x", because \w stops at "&".
        Activity wrong = AppRun.open(link.replaceAll("activationCode=\\w+", "activationCode=0"));
        AppRun.waitFor(() -> shadowOf(wrong).peekNextStartedActivity() != null);
        AppRun.follow(wrong, SignInMainActivity.class);

        // Without a network the link also leads back to sign-in.
        try (AutoCloseable offline = AppRun.offline("user/confirmEmail")) {
            Activity unanswered = AppRun.open(link);
            AppRun.waitFor(() -> shadowOf(unanswered).peekNextStartedActivity() != null);
            AppRun.follow(unanswered, SignInMainActivity.class);
        }

        // The unchanged link is opened a third time and still confirms, so neither the wrong code
        // nor the failed request used it up.
        Activity confirm = AppRun.open(link);
        AppRun.waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        AppRun.follow(confirm, BasicActivity.class);
        assertNotNull(UserAccount.getInstance().getAccessToken());
        assertEquals("link@example.com", UserAccount.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void returningUserSignsInToTheMainScreenAndStaysSigned() throws Exception {
        AppRun.start();
        AppRun.account("back@example.com", "Ana", "female", "male");
        SignInEmailActivity email = emailScreen();
        type(email, R.id.eEmail, "back@example.com");
        type(email, R.id.ePass, "secret1");
        email.signInClick(null);
        // peek waits without taking the intent, and getNextStartedActivity on the next line
        // consumes it.
        AppRun.waitFor(() -> shadowOf(email).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(email).getNextStartedActivity().getComponent().getClassName());
        // The screen marks the user signed just after it starts the main screen.
        AppRun.waitFor(() -> UserAccount.getInstance().isSigned());
        // A fresh splash screen goes straight to MainActivity because the signed flag outlives the
        // email screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // A profile with dislikes but no like list, whose text names the lists, is read whole.
        JSONObject answer = AppRun.account("dislikes@example.com", "Ana", "female", "male");
        JSONObject profile = answer.getJSONObject("user").getJSONObject("profile");
        profile.remove("like");
        profile.remove("travels");
        profile.put("dislike", new JSONArray().put("cats")).put("aboutMe", "No talk of travels or foods");
        JSONParser.parseUserModel(answer.toString());
        // Only "cats" comes back, and the words "travels" and "foods" in aboutMe don't add lists.
        assertEquals(Arrays.asList("cats"), UserAccount.getInstance().getCurrentUser().getDislikeArray());
    }

    @Test
    public void signInRefusesAWrongPasswordAndSendsANewUserToOnboarding() throws Exception {
        AppRun.start();
        AppRun.call("POST", "user/signup", null, "email", "fresh@example.com", "password", "secret1");
        // The capture group takes the code from the mailed link up to the first whitespace, and
        // the code is sent back as the confirmEmail parameter.
        AppRun.call("POST", "user/confirmEmail", null, "email", "fresh@example.com", "activationCode",
                AppRun.fromOutbox("fresh@example.com", "activationCode=(\\S+)"));
        SignInEmailActivity email = emailScreen();
        type(email, R.id.eEmail, "fresh@example.com");
        type(email, R.id.ePass, "wrong-password");
        email.signInClick(null);
        // A wrong password yields the toast and starts no activity. The next attempt reuses the
        // same screen, and its started intent is the first one seen.
        assertToast(email, R.string.email_or_pass_inc);

        type(email, R.id.ePass, "secret1");
        email.signInClick(null);
        AppRun.waitFor(() -> shadowOf(email).peekNextStartedActivity() != null);
        // A confirmed account with no profile yet goes to BasicActivity, not MainActivity.
        AppRun.follow(email, BasicActivity.class);
    }

    @Test
    public void forgottenPasswordSendsTheResetLinkOnce() throws Exception {
        SignInEmailActivity email = emailScreen();
        email.openForgotPassScreenClick(null);
        EmailInputActivity forgot = AppRun.follow(email, EmailInputActivity.class);
        // The account is made after the forgot screen is open, so the server state only matters at
        // the moment of the click.
        AppRun.call("POST", "user/signup", null, "email", "lost@example.com", "password", "secret1");
        type(forgot, R.id.eEmail, "lost@example.com");
        forgot.sendRestoreCodeClick(null);
        waitForDialog(forgot);
        assertTrue(AppRun.fromOutbox("lost@example.com", "(kafe://restore\\S+)").contains("token="));
        // The second request on the same screen is read with no wait, so its toast appears during
        // the click itself.
        forgot.sendRestoreCodeClick(null);
        assertEquals(forgot.getString(R.string.verify_link_already_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetLinkSetsANewPassword() throws Exception {
        AppRun.start();
        AppRun.account("reset@example.com", "Mira", "female", "male");
        AppRun.call("POST", "user/forgot", null, "email", "reset@example.com");
        // The reset link opens RestorePasswordActivity directly, so AppRun.open's result is cast
        // to it.
        RestorePasswordActivity restore = (RestorePasswordActivity) AppRun.open(AppRun.fromOutbox("reset@example.com", "(kafe://\\S+)"));
        type(restore, R.id.ePass, "secret2");
        type(restore, R.id.eRepeatPass, "other22");
        restore.changePasswordClick(null);
        assertEquals(restore.getString(R.string.pass_dont_match), ShadowToast.getTextOfLatestToast());
        type(restore, R.id.eRepeatPass, "secret2");
        restore.changePasswordClick(null);
        AppRun.waitFor(() -> shadowOf(restore).peekNextStartedActivity() != null);
        // After the change the screen restarts the app at SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(restore).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new JSONObject(AppRun.call("POST", "user/signin", null, "username", "reset@example.com", "password", "secret2")).has("token"));
        // The old password no longer returns a token, so the new one replaced it.
        assertTrue(!AppRun.call("POST", "user/signin", null, "username", "reset@example.com", "password", "secret1").contains("token"));
    }

    @Test
    public void facebookLoginWaitsForBaseDataThenSignsInByToken() throws Exception {
        SignInMainActivity main;
        // Holding the server's lock keeps the base data from answering yet.
        synchronized (AppRun.server()) {
            main = signInScreen();
            main.signInFBClick(null);
        }
        // Read right after the lock is released: the click already showed this toast while the
        // base data was held back.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Basic data wasn't loaded"));
        // The login is only driven once base data has loaded, so the token path below isn't
        // refused for missing data.
        AppRun.waitFor(() -> !BaseDataHolder.getInstance().getGender().isEmpty());
        // Facebook can't be reached here: its login result goes on as the SDK's callback would.
        Method login = SignInMainActivity.class.getDeclaredMethod("loginWithFBToken", String.class);
        login.setAccessible(true);
        login.invoke(main, "fb-token-1");
        AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        AppRun.follow(main, BasicActivity.class);

        String token = UserAccount.getInstance().getAccessToken();
        // Completing name, gender, seeking and birthday through the API makes the same Facebook
        // token lead to MainActivity on the next login.
        AppRun.call("POST", "user", token, "name", "Besa", "gender", "female", "seeking", "male", "birthdayDate", "3/5/1995");
        SignInMainActivity again = signInScreen();
        login.invoke(again, "fb-token-1");
        AppRun.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // When the settings update gets no answer, the user is not signed in and may try again.
        UserAccount.getInstance().setSigned(false);
        SignInMainActivity unanswered = signInScreen();
        try (AutoCloseable offline = AppRun.offline("user/settings")) {
            login.invoke(unanswered, "fb-token-1");
            AppRun.waitFor(() -> shadowOf(unanswered).peekNextStartedActivity() != null);
        }
        assertEquals(SignInMainActivity.class.getName(), shadowOf(unanswered).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserAccount.getInstance().isSigned());
    }

    @Test
    public void instagramVerificationMarksTheAccountVerified() throws Exception {
        AppRun.signedIn("insta@example.com", "Ana", "female", "male");
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        TextView label = verification.findViewById(R.id.tvInstaVerified);
        assertEquals(verification.getString(R.string.social_not_verified), label.getText().toString());
        verification.verifyInstaClick(null);
        // The request intent is taken before follow consumes it, because receiveResult needs it to
        // route the result back.
        Intent request = shadowOf(verification).peekNextStartedActivityForResult().intent;
        InstagramOAuthActivity oauth = AppRun.follow(verification, InstagramOAuthActivity.class);
        WebView web = oauth.findViewById(R.id.webView);
        // Feeds the WebView client the redirect URI with an access token in the fragment, as the
        // Instagram page would after login, and the activity finishes with a result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, oauth.getString(R.string.instagram_redirect_uri) + "#access_token=ig-1");
        assertTrue(oauth.isFinishing());
        shadowOf(verification).receiveResult(request, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());
        AppRun.waitFor(() -> verification.getString(R.string.social_verified).equals(label.getText().toString()));
        // The server's user record now shows Instagram as verified, not only the label.
        assertTrue(AppRun.call("GET", "user", UserAccount.getInstance().getAccessToken()).contains("\"instagram\":true"));
    }

    @Test
    public void firstLanguageChoiceRestartsTheAppInThatLanguage() throws Exception {
        AppRun.start();
        // No language is stored here, so the screen itself starts the language selector.
        SignInMainActivity main = Robolectric.buildActivity(SignInMainActivity.class).setup().get();
        AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        LanguageSelectorActivity selector = AppRun.follow(main, LanguageSelectorActivity.class);
        ((CheckBox) selector.findViewById(R.id.chbAl)).setChecked(false);
        ((CheckBox) selector.findViewById(R.id.chbEN)).setChecked(true);
        // Without a network the choice stays on the screen, its loading dialog closed.
        try (AutoCloseable offline = AppRun.offline("appConfig")) {
            selector.findViewById(R.id.butSave).performClick();
            // Waits until the loading dialog is gone, so the assertion below sees the screen after
            // the failed request.
            AppRun.loaded(selector);
        }
        assertFalse(selector.isFinishing());
        selector.findViewById(R.id.butSave).performClick();
        AppRun.waitFor(() -> shadowOf(selector).peekNextStartedActivity() != null);
        SplashActivity splash = AppRun.follow(selector, SplashActivity.class);
        assertEquals("en", UserAccount.getInstance().getSharedPreferences().getString("language", ""));
        SignInMainActivity restarted = AppRun.follow(splash, SignInMainActivity.class);
        // Polls until the gender entry "male" is labelled "Male", the sign that the English base
        // data has replaced the earlier set.
        AppRun.waitFor(() -> label(BaseDataHolder.getInstance().getGender(), "male").equals("Male"));
        assertEquals("Meet new people", ((TextView) restarted.findViewById(R.id.tvHeader)).getText().toString());
        // Each load replaces the interests instead of adding to them: one English set.
        List<String> english = Arrays.asList("Music", "Reading", "Cooking", "Photography", "Dancing", "Movies");
        AppRun.waitFor(() -> hobbies().containsAll(english));
        // Equal sizes show that no second copy of the interests stayed beside the six English
        // ones.
        assertEquals(english.size(), hobbies().size());

        // Made again (a rotation), the intro pages keep their texts.
        ActivityController<SignInMainActivity> turned = Robolectric.buildActivity(SignInMainActivity.class).setup();
        AppRun.loaded(turned.get());
        assertEquals("Meet new people", ((TextView) turned.recreate().get().findViewById(R.id.tvHeader)).getText().toString());
    }

    /**
     * Without wildcards, LIKE matches only the type "hobbies", apart from SQLite's ASCII case
     * folding, and the param values of every matching row are returned.
     */
    private static List<String> hobbies() {
        return DataSupport.where("type like ?", "hobbies").find(BaseDataItem.class).stream().map(BaseDataItem::getParamValue).collect(Collectors.toList());
    }

    /**
     * Returns the value of the first item whose name equals key, or "" when none does. While the
     * gender list is empty, the caller's comparison with "Male" fails and polling goes on.
     */
    private static String label(java.util.List<BaseDataItem> items, String key) {
        for (BaseDataItem item : items) {
            if (item.getParamName().equals(key)) {
                return item.getParamValue();
            }
        }
        return "";
    }
}
