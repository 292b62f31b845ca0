/*
 * The launch test starts the server through AppRun and finds the launcher activity by querying the
 * package manager for this package. It then builds one screen after another, each from the intent
 * the previous one started. For each screen it prints the visible view tree and renders the decor
 * view to a PNG. The loop ends when no new activity starts within AppRun.waitFor, or after ten
 * screens.
 */
package com.galbeto.kafe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app: the stand-in server first, then the manifest's launcher activity, following
 * each screen the app opens. Prints every screen and writes target/screenshots/launch.png of the
 * last (and one PNG per screen). Run with: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AppRun.start();
        // setPackage limits the query to this app. found.get(0) takes the first launcher entry and
        // throws if the manifest declares none.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        Intent intent = launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        Activity activity = null;
        // The limit of ten stops the loop if screens keep opening each other in a cycle.
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
            final Activity current = activity;
            Intent[] next = new Intent[1];
            try {
                // The one-element array lets the lambda hand out the intent it found. A timeout
                // throws AssertionError, which here means the screen opened nothing.
                AppRun.waitFor(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null);
            } catch (AssertionError noneOpened) {
                next[0] = null;
            }
            System.out.println("=== screen " + screen + ": " + cls.getName());
            print(activity.getWindow().getDecorView(), "  ");
            write(activity, new File(dir, "screen-" + screen + "-" + cls.getSimpleName() + ".png"));
            intent = next[0];
        }
        // launch.png is the last screen built, drawn a second time.
        write(activity, new File(dir, "launch.png"));
        System.out.println("screenshot: " + new File(dir, "launch.png").getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are looked up by resource entry name; views without an id (NO_ID, -1)
        // print no "#" part.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void write(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of 0, which a view that was never laid out
        // reports. Such a view gets a 1x1 image instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
