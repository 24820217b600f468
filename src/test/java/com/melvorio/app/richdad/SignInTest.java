/*
 * Drives the launcher's sign-in screen through its text fields and button. It checks a successful
 * sign-in, a wrong password, and that an expired session returns to sign-in.
 */
package com.melvorio.app.richdad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The launcher's sign-in screen. */
public class SignInTest extends AppTestBase {

	private Act_Login openLauncher() {
		// Uses the package's launch intent, so the test also checks that Act_Login is the launcher
		// activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Act_Login.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(Act_Login.class, launch).setup().get();
	}

	private void type(Act_Login login, String user, String password) {
		((EditText) login.findViewById(R.id.loginBoxUserName)).setText(user);
		((EditText) login.findViewById(R.id.loginBoxPassword)).setText(password);
		login.findViewById(R.id.loginBoxLoginButton).performClick();
	}

	@Test
	public void memberSignsInAndReachesHome() {
		Act_Login login = openLauncher();
		type(login, MEMBER, PASSWORD);

		// Success starts Act_Main and finishes the sign-in screen. The session key is known to the
		// stub, and the user data is loaded.
		assertEquals(Act_Main.class.getName(), nextStarted(login).getComponent().getClassName());
		assertTrue(app.loggedIn);
		assertTrue(stub.sessions.contains(app.sessionKey));
		assertEquals("Pat", app.userData.getJSONString("fname"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordStaysWithMessage() {
		Act_Login login = openLauncher();
		type(login, MEMBER, "wrong");

		// A wrong password shows a non-empty toast, starts nothing and leaves the screen open.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
		assertFalse(app.loggedIn);
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void expiredSessionLeadsBackToSignIn() {
		signIn();
		Act_Main home = launch(Act_Main.class);
		// sessionExpired starts Act_Login and clears loggedIn.
		home.sessionExpired();

		assertEquals(Act_Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app.loggedIn);
	}
}
