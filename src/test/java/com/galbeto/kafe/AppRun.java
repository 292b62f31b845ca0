package com.galbeto.kafe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.galbeto.kafe.CustomView.LoadingDialog;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.Models.FilterQuery;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.Views.SignInMainActivity;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import server.StandInServer;

/**
 * Test helpers: one stand-in server for the whole run, with the app pointed at it, and a way to
 * wait for the app's background calls.
 */
public class AppRun {

    private static StandInServer server;

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("kafe.api", server.baseUrl());
            System.setProperty("kafe.gifs", server.gifBaseUrl());
        }
        return server;
    }

    /**
     * Starts the server and ties the app's account to this test's application.
     */
    public static StandInServer start() {
        StandInServer s = server();
        UserAccount.getInstance().init(RuntimeEnvironment.getApplication());
        return s;
    }

    /**
     * Has the app's calls whose URL holds the text fail as with no network, until the returned
     * closer runs.
     */
    public static AutoCloseable offline(String url) throws Exception {
        Field field = ApiService.class.getDeclaredField("okHttpClient");
        field.setAccessible(true);
        OkHttpClient online = (OkHttpClient) field.get(ApiService.getInstance());
        field.set(ApiService.getInstance(), online.newBuilder().addInterceptor(chain -> {
            if (chain.request().url().toString().contains(url)) {
                throw new IOException("no network");
            }
            return chain.proceed(chain.request());
        }).build());
        return () -> field.set(ApiService.getInstance(), online);
    }

    /**
     * Runs the main looper until the condition holds, letting the server calls answer.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the main looper run for a while (calls that are not expected to change anything). */
    public static void settle(long millis) {
        long until = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    /** Runs the main looper until the screen shows no loading dialog. */
    public static void loaded(FragmentActivity screen) {
        waitFor(() -> screen.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof LoadingDialog));
    }

    /**
     * Launches the activity that the given one started last, as the system would.
     */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /**
     * Opens a link as the system would: the activity whose intent filter takes it.
     */
    public static Activity open(String link) throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent.setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
    }

    /**
     * Sends a form to the stand-in server as the app does and returns the answer's body.
     */
    public static String call(String method, String path, String token, String... form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("token", token);
        }
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The first group of the pattern in the newest outbox line for this e-mail address, e.g.
     * "(kafe://\\S+)" for the link.
     */
    public static String fromOutbox(String email, String pattern) {
        List<String> outbox = server().outbox();
        for (int i = outbox.size() - 1; i >= 0; i--) {
            Matcher m = Pattern.compile(pattern).matcher(outbox.get(i));
            if (outbox.get(i).contains(email) && m.find()) {
                return m.group(1);
            }
        }
        throw new AssertionError("nothing for " + email + " in " + outbox);
    }

    /**
     * An account that signed up, confirmed its e-mail and finished onboarding on the server
     * (password "secret1"); returns the sign-in answer.
     */
    public static JSONObject account(String email, String name, String gender, String seeking) throws Exception {
        call("POST", "user/signup", null, "email", email, "password", "secret1");
        String token = new JSONObject(call("POST", "user/confirmEmail", null, "email", email, "activationCode", fromOutbox(email, "activationCode=(\\S+)"))).getString("token");
        call("POST", "user", token, "name", name, "gender", gender, "seeking", seeking, "birthdayDate", "3/5/1995");
        return new JSONObject(call("POST", "user/signin", null, "username", email, "password", "secret1"));
    }

    /**
     * Adds a photo (a small PNG) to this account's gallery as the app's upload does.
     */
    public static void photo(String token) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("photo", "p.png", RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build();
        new OkHttpClient().newCall(new Request.Builder().url(server().baseUrl() + "user/photo/binary").addHeader("token", token).post(body).build()).execute().close();
    }

    /**
     * Signs this account in on the app as the e-mail sign-in screen does for a returning user.
     */
    public static JSONObject signedIn(String email, String name, String gender, String seeking) throws Exception {
        start();
        JSONObject answer = account(email, name, gender, seeking);
        JSONParser.parseUserModel(answer.toString());
        new FilterQuery().saveQuery();
        UserAccount.getInstance().setSigned(true);
        return answer;
    }

    /**
     * Has the sign-in screen load the base data (labels, interests) in English, as it does before a
     * user signs in; call it after signing in, since the interests need the session.
     */
    public static void baseData() {
        UserAccount.getInstance().getSharedPreferences().edit().putString("language", "en").commit();
        Robolectric.buildActivity(SignInMainActivity.class).setup();
        // The hobbies come last; the holder itself lives on from earlier tests, so the database is asked.
        waitFor(() -> !DataSupport.where("type like ?", "hobbies").find(BaseDataItem.class).isEmpty());
    }
}
