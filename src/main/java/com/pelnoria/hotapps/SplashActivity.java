/*
 * Posts a delayed finish when created. The Handler is bound to the main looper, so finish runs
 * there after SPLASH_DELAY_MILLIS. Leaving the screen earlier does not cancel the post.
 */
package com.pelnoria.hotapps;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the logo for a short while, then finishes so the tabs show again.
 */
public class SplashActivity extends Activity {

	static final long SPLASH_DELAY_MILLIS = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, SPLASH_DELAY_MILLIS);
	}
}
