/*
 * Checks under Robolectric that launching TabbedHotListActivity builds four tabs with fixed tags,
 * labels and target activities, selects the Hot Today tab and starts SplashActivity, and that it
 * starts AppService only once the monitorUsage default preference is true.
 */
package com.pelnoria.hotapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class TabbedHotListActivityTest {

    @Test
    public void launchLaysOutFourTabsShowsSplashAndStartsServiceOnlyWhenMonitoring() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);

        TabbedHotListActivity activity = Robolectric.setupActivity(TabbedHotListActivity.class);
        TabHost tabHost = activity.getTabHost();
        ShadowTabHost shadowTabHost = shadowOf(tabHost);
        // Each row holds a tab's tag, its indicator label and the class name its content intent
        // must target; getSpecByTag looks the spec up by the first entry.
        String[][] tabs = {
            {"hot_today", "Hot Today", HotTodayActivity.class.getName()},
            {"all_time", "All Time", HotListActivity.class.getName()},
            {"hot_2010", "Best of 2010", Hot2010Activity.class.getName()},
            {"discover", "Discover", DiscoverActivity.class.getName()},
        };
        for (String[] tab : tabs) {
            TabHost.TabSpec spec = shadowTabHost.getSpecByTag(tab[0]);
            assertEquals(tab[1], shadowOf(spec).getIndicatorLabel());
            assertEquals(tab[2], shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }
        assertEquals("hot_today", tabHost.getCurrentTabTag());
        // getNextStartedActivity takes the oldest recorded start off the queue, so SplashActivity
        // must be the first activity the launch started.
        assertEquals(SplashActivity.class.getName(),
                shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertNull("monitorUsage is off by default", shadowApp.getNextStartedService());

        // commit writes synchronously, so the second launch reads the flag as true; the assertNull
        // above showed the queue held no service, so the service popped below comes from this
        // launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("monitorUsage", true).commit();
        Robolectric.setupActivity(TabbedHotListActivity.class);
        Intent service = shadowApp.getNextStartedService();
        assertEquals(AppService.class.getName(), service.getComponent().getClassName());
    }
}
