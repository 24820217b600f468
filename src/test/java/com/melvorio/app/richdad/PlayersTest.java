/*
 * Drives the on-demand and live video players end to end under Robolectric. Each test signs in,
 * takes an event row from the stub's data, opens that event's landing page and builds the player
 * screen the page starts. Time moves by advance, with offMainThread for work that must run off the
 * main thread, while waitFor polls for results that arrive from background fetches. Control pushes
 * reach the live player as package-scoped broadcasts, and the tests check playerMode, the shown
 * pause image, the ads bar and the message list after each one. Tests that build a controller
 * pause, stop and destroy it in finally.
 */
package com.melvorio.app.richdad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melvorio.tools.HttpTools;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The on-demand web player and the native live player. */
public class PlayersTest extends AppTestBase {

	/**
	 * Parses the chosen row of the stub's "events" array into a new Event, then stores it as
	 * app.currentEvent and returns it. Rebuilding the JSONObject from its string means the Event
	 * holds its own copy, not the stub's object.
	 */
	Event pick(int row) throws Exception {
		Event e = new Event(app);
		e.parseJSONObject(new JSONObject(stub.data.getJSONArray("events").getJSONObject(row).toString()));
		return app.currentEvent = e;
	}

	/**
	 * Broadcasts the app's PUSH action to its own package with the given group, type and payload
	 * and a fixed pushId. It then advances the clock 10 ms so the push is handled before the
	 * caller asserts.
	 */
	void push(String group, String type, String payload) {
		Intent i = new Intent("com.melvorio.app.richdad.PUSH").setPackage(app.getPackageName());
		app.sendBroadcast(i.putExtra("group", group).putExtra("type", type).putExtra("payload", payload).putExtra("pushId", 77));
		advance(10);
	}

	/** Ad images not built in are fetched from the service stand-in (which answers JSON, so none decodes). */
	void adImagesFromTheService() {
		// Every getImage call goes to the stub's "/ad.png", whatever URL the player asks for, so
		// the image download path runs against the stub.
		app.httpTools = new HttpTools() {
			@Override public Bitmap getImage(String url) {
				return super.getImage(stub.url() + "/ad.png");
			}
		};
	}

	/** Opens the landing page of the stub's event row and returns the screen it starts. */
	Intent fromLandingPage(int row, boolean live) throws Exception {
		signIn();
		pick(row);
		Act_EventLP lp = launch(Act_EventLP.class);
		// A live event starts its player through startLivePlayer, and any other event through the
		// play button. The started intent is returned rather than launched, so each test can build
		// the screen with or without a controller.
		if (live) lp.startLivePlayer(); else lp.findViewById(R.id.playButton).performClick();
		return nextStarted(lp);
	}

	@Test
	public void onDemandVideoPlaysWithAdsAndArchivedMessagesAtTheirTime() throws Exception {
		// Row 1 is the on-demand event, and Act_WebPlayerPast plays it.
		Intent i = fromLandingPage(1, false);
		assertEquals(Act_WebPlayerPast.class.getName(), i.getComponent().getClassName());
		ActivityController<Act_WebPlayerPast> c = Robolectric.buildActivity(Act_WebPlayerPast.class, i).setup();
		Act_WebPlayerPast p = c.get();
		try {
			assertEquals("http://127.0.0.1/vod/event102/dpei_120525_300.mp4", WebPlayerTest.video(p.videoView));
			// The shadow video view never prepares on its own, so the test fires the prepared
			// listener the player registered. After that the view reports that it is playing.
			shadowOf(p.videoView).getOnPreparedListener().onPrepared(null);
			assertTrue(p.videoView.isPlaying());

			offMainThread(() -> advance(2200));  // the ads bar, then the event's archived messages, both fetched off the main thread
			waitFor(() -> p.adLayout != null);
			assertEquals(1, p.adLayout.getChildCount());
			waitFor(() -> p.lv.getAdapter() != null && p.lv.getAdapter().getCount() == 1);  // tstamp 0
			// Seeking to 31000 ms puts playback past the 30-second stamp, so the second archived
			// message becomes due.
			p.videoView.seekTo(31000);
			waitFor(() -> p.lv.getAdapter().getCount() == 2);  // tstamp 30
			// Waits 2.5 s of wall-clock time and then expects a count of exactly 2, so a later
			// message check neither drops nor repeats a shown message.
			long t = System.currentTimeMillis() + 2500;
			waitFor(() -> System.currentTimeMillis() > t);  // a later check with nothing new keeps them
			assertEquals(2, p.lv.getAdapter().getCount());
			assertEquals("Worksheet on page 4.", ((JSONObject) p.lv.getAdapter().getItem(1)).optString("payload"));

			p.adLayout.getChildAt(0).performClick();  // a form ad: the lead form overlay
			// sv is the lead form overlay, and it is shown on the screen itself rather than in
			// another activity.
			assertEquals(View.VISIBLE, p.sv.getVisibility());
		} finally {
			c.pause().stop().destroy();
		}
	}

