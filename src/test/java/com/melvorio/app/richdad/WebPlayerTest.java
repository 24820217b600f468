/*
 * Drives Act_WebPlayer under Robolectric against the service stub held in stub. It checks that
 * control pushes, whether polled from the service or broadcast as PUSH intents, switch the player
 * between images, streams and web pages. It also covers the ads bar, the message list, the lead
 * form, the page's JavaScript callbacks, the menu and link handling. Every test enters through
 * openPlayer, which signs in, makes the stub's first event current and builds the player from the
 * Intent the landing page starts. Tests step time with advance and wait on background answers with
 * waitFor before asserting.
 */
package com.melvorio.app.richdad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.melvorio.tools.HttpTools;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The live web player, steered by control pushes. */
public class WebPlayerTest extends AppTestBase {

	/**
	 * Kept by openPlayer so that a test can drive the player's lifecycle (pause, resume, stop,
	 * destroy).
	 */
	ActivityController<Act_WebPlayer> player;

	/** Sets app.currentEvent from the stub's event row, as the live events list does. */
	Event pick(int row) throws Exception {
		Event e = new Event(app);
		// Parses a fresh object built from the row's JSON text, so the Event shares no JSONObject
		// with stub.data.
		e.parseJSONObject(new JSONObject(stub.data.getJSONArray("events").getJSONObject(row).toString()));
		return app.currentEvent = e;
	}

	/** Event 101's landing page play button; prerollAgo (ms, or -1) adds a newer PREROLL push just before the player starts. */
	Act_WebPlayer openPlayer(long prerollAgo) throws Exception {
		signIn();
		pick(0);
		Act_EventLP lp = launch(Act_EventLP.class);
		lp.findViewById(R.id.playButton).performClick();
		// The Intent the play button started; the player is built from it, so it carries whatever
		// the landing page put in.
		Intent i = nextStarted(lp);
		assertEquals(Act_WebPlayer.class.getName(), i.getComponent().getClassName());
		// Added after the tap but before setup, with sent_at moved back by prerollAgo ms; the stub
		// reports seconds_elapsed as whole seconds since then, so 21000 gives at least 21.
		if (prerollAgo >= 0) stub.addPush("201", "CONTROL", "PREROLL", "", System.currentTimeMillis() - prerollAgo);
		// setup() takes the activity through create, start and resume, so its first poll is
		// already scheduled when this returns.
		return (player = Robolectric.buildActivity(Act_WebPlayer.class, i).setup()).get();
	}

	void push(String group, String type, String payload) {
		Intent i = new Intent("com.melvorio.app.richdad.PUSH").setPackage(app.getPackageName());
		// The same broadcast a received push produces; pushId 77 is fixed because the player is
		// checked only on group, type and payload.
		app.sendBroadcast(i.putExtra("group", group).putExtra("type", type).putExtra("payload", payload).putExtra("pushId", 77));
		// Lets the delivered broadcast be handled before the caller asserts on the player.
		advance(10);
	}

	static int shown(Act_WebPlayer p) {
		assertTrue(p.imageShowing);
		// The resource id the ImageView's drawable was made from, so callers compare it with
		// R.drawable ids.
		return shadowOf(p.imageView.getDrawable()).getCreatedFromResId();
	}

	static String video(VideoView v) {
		assertEquals(View.VISIBLE, v.getVisibility());
		return shadowOf(v).getVideoURIString();
	}

	static String page(Act_WebPlayer p) {
		assertEquals(View.VISIBLE, p.webview.getVisibility());
		String url = shadowOf(p.webview).getLastLoadedUrl();
		// Expects the loaded URL to carry a query; only the part before the first '?' is compared.
		return url.substring(0, url.indexOf('?'));
	}

