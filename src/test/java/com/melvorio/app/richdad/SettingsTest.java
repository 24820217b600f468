/*
 * Checks that the settings screen opens from any screen's options menu, that it holds the
 * developer settings only on a dev phone and shows Up only when signed in, and that toggling
 * settings updates the app's fields and stored preferences. openFrom asserts the menu item exists
 * and starts Act_Preference, then launches that intent and advances 0 ms so posted work runs.
 */
package com.melvorio.app.richdad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;

import org.junit.Test;

/** The settings screen, from the options menu of any screen. */
@SuppressWarnings("deprecation")
public class SettingsTest extends AppTestBase {

	private Act_Preference openFrom(Activity screen) {
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.menu_prefs));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_prefs));
		Intent next = nextStarted(screen);
		assertEquals(Act_Preference.class.getName(), next.getComponent().getClassName());
		Act_Preference settings = launch(Act_Preference.class, next);
		advance(0);
		return settings;
	}

	private boolean upShown(Act_Preference settings) {
		// Up is shown only when the DISPLAY_HOME_AS_UP bit is set in the action bar's display
		// options.
		return (settings.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void settingsFromAnyScreenWithDevSetsOnlyOnDevPhone() {
		// Opened from sign-in on a phone that is not a dev phone, the screen has no developer
		// settings and no Up button. Opened after sign-in on a dev phone, it has both.
		app.devPhone = false;
		Act_Preference settings = openFrom(launch(Act_Login.class));
		assertNotNull(settings.findPreference("alertEvent"));
		assertNull(settings.findPreference("streamAdmin"));
		assertNull(settings.findPreference("pushNotifications"));
		assertFalse(upShown(settings));

		signIn();
		app.devPhone = true;
		settings = openFrom(launch(Act_LiveEventList.class));
		assertNotNull(settings.findPreference("alertUpdate"));
		assertNotNull(settings.findPreference("streamAdmin"));
		assertNotNull(settings.findPreference("pushNotifications"));
		assertTrue(upShown(settings));
	}

	private void tap(Act_Preference settings, String key) {
		// Finds the preference by key among the root adapter's rows and clicks that list position,
		// as a tap would. The test fails if no row has the key.
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (key.equals(((Preference) rows.getItem(i)).getKey())) {
				settings.getListView().performItemClick(null, i, rows.getItemId(i));
				return;
			}
		}
		fail("no setting " + key);
	}

	@Test
	public void changedSettingsReachTheApp() {
		signIn();
		app.devPhone = true;
		Act_Preference settings = openFrom(launch(Act_Main.class));
		// By default both alert settings are on and pushNotifications and streamAdmin are off, so
		// one tap on each flips all four.
		assertTrue(app.alertEvent && app.alertUpdate);
		assertFalse(app.pushNotifications || app.prefs.getBoolean("streamAdmin", false));

		for (String key : new String[] {"alertEvent", "alertUpdate", "pushNotifications", "streamAdmin"}) tap(settings, key);
		assertFalse(app.alertEvent);
		assertFalse(app.alertUpdate);
		assertTrue(app.pushNotifications);
		assertTrue(app.prefs.getBoolean("streamAdmin", false));
		// A default of true is passed, so the false result shows the value was stored.
		assertEquals(false, app.prefs.getBoolean("alertEvent", true));
	}
}
