/*
 * Builds a JSON array of [package, title] pairs from PackageTools, posts its text to UPDATE_URL
 * through RestClient and logs the parsed reply. onStartCommand runs report on a new thread for
 * each start and, once report returns, stops the service with that start's id.
 */
package com.pelnoria.hotapps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports the installed apps, as [package, title] entries, to the update API. Each start sends
 * one report off the main thread and then stops that start.
 */
public class AppService extends Service {

	private static final String TAG = "AppService";
	private static final String UPDATE_URL = "http://api.example/update";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Network work is kept off the main thread, so each start gets its own thread; overlapping
		// starts run their reports at the same time.
		new Thread(new Runnable() {

			@Override
			public void run() {
				report();
				// stopSelf(startId) stops the service only if startId is still the latest start,
				// so an earlier report finishing does not end a later one.
				stopSelf(startId);
			}
		}).start();
		// If the process dies before the thread ends, the system does not restart the service to
		// redo the report.
		return START_NOT_STICKY;
	}

	private void report() {
		PackageTools packageTools = new PackageTools(this);
		JSONArray apps = new JSONArray();
		for (String packageName : packageTools.installedPackages()) {
			JSONArray app = new JSONArray();
			app.put(packageName);
			app.put(packageTools.getPackageTitle(packageName));
			apps.put(app);
		}
		JSONObject reply = RestClient.post(UPDATE_URL, apps.toString(), null);
		// The reply is only logged; nothing else reads it.
		Log.v(TAG, "update reply: " + reply);
	}
}
