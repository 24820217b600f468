/*
 * Drives the lead form, the forgot-password screen, the web page screen and the help popup through
 * their buttons. The tests check what the service stub records, which toasts appear and which
 * screens are asked for. Robolectric does not start a requested screen itself, so each test checks
 * the started intent with opened and launches it with that intent. Most tests sign in first, so
 * the lead form is prefilled from the member's data and the service accepts the session.
 */
package com.melvorio.app.richdad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The lead form, forgot password, web content and the help popup. */
public class FormsTest extends AppTestBase {

	/**
	 * Waits for the next intent started from the given screen, fails unless it targets the
	 * expected class, and returns it for launching.
	 */
	private Intent opened(Activity from, Class<?> screen) {
		Intent next = nextStarted(from);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private Act_LeadForm openLeadForm() {
		Act_Main home = launch(Act_Main.class);
		assertTrue(home.findViewById(R.id.leadFormButton).performClick());
		// The form is launched with the exact intent home started, so it receives whatever extras
		// home put on it.
		Act_LeadForm form = launch(Act_LeadForm.class, opened(home, Act_LeadForm.class));
		while (shadowOf(form).getNextStartedActivity() != null); // forget the screens opened so far
		return form;
	}

	private String selectedCountry(Act_LeadForm form) {
		// Spinner items are JSONObject country rows; optString gives an empty string if a row has
		// no code.
		return ((JSONObject) form.countrySpinner.getSelectedItem()).optString("code");
	}

	private void type(Act_LeadForm form, int field, String text) {
		((EditText) form.findViewById(field)).setText(text);
	}

	private void submit(Act_LeadForm form) {
		// Cleared so that the latest-toast text and the toast count reflect only this submit.
		ShadowToast.reset();
		// performClick returns true only when a click listener is attached, so this also checks
		// the button is wired.
		assertTrue(form.findViewById(R.id.submitButton).performClick());
	}

	@Test
	public void leadFormSubmitsMemberDetailsAndThanks() {
		signIn();
		Act_LeadForm form = openLeadForm();
		// Prefilled from the signed-in member's data.
		assertEquals("Pat", ((EditText) form.findViewById(R.id.firstName)).getText().toString());
		assertEquals(MEMBER, ((EditText) form.findViewById(R.id.email)).getText().toString());
		assertEquals("us", selectedCountry(form));

		submit(form);
		opened(form, Act_LeadSubmitThanks.class);
		assertTrue(form.isFinishing());
		// Exactly one lead reaches the stub, so a single submit sends only once.
		assertEquals(1, stub.leads.size());
		Map<String, String> lead = stub.leads.get(0);
		assertEquals(MEMBER, lead.get("email"));
		assertEquals("us", lead.get("country"));
		// The stored agent must end with the device agent string for this version; on failure the
		// message shows the agent that was received.
		assertTrue(lead.get("agent"), lead.get("agent").endsWith(app.deviceTools.getAgentString("", app.VERSIONNAME, app.VERSIONCODE)));
	}

	@Test
	public void leadFormChecksEmailCountryPhoneInOrderAndSendsNothing() {
		signIn();
		Act_LeadForm form = openLeadForm();
		// Email and phone are both empty, yet only the email toast appears, with a count of one,
		// so checking stops at the first failure.
		type(form, R.id.email, "");
		type(form, R.id.phone, "");
		submit(form);
		assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());

		type(form, R.id.email, MEMBER);
		// Selection -1 leaves no country row chosen.
		form.countrySpinner.setSelection(-1); // no country row chosen
		submit(form);
		assertEquals("Please enter a valid country.", ShadowToast.getTextOfLatestToast());

		// Row 3 is a real country, so only the still-empty phone fails.
		form.countrySpinner.setSelection(3);
		submit(form);
		assertEquals("Please enter a valid phone number.", ShadowToast.getTextOfLatestToast());
		// Moving the clock on 1 s lets any delayed send run; the stub must still hold no lead.
		advance(1000);
		assertTrue(stub.leads.isEmpty());
		assertNull(shadowOf(form).getNextStartedActivity());
		assertFalse(form.isFinishing());
	}

	@Test
	public void leadFormCountryFromSavedThenNetworkThenFirstRow() throws Exception {
		signIn();
		// Row 0 of userData is the member's record; editing it in place changes what each newly
		// opened form reads.
		JSONObject user = app.userData.getItemObject(0);
		user.put("country_short", "ca");
		app.deviceTools.networkCountry = "us"; // network row after the saved one
		// The saved country wins whether the network country's row comes after it or before it.
		assertEquals("ca", selectedCountry(openLeadForm()));
		app.deviceTools.networkCountry = "au"; // network row before the saved one
		assertEquals("ca", selectedCountry(openLeadForm()));
		user.put("country_short", "");
		// With no saved country, the network country is used.
		assertEquals("au", selectedCountry(openLeadForm()));
		app.deviceTools.networkCountry = "";
		// With neither set, the spinner stays on its first row, af.
		assertEquals("af", selectedCountry(openLeadForm()));
	}

