/*
 * Walks from the home screen to the live events list and on to a landing page, using the stub's
 * four events. The tests check the list rows and where each tap leads, the landing page's text,
 * agenda and toggled panels, how speaker images load and which player the play button opens. Each
 * helper launches the next screen from the intent the previous one started, then drains older
 * intents so started() sees only new ones.
 */
package com.melvorio.app.richdad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvorio.tools.HttpTools;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The live events list and the event landing page, run from the home screen. */
public class LiveEventsTest extends AppTestBase {

	/** Home → Live Events, waiting until the list holds rows. */
	private Act_LiveEventList openList() {
		// The list asks the service for events, so a signed-in session is needed.
		signIn();
		Act_Main home = launch(Act_Main.class);
		home.findViewById(R.id.liveEventsButton).performClick();
		Act_LiveEventList list = launch(Act_LiveEventList.class, nextStarted(home));
		// Rows appear only after the background load, so the test waits for any count.
		waitFor(() -> list.getListView().getCount() > 0);
		while (started(list) != null) ; // forget the screens started on the way here
		return list;
	}

	private View row(Act_LiveEventList list, int position) {
		ListView view = list.getListView();
		// Asks the adapter for a fresh row each time, so checks see the adapter's binding and
		// visibility rather than what the list laid out.
		return view.getAdapter().getView(position, null, view);
	}

	private boolean tap(Act_LiveEventList list, int position) {
		ListView view = list.getListView();
		// The position is passed as the row id too; returns whether a listener handled the click.
		return view.performItemClick(row(list, position), position, position);
	}

	private String started(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Consumes one started intent; null when nothing new was started.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void listHidesDisabledRowsAndOpensLandingPageOrPlayer() {
		Act_LiveEventList list = openList();
		// The disabled row 3 still counts as a row but is shown GONE.
		assertEquals(4, list.getListView().getCount());
		assertEquals("Spring Investing Summit", ((TextView) row(list, 0).findViewById(R.id.itemTitle)).getText().toString());
		assertEquals(View.VISIBLE, row(list, 0).getVisibility());
		assertEquals(View.GONE, row(list, 3).getVisibility());

		// Row 0 opens its landing page, while row 2, which has no landing page, opens the web
		// player directly; each tap sets app.currentEvent.
		tap(list, 0);
		assertEquals(Act_EventLP.class.getName(), started(list));
		assertEquals(101, (int) app.currentEvent.eventId);
		tap(list, 2);
		assertEquals(Act_WebPlayer.class.getName(), started(list));
		assertEquals(103, (int) app.currentEvent.eventId);
	}

	@Test
	public void noEventsRowLeavesTapsAloneAndRefreshLoadsAgain() throws Exception {
		JSONArray events = stub.data.getJSONArray("events");
		// The original events are kept so they can be restored for the refresh.
		stub.data.put("events", new JSONArray());
		Act_LiveEventList list = openList();
		// An empty list yields a single placeholder row.
		assertEquals(1, list.getListView().getCount());
		assertTrue(((TextView) row(list, 0).findViewById(R.id.itemTitle)).getText().toString().startsWith("Currently there are no new events"));
		tap(list, 0);
		// Tapping the placeholder starts nothing.
		assertNull(started(list));

		stub.data.put("events", events);
		// Refresh asks the stub again, which now returns the four events.
		shadowOf(list).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> list.getListView().getCount() == 4);
		tap(list, 0);
		assertEquals(Act_EventLP.class.getName(), started(list));
	}

	/** Taps the list row and opens the landing page it asks for. */
	private Act_EventLP openLandingPage(int position) {
		Act_LiveEventList list = openList();
		tap(list, position);
		// The landing page opens with the intent the tap started and waits for its metadata.
		Act_EventLP lp = launch(Act_EventLP.class, shadowOf(list).getNextStartedActivity());
		waitFor(() -> lp.metaDataLoaded);
		while (started(lp) != null) ;
		return lp;
	}

	private String text(Act_EventLP lp, int id) {
		return ((TextView) lp.findViewById(id)).getText().toString();
	}

