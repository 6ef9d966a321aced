/*
 * Runs HotListActivity and its subclasses against the TestServer rule, which answers feed, icon
 * and tracker requests. The tests inspect the adapter, spinner, dialogs, toasts and started
 * intents. load waits until the adapter has rows, rows renders each row as "title | category", and
 * feed builds large single-category feeds. Some tests change static state of HotListActivity; the
 * memory-mode test restores its flag through reflection.
 */
package com.pelnoria.hotapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HotListActivityTest {
    private static final String LISTS = "s3.amazonaws.com/hot_apps_lists/";
    /**
     * Three apps; the middle one is the app's own package, installed in the test environment, so
     * lists that hide installed apps show two rows.
     */
    private static final String FEED = "[[\"com.example.blocks\",\"Brain & Puzzle\",\"Block Drop\"],"
            + "[\"com.pelnoria.hotapps\",\"Tools\",\"Hot Apps\"],"
            + "[\"com.example.notes\",\"Productivity\",\"Quick Notes\"]]";

    @Rule
    public final TestServer server = new TestServer();

    /**
     * The adapter fills after the background fetch, so load waits for at least one row; a test
     * expecting an empty list cannot use it.
     */
    private static <T extends HotListActivity> T load(Class<T> type) throws Exception {
        T activity = Robolectric.setupActivity(type);
        TestServer.await(() -> activity.getListAdapter().getCount() > 0);
        return activity;
    }

    /** A feed of apps com.example.app0, app1, … in one category. */
    private static String feed(int apps) {
        // A comma goes before every element but the first; feed(2) gives
        // [["com.example.app0","Casual","App 0"],["com.example.app1","Casual","App 1"]].
        StringBuilder feed = new StringBuilder("[");
        for (int i = 0; i < apps; i++) {
            feed.append(i == 0 ? "" : ",").append("[\"com.example.app" + i + "\",\"Casual\",\"App " + i + "\"]");
        }
        return feed.append("]").toString();
    }

    private static List<String> rows(HotListActivity activity) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no view to reuse, so the texts read are the ones the
            // adapter binds for that position.
            View row = adapter.getView(i, null, activity.getListView());
            rows.add(((TextView) row.findViewById(R.id.application_row_text)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.application_row_usage)).getText());
        }
        return rows;
    }

    @Test
    public void allTimeListShowsTitleAndCategoryOfAppsNotInstalled() throws Exception {
        server.json(LISTS + "alltime.json", FEED);
        HotListActivity activity = load(HotListActivity.class);
        // Hot Apps is missing because it is installed.
        assertEquals(List.of("Block Drop | Brain & Puzzle", "Quick Notes | Productivity"), rows(activity));
        // requestHeaders keys are the path followed by the header name, so this checks that the
        // feed request carried a uuid header.
        assertNotNull(server.requestHeaders.get(LISTS + "alltime.json uuid"));
    }

    @Test
    public void hotTodayAndBestOf2010FetchTheirOwnFeeds() throws Exception {
        server.json(LISTS + "today.json", "[[\"com.example.today\",\"Casual\",\"Today Pick\"]]");
        assertEquals(List.of("Today Pick | Casual"), rows(load(HotTodayActivity.class)));

        server.json(LISTS + "2010.json", FEED);
        Hot2010Activity best = load(Hot2010Activity.class);
        // Hot2010Activity keeps installed apps, so all three FEED entries appear.
        assertEquals("installed apps stay in the ranking", 3, best.getListAdapter().getCount());
        assertEquals(View.GONE, best.findViewById(R.id.categorySpinner).getVisibility());
        // Neither subclass also fetches the all-time feed.
        assertEquals(0, server.count("GET " + LISTS + "alltime.json"));
    }

    @Test
    public void spinnerShowsOneCategoryAllCategoriesOrAnEmptyList() throws Exception {
        server.json(LISTS + "alltime.json", FEED);
        HotListActivity activity = load(HotListActivity.class);
        Spinner spinner = (Spinner) activity.findViewById(R.id.categorySpinner);

        spinner.setSelection(21); // Productivity
        // The spinner's selection callback goes through the main looper, which is idled before the
        // rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Quick Notes | Productivity"), rows(activity));

        spinner.setSelection(28); // Weather: nothing in the feed
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getListAdapter().getCount());

        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 shows every category again, still without the installed app.
        assertEquals(2, activity.getListAdapter().getCount());
    }

    @Test
    public void rowTapOpensStoreAfterTheOneTimeWarning() throws Exception {
        server.json(LISTS + "alltime.json", FEED);
        HotListActivity activity = load(HotListActivity.class);
        // The warning flag is static, so it is set again here so that the dialog shows whatever
        // ran before.
        HotListActivity.enableMarketWarning();

        // Position 1 of the two shown rows is Quick Notes.
        activity.getListView().performItemClick(null, 1, 1);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertNull("the store waits for OK", shadowOf(activity).getNextStartedActivity());
        // The preference is already cleared while the dialog is open, before OK is pressed.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showMarketWarning", true));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.notes", store.getDataString());

        activity.getListView().performItemClick(null, 0, 0);
        assertEquals("market://details?id=com.example.blocks", shadowOf(activity).getNextStartedActivity().getDataString());
        // The latest dialog is still the same object, so the second tap showed no new warning.
        assertEquals("the warning shows once", warning, ShadowAlertDialog.getLatestAlertDialog());

        // With checkActivities on, starting an intent that no activity resolves throws, which
        // sends the tap to its toast branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.getListView().performItemClick(null, 0, 0);
        assertEquals("Unable to open the Android Market app.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensAChooserForPlainText() throws Exception {
        HotListActivity activity = Robolectric.setupActivity(HotListActivity.class);
        // Menu item 1 is the share action; item 0 opens settings.
        shadowOf(activity).clickMenuItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Hot Apps"));
    }

    @Test
    public void iconsOfTheListAreDownloadedAndShown() throws Exception {
        for (int i = 0; i < 10; i++) {
            server.icon("com.example.app" + i);
        }
        server.json(LISTS + "alltime.json", feed(10));
        HotListActivity activity = load(HotListActivity.class);
        // Waits for app9's icon request, the last of the ten. Each row is then polled until its
        // icon view holds a decoded BitmapDrawable.
        TestServer.await(() -> server.count("GET icons.example/icon/com.example.app9.png") == 1);
        for (int i = 0; i < 10; i++) {
            // The lambda needs an effectively final copy of the loop index.
            int position = i;
            TestServer.await(() -> {
                View row = activity.getListAdapter().getView(position, null, activity.getListView());
                return ((ImageView) row.findViewById(R.id.app_icon)).getDrawable() instanceof BitmapDrawable;
            });
        }
    }

    @Test
    public void freshStartSendsTheOpenEventToTheTracker() throws Exception {
        Robolectric.setupActivity(HotListActivity.class);
        // A fresh start makes exactly one request to the tracker's open path.
        TestServer.await(() -> server.count("GET tracker.example/t/ha/open") == 1);
    }

    @Test
    public void unableToReachServerWhenNoListWasEverStored() throws Exception {
        // With the server stopped and nothing cached, the fetch fails and a toast is the only
        // outcome.
        server.stop();
        Robolectric.setupActivity(HotListActivity.class);
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to reach server."));
    }

    @Test
    public void minimalMemoryModeKeepsAtMost201Items() throws Exception {
        server.json(LISTS + "alltime.json", feed(250));
        // minimalMemoryMode is static, so the finally block resets it through reflection to keep
        // later tests at full size; 250 fed items show as 201.
        HotListActivity.setMinimalMemoryMode();
        Field mode = HotListActivity.class.getDeclaredField("minimalMemoryMode");
        mode.setAccessible(true);
        try {
            assertEquals(201, load(HotListActivity.class).getListAdapter().getCount());
        } finally {
            mode.set(null, false);
        }
    }

    @Test
    public void rotationReusesTheRetainedListsWithoutFetching() throws Exception {
        server.json(LISTS + "alltime.json", FEED);
        ActivityController<HotListActivity> controller = Robolectric.buildActivity(HotListActivity.class).setup();
        // Two rows means the first fetch finished and the installed app was filtered out.
        TestServer.await(() -> controller.get().getListAdapter().getCount() == 2);
        // recreate runs a configuration change, destroying this activity instance and creating a
        // new one.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Block Drop | Brain & Puzzle", "Quick Notes | Productivity"), rows(controller.get()));
        // The pause gives a stray second fetch time to reach the server before the count is
        // checked.
        Thread.sleep(200);
        assertEquals(1, server.count("GET " + LISTS + "alltime.json"));
    }

    @Test
    public void rotationWhileTheListIsFetchedShowsItOnTheNewScreen() throws Exception {
        server.json(LISTS + "alltime.json", FEED);
        CountDownLatch fetching = new CountDownLatch(1);
        // AsyncTask work queued on the serial executor waits behind this task until the latch
        // opens, so a fetch run there cannot finish before the recreate.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                fetching.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        ActivityController<HotListActivity> controller = Robolectric.buildActivity(HotListActivity.class).setup();
        controller.recreate();
        fetching.countDown();
        // The new instance may not have an adapter yet, hence the null check before the count.
        TestServer.await(() -> controller.get().getListAdapter() != null
                && controller.get().getListAdapter().getCount() == 2);
    }
}