	@Test
	public void onDemandPlayerFetchesAdImagesAsideAndPausesItsMessageTimer() throws Exception {
		stub.data.getJSONObject("ads").getJSONArray("102").getJSONObject(0).remove("builtin_name");  // an ad image from the service
		// Set before the player is built, so the first ad image request already goes through the
		// replaced HttpTools.
		adImagesFromTheService();
		ActivityController<Act_WebPlayerPast> c = Robolectric.buildActivity(Act_WebPlayerPast.class, fromLandingPage(1, false)).setup();
		Act_WebPlayerPast p = c.get();
		try {
			advance(2200);
			waitFor(() -> p.adLayout != null && p.lv.getAdapter() != null && p.lv.getAdapter().getCount() == 1);
			offMainThread(() -> p.showAds());  // what the ads answer runs on the main thread
			// The ads bar ends up attached to rootLayout even though showAds was called from a
			// worker thread.
			assertEquals(p.rootLayout, p.adLayout.getParent());

			// While paused, the seek past the 30 s stamp adds nothing in 2.5 s. The count stays at
			// 1 until resume, and then the second message arrives.
			c.pause();  // no message timer runs while paused
			p.videoView.seekTo(31000);
			long t = System.currentTimeMillis() + 2500;
			waitFor(() -> System.currentTimeMillis() > t);
			assertEquals(1, p.lv.getAdapter().getCount());
			c.resume();  // and one runs again
			waitFor(() -> p.lv.getAdapter().getCount() == 2);

			// Clearing the sessions makes the next ads request fail with 401, which adResponse
			// records. The earlier ad stays clickable and still opens the form.
			stub.sessions.clear();  // a refused ads answer keeps the ads shown
			advance(2200);
			waitFor(() -> p.adResponse.contains("401"));
			p.adLayout.getChildAt(0).performClick();
			assertEquals(View.VISIBLE, p.sv.getVisibility());
		} finally {
			c.pause().stop().destroy();
		}
	}

	@Test
	public void livePlayerShowsWelcomeThenRtspStreamAdsMessagesAndPauseImages() throws Exception {
		// Row 0 is the live event, and its player opens on the welcome image.
		Intent i = fromLandingPage(0, true);
		assertEquals(Act_LiveMediaPlayer.class.getName(), i.getComponent().getClassName());
		Act_LiveMediaPlayer p = launch(Act_LiveMediaPlayer.class, i);
		assertEquals(R.drawable.push_img_sing_welcome, image(p));

		// A REFRESHADS push that arrives before the first message fetch leaves the welcome image
		// in place.
		push("CONTROL", "REFRESHADS", "");  // before any messages were fetched
		assertEquals(R.drawable.push_img_sing_welcome, image(p));
		offMainThread(() -> advance(300));  // the last control push of stream 201 is PREROLL
		waitFor(() -> "PREROLL".equals(p.playerMode));
		// PREROLL plays the event's pre-roll HLS playlist from the VOD path.
		assertEquals("http://127.0.0.1/vod/event101_pre/playlist.m3u8", WebPlayerTest.video(p.videoView));
		push("CONTROL", "LIVE", "");
		// LIVE switches the same video view to the RTSP stream and starts it.
		assertEquals("rtsp://127.0.0.1/live/event101/stream.sdp", WebPlayerTest.video(p.videoView));
		assertTrue(p.videoView.isPlaying());
		offMainThread(() -> advance(2100));
		waitFor(() -> p.lv.getAdapter() != null && p.adLayout != null);
		// After 2.1 s the live player has loaded two messages and a two-ad bar.
		assertEquals(2, p.lv.getAdapter().getCount());
		assertEquals(2, p.adLayout.getChildCount());
		offMainThread(() -> p.getLivePush(201));  // as a descendant player asks
		waitFor(() -> p.livePush != null);
		// The second ad is a link ad, so its click starts Act_Website and not the form overlay.
		p.adLayout.getChildAt(1).performClick();
		assertEquals(Act_Website.class.getName(), nextStarted(p).getComponent().getClassName());

		// Each row holds a control code, its payload and the expected drawable id as a string. For
		// example, {"LUNCH", "", lunch id} sends LUNCH with an empty payload and expects
		// playerMode LUNCH, the lunch image and a stopped video. Only BREAK carries a payload,
		// "60".
		String[][] rules = {{"BREAK", "60", "" + R.drawable.push_img_sing_break}, {"LUNCH", "", "" + R.drawable.push_img_sing_lunch},
			{"ENDDAY", "", "" + R.drawable.push_img_sing_end}, {"ENDEVENT", "", "" + R.drawable.push_img_sing_replay}};
		for (String[] r : rules) {
			push("CONTROL", r[0], r[1]);
			assertEquals(r[0], p.playerMode);
			assertEquals(r[0], Integer.parseInt(r[2]), image(p));
			assertFalse(p.videoView.isPlaying());
		}
	}

