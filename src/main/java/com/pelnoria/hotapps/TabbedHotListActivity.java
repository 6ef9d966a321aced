package com.pelnoria.hotapps;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TabHost;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Host activity with four tabs, each running its own activity.
 */
public class TabbedHotListActivity extends TabActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the tabs are added, so HotListActivity is already in the chosen memory mode
        // when a tab starts.
        configureMemorySettings();

        loadMarketWarning();

        setContentView(R.layout.tabbed_hot_list);

        // onRetainNonConfigurationInstance always returns a non-null value, so this is null only
        // on a fresh start, not after a rotation. The splash screen and the usage service
        // therefore start once per launch.
        Object configObject = getLastNonConfigurationInstance();
        if (configObject == null) {
            Intent intent = new Intent(TabbedHotListActivity.this, SplashActivity.class);
            startActivity(intent);
            configure();
        }

        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, HotTodayActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("hot_today")
            .setIndicator("Hot Today", res.getDrawable(android.R.drawable.ic_menu_recent_history))
            .setContent(intent);
        tabHost.addTab(spec);


        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, HotListActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("all_time")
            .setIndicator("All Time", res.getDrawable(android.R.drawable.ic_menu_sort_by_size))
            .setContent(intent);
        tabHost.addTab(spec);

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, Hot2010Activity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("hot_2010")
            .setIndicator("Best of 2010", res.getDrawable(android.R.drawable.ic_menu_today))
            .setContent(intent);
        tabHost.addTab(spec);

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, DiscoverActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("discover")
            .setIndicator("Discover", res.getDrawable(android.R.drawable.ic_menu_compass))
            .setContent(intent);
        tabHost.addTab(spec);



        // Opens on Hot Today, the first tab added.
        tabHost.setCurrentTab(0);

    }

    private void loadMarketWarning() {
        // Defaults to true, so the warning stays on until the preference is set to false.
        boolean showMarketWarning =
            PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showMarketWarning", true);
        if (showMarketWarning) {
            HotListActivity.enableMarketWarning();
        }
    }

    /**
     * The limit is 32*1024*1024 = 33,554,432 bytes (32 MB). A heap limit below it switches
     * HotListActivity to minimal memory mode.
     */
    private void configureMemorySettings() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // below this heap limit the app runs in minimal memory mode
        long minimumMemory = 32*1024*1024;
        if (maxMemory < minimumMemory) {
            HotListActivity.setMinimalMemoryMode();
            Log.v("","minimal memory mode -----------------------------------------");
        }
        else {
            Log.v("", "normal memory mode -----------------------------------------");
        }
    }

    /**
	 * Starts the service which monitors usage, if enabled in preferences
     */
	private void configure() {
        // Off by default. The service starts only when monitorUsage has been turned on.
        boolean monitorUsage =
	        PreferenceManager.getDefaultSharedPreferences(this).getBoolean("monitorUsage", false);        	
        if (monitorUsage) {
	        startService(new Intent(this, AppService.class));
        }
    }	    

	/**
	 * The value is never read. It only has to be non-null so onCreate can tell a configuration
	 * change from a fresh start.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return true;
	}

    /**
     * Looks up StrictMode by reflection so this class still loads on platforms without it. Every
     * failure is ignored, which leaves strict mode off.
     */
    private void enableStrictMode() {
        try{
            Class<?> strictMode = Class.forName("android.os.StrictMode");
            Method enableDefaults = strictMode.getMethod("enableDefaults");
            enableDefaults.invoke(null, (Object[])null);
        }
        catch (SecurityException exSecurity) {}
        catch (NoSuchMethodException exNoSuchMethod) {}
        catch (ClassNotFoundException exClassNotFound) {}
        catch (IllegalArgumentException exIllegalArgument) {}
        catch (IllegalAccessException exIllegalAccess) {}
        catch (InvocationTargetException exInvocation) {}
    }
}
