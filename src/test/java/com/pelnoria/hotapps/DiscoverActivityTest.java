/*
 * Drives DiscoverActivity through Robolectric's shadow sensor manager: an added accelerometer
 * receives built events. The cached Hot Today body is written to the default preferences under the
 * feed key. The displayed text and the started intents are then inspected.
 */
package com.pelnoria.hotapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class DiscoverActivityTest {
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final ShadowSensorManager sensors = shadowOf((SensorManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));

    /**
     * Sends x=acceleration with z=9.81 as gravity. shake(1) has a magnitude of about 9.86 and
     * stays under the threshold, while shake(25) is about 26.9.
     */
    private void shake(float acceleration) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {acceleration, 0, 9.81f}).build());
    }

    @Test
    public void shakeShowsACachedHotTodayAppNotInstalledAndATapOpensItsStorePage() {
        // The first cached entry is the app's own package, which is installed in the test
        // environment. Block Drop is therefore the only candidate, and the random pick becomes
        // predictable.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("http://s3.amazonaws.com/hot_apps_lists/today.json",
                        "[[\"com.pelnoria.hotapps\",\"Tools\",\"Hot Apps\"],"
                        + "[\"com.example.blocks\",\"Brain & Puzzle\",\"Block Drop\"]]").commit();
        // The sensor is added before setup, because onCreate looks up the default accelerometer
        // and onResume registers only if one was found.
        sensors.addSensor(accelerometer);
        ActivityController<DiscoverActivity> controller = Robolectric.buildActivity(DiscoverActivity.class).setup();
        DiscoverActivity activity = controller.get();
        TextView discoverView = (TextView) activity.findViewById(R.id.discoverView);

        shake(1);
        // Below-threshold readings never call discover, so the view keeps its initial empty text.
        assertEquals("a still phone shows nothing", "", discoverView.getText().toString());
        shake(25);
        assertEquals("Block Drop\nBrain & Puzzle", discoverView.getText().toString());
        discoverView.performClick();
        assertEquals("market://details?id=com.example.blocks",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Pausing must unregister the listener.
        controller.pause();
        assertFalse(sensors.hasListener(activity));
    }

    @Test
    public void shakeWithNothingCachedSaysSoAndATapOpensNothing() {
        sensors.addSensor(accelerometer);
        // No body is cached in this test, so the shake takes the empty-candidates branch.
        DiscoverActivity activity = Robolectric.setupActivity(DiscoverActivity.class);
        assertTrue(sensors.hasListener(activity));
        shake(25);
        TextView discoverView = (TextView) activity.findViewById(R.id.discoverView);
        assertTrue(discoverView.getText().toString().startsWith("Nothing to discover"));
        // discoveredPackage stays null here, so the click starts no activity.
        discoverView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