	@Test
	public void livePlayerRefreshesInPlaceAndPollsAgainAfterAPause() throws Exception {
		// Ad 1 of event 101 gets a builtin name with no bundled drawable, so its image must be
		// downloaded.
		stub.data.getJSONObject("ads").getJSONArray("101").getJSONObject(1).put("builtin_name", "not_bundled");
		adImagesFromTheService();
		ActivityController<Act_LiveMediaPlayer> c = Robolectric.buildActivity(Act_LiveMediaPlayer.class, fromLandingPage(0, true)).setup();
		Act_LiveMediaPlayer p = c.get();
		try {
			// Each poll advances 100 ms until the first control fetch puts the player in PREROLL.
			waitFor(() -> { advance(100); return "PREROLL".equals(p.playerMode); });
			push("CONTROL", "LIVE", "");
			advance(2100);
			waitFor(() -> p.adsShowing && p.pushShowing);
			offMainThread(() -> { p.eventAdHandler.sendEmptyMessage(0); advance(10); });  // ad 1's image is downloaded
			// rootLayout holds exactly one RelativeLayout, so the downloaded image did not add a
			// second ads bar.
			assertEquals(1, count(p, RelativeLayout.class));  // one ads bar
			push("CONTROL", "REFRESHPLAYER", "");  // ads and messages stay
			assertEquals(View.VISIBLE, p.adLayout.getVisibility());
			assertEquals(View.VISIBLE, p.lv.getVisibility());

			push("CONTROL", "WELCOME", "");
			// The old list object is kept so the wait below can detect, by identity, that
			// REFRESHADS loaded a new ads list.
			Object ads = p.eventAds;
			push("CONTROL", "REFRESHADS", "");
			waitFor(() -> { advance(100); return p.eventAds != ads; });
			assertEquals(R.drawable.push_img_sing_welcome, image(p));
			// After WELCOME the welcome image returns, the message list is hidden, and a later ads
			// refresh does not bring it back.
			assertEquals(View.INVISIBLE, p.lv.getVisibility());

			c.pause().resume();  // e.g. a dialog over the player
			// After pause and resume rootLayout has only one ImageView, so resuming does not stack
			// a second pause image.
			assertEquals(1, count(p, ImageView.class));
			waitFor(() -> { advance(100); return "PREROLL".equals(p.playerMode); });
			// Queues a LUNCH control for stream 201 on the stub. The player sees it only on its
			// next control poll, which the 60 s advance triggers.
			stub.addPush("201", "CONTROL", "LUNCH", "", System.currentTimeMillis());
			advance(60000);  // the control poll
			waitFor(() -> "LUNCH".equals(p.playerMode));
		} finally {
			c.pause().stop().destroy();
		}
	}

	/**
	 * Counts only the direct children of rootLayout that are instances of type. Views nested
	 * deeper are not counted.
	 */
	static int count(Act_LiveMediaPlayer p, Class<?> type) {
		int n = 0;
		for (int k = 0; k < p.rootLayout.getChildCount(); k++) n += type.isInstance(p.rootLayout.getChildAt(k)) ? 1 : 0;
		return n;
	}

	/**
	 * Fails unless an image is showing and attached directly to rootLayout. It then returns the
	 * resource id the drawable was made from, for comparison with R.drawable ids.
	 */
	static int image(Act_LiveMediaPlayer p) {
		assertTrue(p.imageShowing);
		assertTrue(p.imageView.getParent() == p.rootLayout);
		return shadowOf(p.imageView.getDrawable()).getCreatedFromResId();
	}
}
