package com.galbeto.kafe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galbeto.kafe.Helpers.UserAccount;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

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
}