	@Test
	public void memberWatchesPrerollThenLiveWithAdsMessagesAndLeadForm() throws Exception {
		Act_WebPlayer p = openPlayer(-1);
		assertEquals(R.drawable.push_img_sing_welcome, shown(p));

		advance(300);   // the last control push of stream 201 is PREROLL
		waitFor(() -> p.playerMode.equals("PREROLL"));
		assertEquals("http://127.0.0.1/vod/event101_pre/playlist.m3u8", video(p.videoView));
		// Called directly, as the media framework would once the stream is ready; the player
		// starts playback from it.
		shadowOf(p.videoView).getOnPreparedListener().onPrepared(null);
		assertTrue(p.videoView.isPlaying());

		advance(2100);  // messages, then the ads bar
		waitFor(() -> p.adLayout != null && p.lv.getAdapter() != null);
		// Two messages come from the stub's pushes for stream 201, and two ads make up the bar.
		assertEquals(2, p.lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, p.lv.getVisibility());
		assertEquals(2, p.adLayout.getChildCount());
		assertEquals(R.drawable.ad_re_coaching_275x115, shadowOf(((ImageView) p.adLayout.getChildAt(0)).getDrawable()).getCreatedFromResId());

		// the form ad: the lead form overlay, checked, then sent with the ad's token
		p.adLayout.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, p.sv.getVisibility());
		((EditText) p.findViewById(R.id.formViewFirstNameTextField)).setText("");
		// A blank first name is refused in the app with a toast, before anything reaches
		// stub.leads.
		p.findViewById(R.id.formViewSubmitButton).performClick();
		assertEquals("First Name cannot be blank.", ShadowToast.getTextOfLatestToast());
		((EditText) p.findViewById(R.id.formViewFirstNameTextField)).setText("Pat");
		p.findViewById(R.id.formViewSubmitButton).performClick();
		waitFor(() -> stub.leads.size() == 1);
		Map<String, String> lead = stub.leads.get(0);
		// The form ad's own token travels with the lead, and the e-mail is the signed-in member's.
		assertEquals("tok101a", lead.get("ad_token"));
		assertEquals("member@example.com", lead.get("email"));
		waitFor(() -> p.tyv.getVisibility() == View.VISIBLE);
		// After the thank-you view, five seconds return the screen to the message list.
		advance(5000);
		assertEquals(View.VISIBLE, p.lv.getVisibility());