	@Test
	public void leadRefusalToastsOrExpiredSessionSignsIn() {
		signIn();
		Act_LeadForm form = openLeadForm();
		// Sent to the service, which refuses it, so the toast tests the refusal path rather than a
		// local check.
		type(form, R.id.firstName, ""); // the service refuses a lead without a first name
		submit(form);
		// The toast appears only once the service answers off the main thread, so the test waits
		// for it.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An error occurred"));
		assertFalse(form.isFinishing());

		type(form, R.id.firstName, "Pat");
		// An empty session list makes the stub reject the session; the form sends the member to
		// sign in and no lead is stored.
		stub.sessions.clear();
		submit(form);
		opened(form, Act_Login.class);
		assertTrue(stub.leads.isEmpty());
	}

	@Test
	public void leadAnswerAfterTheFormIsDestroyedLeavesItAlone() throws Exception {
		signIn();
		Act_Main home = launch(Act_Main.class);
		assertTrue(home.findViewById(R.id.leadFormButton).performClick());
		ActivityController<Act_LeadForm> form = Robolectric.buildActivity(Act_LeadForm.class, opened(home, Act_LeadForm.class)).setup();
		while (shadowOf(form.get()).getNextStartedActivity() != null);
		// The stub holds its answer 500 ms, so the form is destroyed before the answer arrives.
		stub.delayMillis = 500;
		submit(form.get());
		form.pause().stop().destroy(); // rotated or left while the service holds the answer
		// success is still set on the destroyed form. The sleep and the clock advance then let any
		// work posted to the main thread run.
		waitFor(() -> form.get().success);
		Thread.sleep(200);
		advance(100);
		assertEquals(1, stub.leads.size());
		// The answer must not start the thanks screen from a destroyed form.
		assertNull(shadowOf(form.get()).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordSendsEmailAndCloses() {
		// Reachable without signing in, straight from the sign-in screen.
		Act_Login login = launch(Act_Login.class);
		assertTrue(login.findViewById(R.id.loginBoxForgotPWButton).performClick());
		Act_ForgotPassword forgot = launch(Act_ForgotPassword.class, opened(login, Act_ForgotPassword.class));
		((EditText) forgot.findViewById(R.id.emailAddress)).setText(MEMBER);
		assertTrue(forgot.findViewById(R.id.resetButton).performClick());
		// Runs main-thread work due within 100 ms, then waits for the background reply to close
		// the screen.
		advance(100);
		waitFor(() -> forgot.isFinishing());
		// The stub records each email it was asked to reset.
		assertEquals(MEMBER, stub.resetEmails.get(0));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your request has been processed."));
	}

	@Test
	public void webContentShowsSitePagesAndCloses() {
		signIn();
		Act_Main home = launch(Act_Main.class);
		assertTrue(home.findViewById(R.id.headerWebLink).performClick());
		Act_Website site = launch(Act_Website.class, opened(home, Act_Website.class));
		WebView web = (WebView) site.findViewById(R.id.webViewWebPageView);
		// The header link opens the site root, SITE_URL.
		assertEquals(Ancestor_Activity.SITE_URL, shadowOf(web).getLastLoadedUrl());
		assertTrue(site.findViewById(R.id.webViewCloseButton).performClick());
		assertTrue(site.isFinishing());

		// The token is URL-encoded, so its space becomes %20, and it is appended as the m_token
		// query on wt.php.
		home.showExternalSiteViaToken("tok 42");
		Act_Website page = launch(Act_Website.class, opened(home, Act_Website.class));
		assertEquals(Ancestor_Activity.SITE_URL + "wt.php?m_token=tok%2042",
				shadowOf((WebView) page.findViewById(R.id.webViewWebPageView)).getLastLoadedUrl());
	}

	@Test
	public void helpPopupShowsTitleAndIcon() {
		Act_Login screen = launch(Act_Login.class);
		// The setters return the popup, so they chain before show.
		new Pop_HelpInfo(screen).setTitle("Signing in").setIcon(R.drawable.world_btn).show();
		Pop_HelpInfo shown = (Pop_HelpInfo) ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertEquals("Signing in", ((TextView) shown.findViewById(R.id.titleTextView)).getText().toString());
		ImageView icon = (ImageView) shown.findViewById(R.id.titleThumbnail);
		// The icon must come from the drawable resource that was passed in.
		assertEquals(R.drawable.world_btn, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
