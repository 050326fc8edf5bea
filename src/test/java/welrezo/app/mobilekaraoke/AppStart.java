/*
 * Drives one start of the app as a runnable demonstration that prints instead of asserting. It
 * serves search answers from a local catalogue file, points the app's search base URL setting at
 * that server, fills the media folders from system properties, builds MainActivity, and then pumps
 * the main looper until the search tab's progress bar stops showing. After that it walks the
 * visible view tree of each tab fragment to print lists and texts. Finally it draws the whole
 * window into a bitmap, relying on Robolectric's native graphics mode, and writes it out as a PNG.
 */
package welrezo.app.mobilekaraoke;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import youtube.standin.SearchStandIn;

/**
 * The app's start under Robolectric: starts the YouTube search stand-in on this machine, points
 * the search setting at it, opens MainActivity as the launcher does, prints what each tab shows and
 * saves a screenshot to target/start.png. Optional: -Dbeats=<folder> and -Dsongs=<folder> copy the
 * .mp4 files found there into the app's beats and recorded songs folders first, and -Dquery=<words>
 * types a search into the search box.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server's address is read back with baseUrl() each time it is needed rather than
        // assumed.
        SearchStandIn standIn = SearchStandIn.start(new File("stubs/search/catalogue.tsv"), 0);
        // commit() writes synchronously, so the setting is in place before MainActivity's first
        // search reads it through YoutubeSearchClient.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("youtube.search.base.url", standIn.baseUrl()).commit();
        // Copied before the activity is built, so the files are already in the folders when its
        // tabs start.
        copyVideos(System.getProperty("beats"), KaraokeUtils.karaokeBeatsDirectory);
        copyVideos(System.getProperty("songs"), KaraokeUtils.recordedSongsDirectory);

        // setup() takes the activity through create, start and resume and makes it visible, as a
        // launch from the launcher would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String query = System.getProperty("query");
        if (query != null && !query.isEmpty()) {
            // Lets the search begun by the start settle first, so its answer is not left pending
            // while the typed query is submitted; setQuery with true submits as the keyboard's
            // search key would.
            waitForSearch(activity);
            ((SearchView) activity.findViewById(R.id.search_box)).setQuery(query, true);
        }
        // Waits again so the printed lists hold the answer to the last search; when no query was
        // given, this is the only wait.
        waitForSearch(activity);

        System.out.println();
        System.out.println("== " + activity.getString(R.string.app_name) + ": MainActivity (search service: " + standIn.baseUrl() + ")");
        SearchView searchBox = activity.findViewById(R.id.search_box);
        System.out.println("Search box: \"" + searchBox.getQuery() + "\"  (hint: " + searchBox.getQueryHint() + ")");
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder tabLine = new StringBuilder("Tabs:");
        // The selected tab is printed in brackets, for example "Tabs:  [Search]  Favourite
        // Offline songs  Recorded songs".
        for (int i = 0; i < tabs.getTabCount(); i++) {
            String title = String.valueOf(tabs.getTabAt(i).getText());
            tabLine.append(i == tabs.getSelectedTabPosition() ? "  [" + title + "]" : "  " + title);
        }
        System.out.println(tabLine);
        // Only fragments the manager already holds are printed, in the manager's order.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            System.out.println("-- " + fragment.getClass().getSimpleName());
            printTab(fragment.getView());
        }
        System.out.println("Folders: " + KaraokeUtils.karaokeBeatsDirectory + ", " + KaraokeUtils.recordedSongsDirectory
                + ", " + KaraokeUtils.voiceDirectory);

        // The decor view covers the whole window, including the tab bar and search box, and its
        // laid-out size sets the bitmap's size.
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Filled white first so areas the views leave undrawn do not come out transparent in the
        // PNG.
        picture.eraseColor(Color.WHITE);
        screen.draw(new Canvas(picture));
        File png = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
        standIn.stop();
    }

    /**
     * The target folder is made even when no source is given; a null or unreadable source gives a
     * null listing and copies nothing.
     */
    private static void copyVideos(String from, String to) throws Exception {
        new File(to).mkdirs();
        File[] files = from == null ? null : new File(from).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // The match ignores case, so "Song.MP4" is copied too; a file of the same name already
            // in the target is overwritten.
            if (files[i].getName().toLowerCase().endsWith(".mp4")) {
                Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Runs the screen until the search tab has shown its answer or its error. */
    private static void waitForSearch(MainActivity activity) throws Exception {
        // Throws if the layout has no view with this id, since the loop reads its visibility.
        View progress = activity.findViewById(R.id.progress_bar_search);
        // Twenty seconds of wall-clock time; on timeout the start carries on and prints whatever
        // is shown, without failing.
        long end = System.currentTimeMillis() + 20000;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        } while (progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end);
        // One more idle runs anything posted during the last sleep, such as the list update that
        // hid the progress bar.
        ShadowLooper.idleMainLooper();
    }

    /** Prints the rows of the tab's visible list, or the text it shows in their place. */
    private static void printTab(View tab) {
        // Views come in pre-order from visible(), with lists and tab bars as single entries, so
        // their rows and tabs are handled here and not printed twice.
        for (View view : visible(tab)) {
            if (view instanceof TabLayout) {
                TabLayout subTabs = (TabLayout) view;
                System.out.println("   sub-tabs: " + subTabs.getTabAt(0).getText() + " | " + subTabs.getTabAt(1).getText()
                        + "  (showing " + subTabs.getTabAt(subTabs.getSelectedTabPosition()).getText() + ")");
            } else if (view instanceof ListView) {
                ListView list = (ListView) view;
                int rows = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
                System.out.println("   " + rows + " rows");
                for (int i = 0; i < rows; i++) {
                    StringBuilder row = new StringBuilder();
                    // Each row is built fresh from the adapter with no recycled view, so all rows
                    // are printed, not only those that fit on screen.
                    for (View cell : visible(list.getAdapter().getView(i, null, list))) {
                        // Empty texts are skipped and the rest joined with "  |  ", for example
                        // "1. Some title  |  Some channel".
                        if (cell instanceof TextView && ((TextView) cell).getText().length() > 0) {
                            row.append(row.length() == 0 ? "" : "  |  ").append(((TextView) cell).getText());
                        }
                    }
                    System.out.println("   " + (i + 1) + ". " + row);
                }
            } else if (view instanceof TextView && view.getParent() instanceof ViewGroup
                    && !(view.getParent() instanceof TabLayout)) {
                System.out.println("   \"" + ((TextView) view).getText() + "\"");
            }
        }
    }

    /**
     * Flattens the subtree into a list in pre-order; a view that is not VISIBLE hides itself and
     * everything under it, and starting at the root means every listed view has visible ancestors.
     */
    private static List<View> visible(View view) {
        List<View> views = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return views;
        }
        views.add(view);
        // Lists and tab bars are not descended into, because printTab reads them through their
        // adapter and tab objects.
        if (view instanceof ViewGroup && !(view instanceof ListView) && !(view instanceof TabLayout)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(visible(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }
}
