/*
 * Tests the rules that the event lists and players rely on, using the service stub's data. Push
 * objects are built from a JSON string and read with populatePush under a named key; isValid, the
 * getters and getInterval then reflect what that key held. Event objects are filled through
 * parseJSONObject from a row of the stub's events array. Tests that reach the service sign in
 * first, while the interval and URL tests build objects directly.
 */
package com.melvorio.app.richdad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the lists and players rest on: push parsing and break intervals, event fields and URLs, agenda times. */
public class EventRulesTest extends AppTestBase {

	@Test
	public void populatePushReadsTheServersPushOrMarksItInvalid() throws Exception {
		signIn();
		// Sent 30 seconds ago, so secondsElapsed should fall between 29 and 59, which leaves room
		// for rounding and a slow run.
		long sent = System.currentTimeMillis() - 30000;
		// Stream 201, group CONTROL, type BREAK, payload 75; the stub returns the id it gave this
		// push.
		int id = stub.addPush("201", "CONTROL", "BREAK", "75", sent);
		Push p = new Push(app, app.serviceJSON.getLastControlPush(201));
		p.populatePush("lastControl");
		assertTrue(p.isValid());
		assertEquals("CONTROL", p.getPushGroup());
		assertTrue(p.is(Push.ACTION_BREAK));
		assertEquals("75", p.getPayload());
		assertEquals(id, (int) p.getPushId());
		assertTrue(p.secondsElapsed >= 29 && p.secondsElapsed < 60);
		// A BREAK with payload 75 maps to INTERVAL_75.
		assertEquals(Push.INTERVAL_75, p.getInterval());

		// what getJSONObject writes reads back the same
		Push copy = new Push(app, new JSONObject().put("pushMessage", p.getJSONObject()).toString());
		copy.populatePush("pushMessage");
		assertTrue(copy.isValid());
		assertEquals("BREAK", copy.getPushType());
		assertEquals(id, (int) copy.getPushId());

		// another key, a refusal (stream 202 has no pushes), no answer, an empty list: not valid
		Push other = new Push(app, app.serviceJSON.getLastControlPush(201));
		// The service answer holds lastControl, so asking for pushMessage finds nothing.
		other.populatePush("pushMessage");
		assertFalse(other.isValid());
		Push refused = new Push(app, app.serviceJSON.getLastControlPush(202));
		refused.populatePush("lastControl");
		assertFalse(refused.isValid());
		// A null answer, as when no reply came, must not throw.
		Push none = new Push(app, null);
		none.populatePush("lastControl");
		assertFalse(none.isValid());
		Push empty = new Push(app, "{\"lastControl\":[]}");
		empty.populatePush("lastControl");
		assertFalse(empty.isValid());
		// An invalid push reports no interval.
		assertEquals(Push.INTERVAL_UNKNOWN, empty.getInterval());
	}

	@Test
	public void intervalOnlyForABreakWithAKnownLength() {
		Push p = new Push(app);
		// Only the exact strings 60, 75 and 90 map. 120, a trailing space and an empty payload all
		// give INTERVAL_UNKNOWN, and each assert names its payload on failure.
		String[] payloads = {"60", "75", "90", "120", "60 ", ""};
		Integer[] intervals = {Push.INTERVAL_60, Push.INTERVAL_75, Push.INTERVAL_90,
				Push.INTERVAL_UNKNOWN, Push.INTERVAL_UNKNOWN, Push.INTERVAL_UNKNOWN};
		for (int i = 0; i < payloads.length; i++) {
			p.makePush(Push.CONTROL, Push.ACTION_BREAK, payloads[i]);
			assertEquals(payloads[i], intervals[i], p.getInterval());
		}
		// The same payload on a LUNCH push still gives no interval, because only breaks carry one.
		p.makePush(Push.CONTROL, Push.ACTION_LUNCH, "60");
		assertEquals(Push.INTERVAL_UNKNOWN, p.getInterval());
	}

	@Test
	public void recycledMessageRowShowsTheNewPushIdAndKeepsItsViewId() throws Exception {
		signIn();
		Push list = new Push(app);
		// Two rows; reading the second through a recycled view is what the test checks.
		list.stringToArray(new JSONArray().put(new JSONObject().put("push_id", 1).put("payload", "first"))
				.put(new JSONObject().put("push_id", 2).put("payload", "second")).toString());
		android.widget.ListView parent = new android.widget.ListView(app);
		// A null convertView makes the adapter create a row; its id is kept to check that
		// rebinding leaves it unchanged.
		Rel_PushMessage row = (Rel_PushMessage) list.getView(0, null, parent);
		int viewId = row.getId();
		// Passing the row back must return that same object, now bound to the second push.
		assertTrue(row == list.getView(1, row, parent));
		assertEquals("2", row.pushIdText.getText().toString());
		assertEquals("second", row.messageText.getText().toString());
		assertEquals(viewId, row.getId());
	}

	/**
	 * Builds an Event from a stub row. Parsing can reach the service for metadata, which the
	 * onDemand checks below depend on, so callers sign in first.
	 */
	private Event event(int row) throws Exception {
		Event e = new Event(app);
		e.parseJSONObject(stub.data.getJSONArray("events").getJSONObject(row));
		return e;
	}

