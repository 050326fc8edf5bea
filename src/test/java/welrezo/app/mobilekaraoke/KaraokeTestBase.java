/*
 * Common setup for the app's Robolectric tests. Before each test it points the search base URL
 * setting at a local SearchStandIn server that serves the catalogue file, and deletes the files in
 * the beats, recorded songs and voice folders. Screens opened through open() are recorded and,
 * after the test, paused, stopped and destroyed newest first. The static helpers give the default
 * preferences, a tab fragment's view, and a wait that pumps the main looper while background
 * threads finish.
 */
package welrezo.app.mobilekaraoke;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import youtube.standin.SearchStandIn;

/**
 * Starts screens as the app does and closes them after each test, so the fragments' shared
 * instances are cleared as on a device. The search setting points at the search stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KaraokeTestBase {

    /**
     * Started by the first test that needs it and reused by later tests while this class stays
     * loaded.
     */
    private static SearchStandIn searchStandIn = null;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void prepareApp() throws Exception {
        if (searchStandIn == null) {
            searchStandIn = SearchStandIn.start(new File("stubs/search/catalogue.tsv"), 0);
        }
        // Written before every test, not only when the server starts, because Robolectric clears
        // shared preferences between tests.
        prefs().edit().putString("youtube.search.base.url", searchStandIn.baseUrl()).commit();
        for (String folder : new String[] {
                KaraokeUtils.karaokeBeatsDirectory, KaraokeUtils.recordedSongsDirectory, KaraokeUtils.voiceDirectory}) {
            // Only the files directly in each folder are deleted; a folder that does not exist
            // lists as null and is skipped.
            File[] files = new File(folder).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    @After
    public void closeScreens() {
        // Runs work still posted by the test before teardown starts.
        ShadowLooper.idleMainLooper();
        // Newest first, so a player opened over the main screen is destroyed before the main
        // screen.
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            // A test may already have destroyed its screen; after recreate(), get() returns the
            // new instance, which is the one checked here.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // Recorded before setup(), so a screen whose start throws is still closed after the test.
        screens.add(controller);
        controller.setup();
        // Lets work the start posts to the looper run before the caller looks at the screen.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** A tab's view on the main screen; the tabs hold lists of the same ids. */
    static View tabView(FragmentActivity activity, Class<? extends Fragment> tab) {
        // The tabs share view ids, so lookups start from the matching fragment's view rather than
        // from the activity.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        // Null when the manager does not yet hold that tab's fragment.
        return null;
    }

    protected MainActivity startMain() {
        return open(MainActivity.class, null).get();
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Twenty seconds of wall-clock time; the condition is checked after every idle and once
        // more after the deadline passes, before fail ends the test.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The sleep is in real time, giving threads outside the main looper, such as the
            // search request, time to post their results.
            Thread.sleep(20);
        }
    }
}
