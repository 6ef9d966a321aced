/*
 * Listens to the accelerometer between onResume and onPause. When a reading's magnitude passes
 * twice earth gravity, it reads the Hot Today body cached in the default preferences and drops
 * entries whose package is installed. It then shows one remaining entry at random.
 * discoveredPackage links the shown text to the click listener, which opens that package's store
 * page through HotListActivity.goToMarket.
 */
package com.pelnoria.hotapps;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each shake of the phone shows a random app of the cached Hot Today list that is not installed.
 * A tap on it opens its store page.
 */
public class DiscoverActivity extends Activity implements SensorEventListener {

	private static final String TAG = "DiscoverActivity";
	/** Acceleration, in m/s^2, above which a reading counts as a shake. */
	private static final float SHAKE_THRESHOLD = 2 * SensorManager.GRAVITY_EARTH;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private TextView discoverView;
	/**
	 * Package of the entry now shown. It is null before the first shake and when nothing
	 * qualified, which makes a tap do nothing.
	 */
	private String discoveredPackage;
	private final Random random = new Random();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discover);

		discoverView = (TextView) findViewById(R.id.discoverView);
		discoverView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (discoveredPackage != null) {
					HotListActivity.goToMarket(DiscoverActivity.this, discoveredPackage);
				}
			}
		});

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// getDefaultSensor returns null on devices without an accelerometer; the screen then never
		// registers and its text stays empty.
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// With no sensor given, this removes the listener from every sensor it was registered for.
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Magnitude includes gravity: a phone at rest reads about 9.81, below the threshold of
		// about 19.6; x=25 with z=9.81 gives about 26.9 and counts. Every reading over the
		// threshold calls discover again, so one long shake can change the pick several times.
		if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD) {
			discover();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Picks from the Hot Today body that HotListActivity cached under its feed URL.
	 */
	private void discover() {
		String hotListData = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(HotListActivity.LIST_BASE_URL + "/today.json", null);
		ArrayList<JSONArray> candidates = new ArrayList<JSONArray>();
		try {
			if (hotListData != null) {
				HashSet<String> installedApps = new PackageTools(this).installedPackages();
				JSONArray apps = new JSONArray(hotListData);
				for (int i = 0; i < apps.length(); i++) {
					// Each entry is read as an array: index 0 is the package checked against
					// installed ones, index 2 and index 1 are the two lines shown.
					JSONArray appInfoJSON = apps.getJSONArray(i);
					if (!installedApps.contains(appInfoJSON.getString(0))) {
						candidates.add(appInfoJSON);
					}
				}
			}
			if (candidates.isEmpty()) {
				discoveredPackage = null;
				discoverView.setText("Nothing to discover yet. Open Hot Today first.");
			} else {
				// The empty case is handled above, so size is at least 1 and nextInt returns a
				// valid index from 0 to size-1.
				JSONArray app = candidates.get(random.nextInt(candidates.size()));
				discoveredPackage = app.getString(0);
				discoverView.setText(app.getString(2) + "\n" + app.getString(1));
			}
		} catch (JSONException e) {
			// When the body fails while its entries are read, the shown text and discoveredPackage
			// keep their earlier values.
			Log.v(TAG, "unable to process cached list");
		}
	}
}
