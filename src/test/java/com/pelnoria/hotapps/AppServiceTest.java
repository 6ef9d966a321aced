/*
 * Checks that launching the tabbed screen with monitorUsage on starts AppService. It then checks
 * that running that start posts the installed packages with their titles to the update endpoint.
 */
package com.pelnoria.hotapps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void serviceStartedAtLaunchReportsInstalledPackagesWithTitles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is stored before the launch, since the test relies on the launch starting the
        // service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("monitorUsage", true).commit();
        Robolectric.setupActivity(TabbedHotListActivity.class);
        Intent intent = shadowOf(app).getNextStartedService();

        server.json("api.example/update", "{\"apps\":1}");
        // Start id 7 is chosen so that a stopSelf id of 7 afterwards shows this start's report
        // thread has finished.
        AppService service = Robolectric.buildService(AppService.class, intent).create().startCommand(0, 7).get();
        TestServer.await(() -> shadowOf(service).getStopSelfId() == 7);
        // The app's own package must appear with its title in the posted body.
        assertTrue(server.bodies.get("api.example/update").contains("[\"com.pelnoria.hotapps\",\"Hot Apps\"]"));
    }
}
