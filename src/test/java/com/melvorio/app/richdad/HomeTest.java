/*
 * Signs in, opens the home screen and checks three things: each button starts its own screen, the
 * update alert appears only for a newer build with the notify flag Y, and C2DM registration is
 * asked for with a started service only once.
 */
package com.melvorio.app.richdad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen's buttons, update dialog and C2DM registration. */
public class HomeTest extends AppTestBase {

	@Test
	public void buttonsOpenTheirScreens() {
		signIn();
		Act_Main home = launch(Act_Main.class);
		// Parallel arrays: the button at index i must start the screen at index i.
		int[] buttons = {R.id.liveEventsButton, R.id.pastEventsButton, R.id.bonusVideosButton, R.id.leadFormButton, R.id.headerWebLink};
		Class<?>[] screens = {Act_LiveEventList.class, Act_ReplayList.class, Act_BonusVideoList.class, Act_LeadForm.class, Act_Website.class};
		for (int i = 0; i < buttons.length; i++) {
			assertTrue(home.findViewById(buttons[i]).performClick());
			// getNextStartedActivity removes the intent it returns, so each pass sees only its own
			// click.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void updateDialogOnlyForNewerBuildWithNotifyFlag() {
		// The installed build is 1. Of the three cases, only the one with a newer build and flag Y
		// shows the dialog.
		assertEquals(1, app.VERSIONCODE);
		stub.currentBuild = 1;
		stub.versionNotifyYN = "Y";
		// The build equals the installed one, so there is no dialog even with the flag set.
		signIn();
		launch(Act_Main.class);
		assertFalse(updateShown());

		stub.currentBuild = 2;
		// A newer build with the flag N still shows no dialog.
		stub.versionNotifyYN = "N";
		signIn();
		launch(Act_Main.class);
		assertFalse(updateShown());

		stub.versionNotifyYN = "Y";
		signIn();
		launch(Act_Main.class);
		assertTrue(updateShown());
	}

	private boolean updateShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is matched on its message text, so another alert still showing does not pass
		// as the update dialog.
		return dialog != null && dialog.isShowing()
				&& app.getString(R.string.update_text).equals(shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void c2dmRegistrationAskedOnce() {
		signIn();
		launch(Act_Main.class);
		advance(100);
		Intent register = shadowOf(app).getNextStartedService();
		// The standard C2DM registration action.
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertTrue(app.pushAppRegistered);

		// A second home screen in the same app finds pushAppRegistered set and starts no second
		// registration.
		launch(Act_Main.class);
		advance(100);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
