/*
 * Opens settings from the list's menu item 0 and builds SettingsActivity from the started intent.
 * It then flips both checkboxes by clicking their list positions and reads the result from the
 * default shared preferences that the list activity uses.
 */
package com.pelnoria.hotapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void settingsMenuOpensCheckboxesThatWriteTheLaunchPreferences() {
        HotListActivity list = Robolectric.setupActivity(HotListActivity.class);
        shadowOf(list).clickMenuItem(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The defaults are monitorUsage off and showMarketWarning on.
        assertFalse(((CheckBoxPreference) settings.findPreference("monitorUsage")).isChecked());
        assertTrue(((CheckBoxPreference) settings.findPreference("showMarketWarning")).isChecked());
        // Positions 0 and 1 are the two checkboxes in the order they appear in the XML; each click
        // flips one and saves it.
        settings.getListView().performItemClick(null, 0, 0);
        settings.getListView().performItemClick(null, 1, 1);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(list);
        assertTrue(preferences.getBoolean("monitorUsage", false));
        assertFalse(preferences.getBoolean("showMarketWarning", true));
    }
}