	@Test
	public void populateFromSelfReadsUrlsFlagsAndOnDemand() throws Exception {
		signIn();
		// Row 0 is the live event with full URLs, skipping flags and a New York time zone.
		Event live = event(0);
		assertEquals(Event.TYPE_LIVE, live.type);
		assertEquals(101, (int) live.eventId);
		assertEquals(201, (int) live.streamId);
		assertEquals("http://127.0.0.1/live/event101/playlist.m3u8", live.liveURL);
		assertEquals("http://127.0.0.1/vod/event101_pre/playlist.m3u8", live.preEventURL);
		assertEquals("http://example.com/player/event101_post.html", live.postEventURL);
		assertEquals("rtsp://127.0.0.1/live/event101/stream.sdp", live.rtspURL);
		assertTrue(live.preVideoSkipping);
		assertFalse(live.liveStreamSkipping);
		assertEquals(30, live.preVideoSeconds);
		assertEquals("America/New_York", live.eventTimeZone.getID());
		// A clickable, enabled, non-preview event that shows its landing page.
		assertTrue(live.clickable && live.isEnabled() && live.showEventLP() && !live.isPreview());
		assertFalse(live.onDemand);
		assertEquals("Spring Investing Summit", live.eventImageTitle);

		Event onDemand = event(1);
		assertTrue(onDemand.onDemand);
		assertTrue(onDemand.hideDates);
		assertEquals("N", onDemand.showFeaturesYN);

		// Row 2 goes straight to the player, without a landing page, and allows live-stream
		// skipping of 45 seconds.
		Event direct = event(2);
		assertFalse(direct.showEventLP());
		assertTrue(direct.liveStreamSkipping);
		assertEquals(45, direct.liveStreamSeconds);
		assertEquals("rtsp://127.0.0.1/event103/stream.sdp", direct.rtspURL);

		// Row 3 is disabled and cannot be tapped.
		Event disabled = event(3);
		assertFalse(disabled.clickable);
		assertFalse(disabled.isEnabled());

		// the metadata call refused: not on demand
		stub.sessions.clear();
		// This is the same row 1 that was on demand above, so only the refused lookup changes the
		// result.
		assertFalse(event(1).onDemand);
		// no answer (service unreachable): not on demand, no crash
		app.prefs.edit().putString("serviceURL", "http://127.0.0.1:1").commit();
		// The changed serviceURL affects only this test, because startService writes a new one
		// before each test.
		assertFalse(event(1).onDemand);
	}

	@Test
	public void buildMediaURLLeavesOutAnEmptyStreamAndMendsTheKnownOne() {
		Event e = new Event(app);
		assertEquals("http://h/s/d/f.mp4", e.buildMediaURL("http", "h", "s", "d", "f.mp4"));
		// An empty or null stream drops its segment instead of leaving a double slash.
		assertEquals("http://h/d/f.mp4", e.buildMediaURL("http", "h", "", "d", "f.mp4"));
		assertEquals("http://h/d/f.mp4", e.buildMediaURL("http", "h", null, "d", "f.mp4"));
		// With every part null, the expected text is the bare separators, so nulls are treated as
		// empty.
		assertEquals(":////", e.buildMediaURL(null, null, null, null, null));
		// This particular stream name is expected to come out split into two path segments.
		assertEquals("rtmp://h/a1681/o15/d/f", e.buildMediaURL("rtmp", "h", "a1681o15", "d", "f"));
	}

	@Test
	public void landingPageAgendaInTwelveHourTimesAndMonthFirstDates() throws Exception {
		// A spans noon; B is all afternoon; C has a trailing space in its start and a malformed
		// end; D has no end_time. The expected output shows both of C's and D's times as 00:00 AM,
		// so one bad or missing field blanks both times.
		JSONArray agenda = new JSONArray()
				.put(new JSONObject("{date:'2013-12-31',start_time:'11:59',end_time:'12:45',name:'A',timezone:'EST'}"))
				.put(new JSONObject("{date:'2014-01-02',start_time:'13:00',end_time:'23:05',name:'B',timezone:'EST'}"))
				.put(new JSONObject("{date:'2014-01-03',start_time:'9:00 ',end_time:'1a:00',name:'C',timezone:'EST'}"))
				.put(new JSONObject("{date:'2014-01-04',start_time:'9:00',name:'D',timezone:'EST'}"));
		// The agenda is put on the stub before sign-in and launch, so the landing page's metadata
		// fetch returns it.
		stub.data.getJSONObject("metadata").getJSONObject("101").put("agenda", agenda);
		signIn();
		// The landing page takes its event from app.currentEvent.
		app.currentEvent = event(0);
		Act_EventLP lp = launch(Act_EventLP.class);
		// Metadata arrives from a background call, so the test waits for the flag.
		waitFor(() -> lp.metaDataLoaded);
		TextView shown = (TextView) ((ViewGroup) lp.findViewById(R.id.agendaLayout)).getChildAt(0);
		// Dates are shown month first, followed by four spaces, and 13:00 becomes 01:00 PM.
		// Non-breaking spaces are turned into plain ones before comparing.
		assertEquals("12/31/2013    11:59 AM-12:45 PM EST - A\n"
				+ "01/02/2014    01:00 PM-11:05 PM EST - B\n"
				+ "01/03/2014    00:00 AM-00:00 AM EST - C\n"
				+ "01/04/2014    00:00 AM-00:00 AM EST - D", shown.getText().toString().replace('\u00a0', ' '));
	}
}