	@Test
	public void landingPageShowsEventAgendaPanelsAndPlaysLive() {
		Act_EventLP lp = openLandingPage(0);
		assertEquals("Spring Investing Summit", text(lp, R.id.eventImageText));
		assertEquals("Spring Investing Summit", text(lp, R.id.previewTitle));
		// Preview title and text come from the event's metadata.
		assertEquals("Starts May 1st.", text(lp, R.id.previewText));
		// Features are shown for this event, and the test checks the title and the first two
		// items.
		assertEquals(View.VISIBLE, lp.findViewById(R.id.eventFeatures).getVisibility());
		assertEquals("At this event", text(lp, R.id.eventFeatureTitle));
		assertEquals("Live Q and A", text(lp, R.id.f1));
		assertEquals("Workbook download", text(lp, R.id.f2));
		assertFalse(lp.event.onDemand);

		TextView agenda = (TextView) ((ViewGroup) lp.findViewById(R.id.agendaLayout)).getChildAt(0);
		String lines = agenda.getText().toString().replace('\u00a0', ' ');
		// Times are in 12-hour form with the zone, each on its own line in date order.
		assertEquals("05/01/2013    09:00 AM-12:00 PM EST - Cash flow fundamentals\n"
				+ "05/01/2013    01:00 PM-05:30 PM EST - Building your team\n"
				+ "05/02/2013    09:00 AM-03:00 PM EST - Putting it together", lines);

		View speakers = lp.findViewById(R.id.speakerLayout);
		View agendaPanel = lp.findViewById(R.id.agendaLayout);
		// The agenda starts hidden and the speakers start shown; each tap of a toggle image flips
		// its panel.
		assertEquals(View.GONE, agendaPanel.getVisibility());
		assertTrue(lp.findViewById(R.id.speakerToggleImage).performClick());
		assertEquals(View.GONE, speakers.getVisibility());
		lp.findViewById(R.id.speakerToggleImage).performClick();
		assertEquals(View.VISIBLE, speakers.getVisibility());
		lp.findViewById(R.id.agendaToggleImage).performClick();
		assertEquals(View.VISIBLE, agendaPanel.getVisibility());
		lp.findViewById(R.id.agendaToggleImage).performClick();
		assertEquals(View.GONE, agendaPanel.getVisibility());

		// The live event plays in the web player with app.currentEvent still set to it.
		assertTrue(lp.findViewById(R.id.playButton).performClick());
		assertEquals(Act_WebPlayer.class.getName(), started(lp));
		assertEquals(101, (int) app.currentEvent.eventId);
	}

	@Test
	public void speakerImagesLoadOffTheMainThreadPastOneWithoutImage() throws Exception {
		// The first speaker has no image_url; the second's image is expected under a URL ending
		// /speaker_kim.jpg.
		stub.data.getJSONObject("metadata").getJSONObject("101").put("speakers",
				new JSONArray("[{name:'No image'},{name:'With image',image_url:'speaker_kim'}]"));
		boolean[] onMain = {false};
		// Replaces the app's HTTP tools so each image fetch records whether it ran on the main
		// thread; it returns a 1x1 bitmap only for the second speaker's URL.
		app.httpTools = new HttpTools() {
			@Override public Bitmap getImage(String url) {
				onMain[0] |= Looper.getMainLooper().isCurrentThread();
				return url.endsWith("/speaker_kim.jpg") ? Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) : null;
			}
		};
		Act_EventLP lp = openLandingPage(0);
		ViewGroup speakers = (ViewGroup) lp.findViewById(R.id.speakerLayout);
		// Only the speaker whose image loaded gets a view, so the count settles at one.
		waitFor(() -> speakers.getChildCount() == 1);
		// No fetch may have run on the main thread.
		assertFalse(onMain[0]);
	}

	@Test
	public void onDemandEventPlaysInPastPlayer() {
		// Row 1 is on demand, so the features panel is hidden.
		Act_EventLP lp = openLandingPage(1);
		assertEquals("Real Estate Workshop", text(lp, R.id.eventImageText));
		assertEquals(View.GONE, lp.findViewById(R.id.eventFeatures).getVisibility());
		assertTrue(lp.event.onDemand);

		lp.findViewById(R.id.playButton).performClick();
		// Plays in the past player: app.pastEvent carries the event id, media id 202 and the mp4
		// URL in liveURL.
		assertEquals(Act_WebPlayerPast.class.getName(), started(lp));
		assertEquals(102, (int) app.pastEvent.eventId);
		assertEquals(202, (int) app.pastEvent.mediaId);
		assertEquals("http://127.0.0.1/vod/event102/dpei_120525_300.mp4", app.pastEvent.liveURL);
		assertTrue(app.pastEvent.onDemand);
	}

	@Test
	public void previewEventOnMembersPhoneOnlyShowsNotStartedToast() throws Exception {
		// Marks row 0 as a preview and the phone as a member's phone rather than a developer's.
		stub.data.getJSONArray("events").getJSONObject(0).put("preview_yn", "Y");
		app.devPhone = false;
		Act_EventLP lp = openLandingPage(0);
		lp.findViewById(R.id.playButton).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The event has not started yet."));
		// Only the not-started toast appears; no player is started.
		assertNull(started(lp));
	}
}