		// the web ad: the landing overlay
		p.adLayout.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, p.webViewLayout.getVisibility());
		assertEquals("https://example.com/wt.php?m_token=tok101b", shadowOf(p.webViewWebPageView).getLastLoadedUrl());
		p.webViewCloseButton.performClick();
		assertEquals(View.INVISIBLE, p.webViewLayout.getVisibility());

		// a MESSAGE push reloads the list; a LIVE push switches to the live stream
		stub.addPush("201", "MESSAGE", "TEXT", "Lunch at noon.", System.currentTimeMillis());
		push("MESSAGE", "TEXT", "Lunch at noon.");
		advance(200);
		// Three rows are the two earlier messages plus the one just added.
		waitFor(() -> p.lv.getAdapter().getCount() == 3);
		push("CONTROL", "LIVE", "");
		// A LIVE push takes effect at once, without waiting for a poll.
		assertEquals("LIVE", p.playerMode);
		assertEquals("http://127.0.0.1/live/event101/playlist.m3u8", video(p.videoView));
	}

	@Test
	public void eachControlPushShowsItsImageOrLoadsItsStream() throws Exception {
		Act_WebPlayer p = openPlayer(-1);
		advance(300);
		waitFor(() -> p.playerMode.equals("PREROLL"));
		// Each row is {code, payload, expected kind, expected image id or URL}. BREAK rows with
		// different payloads show the same image, and images alternate with pages and streams so
		// every switch is exercised.
		String[][] rules = {
			{"BREAK", "60", "img", "" + R.drawable.push_img_sing_break},
			{"LUNCH", "", "img", "" + R.drawable.push_img_sing_lunch},
			{"BREAK", "75", "img", "" + R.drawable.push_img_sing_break},
			{"ENDDAY", "", "img", "" + R.drawable.push_img_sing_end},
			{"BREAK", "90", "img", "" + R.drawable.push_img_sing_break},
			{"ENDEVENT", "", "img", "" + R.drawable.push_img_sing_replay},
			{"BREAK", "", "img", "" + R.drawable.push_img_sing_break},
			{"WELCOME", "", "img", "" + R.drawable.push_img_sing_welcome},
			{"POSTVIDEO", "", "page", "http://example.com/player/event101_post.html"},
			{"LIVE", "", "video", "http://127.0.0.1/live/event101/playlist.m3u8"},
			{"BREAK", "60", "img", "" + R.drawable.push_img_sing_break},
			{"PREROLL", "", "video", "http://127.0.0.1/vod/event101_pre/playlist.m3u8"},
		};
		for (String[] r : rules) {
			push("CONTROL", r[0], r[1]);
			assertEquals(r[0], p.playerMode);
			if (r[2].equals("img")) {
				// r[0] + r[1] names the failing row in the assertion message.
				assertEquals(r[0] + r[1], Integer.parseInt(r[3]), shown(p));
				assertEquals(View.INVISIBLE, p.videoView.getVisibility());
			} else {
				assertFalse(p.imageShowing);
				assertEquals(r[0], r[3], r[2].equals("page") ? page(p) : video(p.videoView));
			}
		}

		// REFRESHPLAYER restarts the stream of a video mode; REFRESHADS fetches the ads again
		Object prepared = shadowOf(p.videoView).getOnPreparedListener();
		push("CONTROL", "REFRESHPLAYER", "");
		assertNotSame(prepared, shadowOf(p.videoView).getOnPreparedListener());
		advance(2500);
		waitFor(() -> p.adLayout != null);
		// A real sleep, because the ad answers come from the stub's HTTP threads rather than the
		// scheduler.
		Thread.sleep(500);  // the ads fetched for the modes above come back
		advance(10);
		RelativeLayout ads = p.adLayout;
		push("CONTROL", "REFRESHADS", "");
		advance(600);
		// A new adLayout object shows that the bar was rebuilt from the refetched ads.
		waitFor(() -> p.adLayout != ads);
		assertEquals(View.VISIBLE, p.adLayout.getVisibility());
	}

	@Test
	public void refreshAdsOnTheWelcomeScreenKeepsThePlayerUp() throws Exception {
		// Makes WELCOME the newest control push, so the first poll leaves the player on the
		// welcome image.
		stub.addPush("201", "CONTROL", "WELCOME", "", System.currentTimeMillis());
		Act_WebPlayer p = openPlayer(-1);
		advance(300);
		push("CONTROL", "REFRESHADS", "");
		advance(600);
		waitFor(() -> p.eventAds != null);
		// Five minutes of polling must not move the player off WELCOME while the event has not
		// started.
		advance(5 * 60 * 1000);  // the ads poll, still before the event starts
		assertEquals("WELCOME", p.playerMode);
	}

	@Test
	public void pageCallbacksMoveThePlayerStateAndSkipAhead() throws Exception {
		Act_WebPlayer p = openPlayer(21000);  // the preroll (30 s, skipping allowed) started 21 s ago
		advance(300);
		waitFor(() -> p.playerMode.equals("PREROLL"));
		int elapsed = p.pushSecondsElapsed;
		// The stub's whole-second rounding gives at least 21, and the preroll is 30 s long, so any
		// value from 21 to 29 passes.
		assertTrue(elapsed >= 21 && elapsed < 30);
		shadowOf(p.videoView).getOnPreparedListener().onPrepared(null);
		// On prepare the VideoView seeks to the elapsed seconds in milliseconds.
		assertEquals(elapsed * 1000, p.videoView.getCurrentPosition());

		// The object the player registered for the page's JavaScript under the name "android".
		JSI_WebPlayer page = (JSI_WebPlayer) shadowOf(p.webview).getJavascriptInterface("android");
		// Called off the main thread, as a WebView's JavaScript bridge calls it.
		offMainThread(() -> page.playing());
		assertEquals("PLAYING", p.jwPlayerState);
		waitFor(() -> p.prerollPush != null);
		advance(1100);  // asked getPrerollControlPush, then seeks the page's player
		String seek = shadowOf(p.webview).getLastLoadedUrl();
		// The seek target is the preroll's elapsed seconds, 21 to 29.
		assertTrue(seek, seek.matches("javascript:seekToTime\\(2[1-9]\\)"));
		page.paused();
		assertEquals("PAUSED", p.jwPlayerState);
		page.complete();
		assertEquals("COMPLETE", p.jwPlayerState);
		page.idle();
		assertEquals("IDLE", p.jwPlayerState);

		// the member leaves while the service is still answering a skip-ahead question
		stub.delayMillis = 1000;
		page.playing();
		p.onBackPressed();
		player.pause().stop().destroy();
		// The late answer arrives after destroy; the following advance runs anything it posted,
		// and the test passes if nothing throws.
		Thread.sleep(1500);
		advance(1100);
	}

	@Test
	public void menuRefreshesGoesLiveAndBackToDefault() throws Exception {
		Act_WebPlayer p = openPlayer(-1);
		advance(300);
		waitFor(() -> p.playerMode.equals("PREROLL"));
		Object prepared = shadowOf(p.videoView).getOnPreparedListener();
		shadowOf(p).clickMenuItem(R.id.menu_refresh);
		// A new prepared listener means refresh reloaded the stream, here the same preroll URL.
		assertNotSame(prepared, shadowOf(p.videoView).getOnPreparedListener());
		assertEquals("http://127.0.0.1/vod/event101_pre/playlist.m3u8", video(p.videoView));

		shadowOf(p).clickMenuItem(R.id.menu_goLive);
		assertEquals("http://127.0.0.1/live/event101/playlist.m3u8", video(p.videoView));
		shadowOf(p).clickMenuItem(R.id.menu_goDefault);
		// Going back to default takes a poll, which finds PREROLL as the newest control push.
		advance(200);
		waitFor(() -> p.playerMode.equals("PREROLL"));
		assertEquals("http://127.0.0.1/vod/event101_pre/playlist.m3u8", video(p.videoView));
	}

	@Test
	public void pollsAndAdImagesAreFetchedOffTheMainThread() throws Exception {
		// With no built-in name, the player has to fetch this ad's image by its URL.
		stub.data.getJSONObject("ads").getJSONArray("101").getJSONObject(1).remove("builtin_name");
		int[] fetched = {0};
		// Counts fetches of the one ad image URL and redirects them to the stub; other URLs go
		// through unchanged.
		app.httpTools = new HttpTools() {
			public Bitmap getImage(String url) {
				if (!url.endsWith("/mobilead/paper_assets.jpg")) return super.getImage(url);
				fetched[0]++;
				return super.getImage(stub.url() + "/ad.png");
			}
		};
		Act_WebPlayer p = openPlayer(-1);
		// Advancing from another thread checks that the polls and fetches it triggers do not need
		// the main thread to be the caller.
		offMainThread(() -> advance(300));   // the control poll
		waitFor(() -> p.playerMode.equals("PREROLL"));
		offMainThread(() -> advance(1800));  // the messages
		waitFor(() -> p.lv.getAdapter() != null);
		advance(300);                        // the ads, one of them without a built-in image
		Thread.sleep(1000);
		offMainThread(() -> advance(10));    // their answer reaches the handler
		// Exactly one fetch shows the image without a built-in name was loaded once.
		waitFor(() -> p.adLayout != null && fetched[0] == 1);

		// refused ads (the service no longer knows the event) keep the ads bar and its taps
		RelativeLayout ads = p.adLayout;
		// With no events, the stub answers getEventAds with 404, so the refresh is refused.
		stub.data.put("events", new JSONArray());
		push("CONTROL", "REFRESHADS", "");
		advance(600);
		Thread.sleep(1000);
		advance(10);
		// A refused refresh keeps the same bar object, and its taps still open the lead form.
		assertEquals(ads, p.adLayout);
		p.adLayout.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, p.sv.getVisibility());
	}

	@Test
	public void pollingGoesOnAfterPauseAndResume() throws Exception {
		Act_WebPlayer p = openPlayer(-1);
		advance(300);
		waitFor(() -> p.playerMode.equals("PREROLL"));
		player.pause().resume();
		advance(300);
		waitFor(() -> p.playerMode.equals("PREROLL"));
		// Stored only in the stub, with no broadcast, so the player can see it only by polling
		// after the resume.
		stub.addPush("201", "CONTROL", "LIVE", "", System.currentTimeMillis());
		advance(60 * 1000);
		waitFor(() -> p.playerMode.equals("LIVE"));
	}

	@Test
	public void linksToOtherHostsOpenInTheBrowser() throws Exception {
		Act_WebPlayer p = openPlayer(-1);
		push("CONTROL", "POSTVIDEO", "");  // the post-event page, on example.com
		WebViewClient client = shadowOf(p.webview).getWebViewClient();
		// A link on the page's own host is loaded in the WebView and reported as handled.
		assertTrue(client.shouldOverrideUrlLoading(p.webview, "http://example.com/player/next.html"));
		assertEquals("http://example.com/player/next.html", shadowOf(p.webview).getLastLoadedUrl());
		// A link to another host is also reported as handled, but the WebView keeps its page and
		// an ACTION_VIEW intent is started instead.
		assertTrue(client.shouldOverrideUrlLoading(p.webview, "https://outside.example/page.html"));
		assertEquals("http://example.com/player/next.html", shadowOf(p.webview).getLastLoadedUrl());
		Intent view = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://outside.example/page.html", view.getDataString());
	}
}
