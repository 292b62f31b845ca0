/*
 * Checks a first launch with no signed-in account. The splash screen hands off at once to the
 * sign-in screen, which shows its intro pages, fetches base data from the server, and then opens
 * the language selector because no language has been chosen yet. Server answers arrive
 * asynchronously, so the test runs the main looper through AppRun.waitFor before each check that
 * depends on them.
 */
package com.galbeto.kafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.viewpager.widget.ViewPager;

import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.Views.LanguageSelectorActivity;
import com.galbeto.kafe.Views.SignInMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startWithoutAccountShowsSignInWithIntroPagesAndStoresBaseData() {
        AppRun.start();
        // setup() runs create, start and resume, and by then the splash screen has already
        // finished itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        SignInMainActivity signIn = AppRun.follow(splash, SignInMainActivity.class);
        ViewPager pager = signIn.findViewById(R.id.introViewPager);
        assertEquals(4, pager.getAdapter().getCount());

        // The gender list fills only after the server answers, so the test waits until it is
        // non-empty.
        AppRun.waitFor(() -> !BaseDataHolder.getInstance().getGender().isEmpty());
        List<BaseDataItem> gender = BaseDataHolder.getInstance().getGender();
        assertTrue(contains(gender, "male"));
        assertTrue(contains(gender, "female"));
        // No language chosen yet: the selector opens over the sign-in screen.
        AppRun.waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        assertEquals(LanguageSelectorActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Compares parameter names exactly, so "male" does not match "female".
     */
    private static boolean contains(List<BaseDataItem> items, String key) {
        for (BaseDataItem item : items) {
            if (item.getParamName().equals(key)) {
                return true;
            }
        }
        return false;
    }
}
