package com.melvorio.app.richdad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The full-screen player for replays and bonus videos. */
@Config(qualifiers = "w800dp-h480dp")
public class MediaPlayerTest extends AppTestBase {

	static final String URL = "http://127.0.0.1/vod/replays/dpei_120524_300.mp4";

	private ActivityController<Act_MediaPlayer> screen;

	/** Hands a replay to the player the way the lists do and opens it. */
	private Act_MediaPlayer open(String url, boolean known) {
		// Only sources registered here prepare in the shadow player, with a 60000 ms duration.
		// Unregistered ones fail.
		if (known) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(60000, 0));
		ReplayEvent re = new ReplayEvent(app);
		re.type = Event.TYPE_PAST;
		re.title = "Investing Basics, Day 1";
		re.liveURL = url;
		app.pastEvent = re;
		screen = Robolectric.buildActivity(Act_MediaPlayer.class, re.getIntent(Act_MediaPlayer.class)).setup();
		return screen.get();
	}

	/** Opens a known URL and waits until the player's thread has prepared it. */
	private Act_MediaPlayer prepared() {
		Act_MediaPlayer player = open(URL, true);
		MediaPlayer mp = player.mp;
		// Both the screen's own flag and the shadow's state must say prepared.
		waitFor(() -> player.mpPrepared && shadowOf(mp).getState() == State.PREPARED);
		return player;
	}

	/** The device reports the video size to the listener the player registered. */
	private static void videoSize(MediaPlayer mp, int w, int h) {
		// MediaPlayer has no getter for this listener, so it is read from the private field.
		MediaPlayer.OnVideoSizeChangedListener l = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
		l.onVideoSizeChanged(mp, w, h);
	}

	@Test
	public void preparesThenPlaysOnceVideoSizeKnown() {
		Act_MediaPlayer player = prepared();
		MediaPlayer mp = player.mp;
		assertEquals(DataSource.toDataSource(URL), shadowOf(mp).getDataSource());
		assertFalse(mp.isPlaying());

		// A 0 x 0 report is taken as audio-only and must not start playback.
		videoSize(mp, 0, 0); // an audio-only report is ignored
		assertFalse(mp.isPlaying());

		videoSize(mp, 320, 240);
		assertTrue(mp.isPlaying());
		// The qualifiers give an 800 x 480 dp screen, which here fills the 320 x 240 video.
		assertEquals(800, player.screenWidth);
		assertEquals(480, player.screenHeight);
		assertEquals(800, player.playWidth);
		assertEquals(480, player.playHeight);
		assertFalse(player.isFinishing());

		// playback completes: the screen closes
		shadowOf(mp).invokeCompletionListener();
		assertTrue(player.isFinishing());
	}

	@Test
	public void sizeReportedBeforePreparedPlaysWhenPrepared() {
		// the device reports the size as it opens the source, before the player's thread prepares
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> ShadowMediaPlayer.setMediaInfoProvider(source -> {
			videoSize(mp, 320, 240);
			return new MediaInfo(60000, 0);
		}));
		Act_MediaPlayer player = open(URL, false);
		assertTrue(player.mpSizeKnown);
		waitFor(() -> player.mp.isPlaying());
	}

	@Test
	public void refusedUrlClosesScreen() {
		String bad = "http://127.0.0.1/vod/replays/missing.mp4";
		ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("refused"));
		assertTrue(open(bad, false).isFinishing());
		// a URL the device knows nothing of
		assertTrue(open("rtsp://127.0.0.1/replays/town_hall_2013.mp4", false).isFinishing());
	}

	/** A device that cannot prepare the stream. */
	@Implements(MediaPlayer.class)
	public static class ShadowPrepareFails extends ShadowMediaPlayer {
		/**
		 * Written on the player's thread and read on the test thread, hence volatile.
		 */
		static volatile Thread preparer;

		@Implementation
		@Override
		protected void prepare() {
			preparer = Thread.currentThread();
			throw new IllegalStateException("cannot prepare");
		}
	}

	@Test
	@Config(shadows = ShadowPrepareFails.class)
	public void prepareErrorShowsToastAndCloses() {
		Act_MediaPlayer player = open(URL, true);
		waitFor(() -> player.isFinishing());
		Thread preparer = ShadowPrepareFails.preparer; // prepared on the player's own thread
		assertTrue(preparer != null && preparer != Thread.currentThread());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("error attempting to load the stream"));
		assertFalse(player.mpPrepared);
	}

	@Test
	public void playbackErrorShowsToastAndCloses() {
		Act_MediaPlayer player = prepared();
		shadowOf(player.mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("unexpected error"));
		assertTrue(player.isFinishing());
	}

	/** A device whose prepare() returns only when the test lets it. */
	@Implements(MediaPlayer.class)
	public static class ShadowSlowPrepare extends ShadowMediaPlayer {
		/**
		 * preparing opens once prepare has started; done holds prepare until the test releases it.
		 */
		static CountDownLatch preparing, done;
		static volatile Thread preparer;

		@Implementation
		@Override
		protected void prepare() {
			super.prepare();
			preparer = Thread.currentThread();
			preparing.countDown();
			try {
				done.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Test
	@Config(shadows = ShadowSlowPrepare.class)
	public void leavingWhilePreparingThenComingBack() throws Exception {
		ShadowSlowPrepare.preparing = new CountDownLatch(1);
		ShadowSlowPrepare.done = new CountDownLatch(1);
		Act_MediaPlayer player = open(URL, true);
		// Go on only once prepare is running on the player's thread.
		ShadowSlowPrepare.preparing.await();
		screen.pause().stop(); // the user leaves while the stream is still preparing
		ShadowSlowPrepare.done.countDown();
		// Wait for the held prepare to return before checking the flags.
		ShadowSlowPrepare.preparer.join(5000);
		// An always-true condition just runs the main looper once.
		waitFor(() -> true);
		// A prepare that finishes after the screen was left must not mark the player prepared.
		assertFalse(player.mpPrepared);
		assertFalse(player.isFinishing());

		// back to the screen: the new player is prepared and plays
		screen.restart().start().resume();
		waitFor(() -> player.mpPrepared && shadowOf(player.mp).getState() == State.PREPARED);
		videoSize(player.mp, 320, 240);
		assertTrue(player.mp.isPlaying());
	}

	@Test
	public void playsAgainAfterPauseAndResume() {
		Act_MediaPlayer player = prepared();
		MediaPlayer mp = player.mp;
		// EMULATE makes calls in a wrong state act as on a device, so start() after pause is
		// really checked.
		shadowOf(mp).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		videoSize(mp, 320, 240);
		screen.pause().resume(); // e.g. a dialog over the screen
		player.start(); // the controller's play button
		waitFor(() -> true);
		assertTrue(mp.isPlaying());
		assertFalse(player.isFinishing());
	}

	@Test
	public void exitAndHomeMenus() {
		Act_MediaPlayer player = prepared();
		videoSize(player.mp, 320, 240);
		MediaPlayer mp = player.mp;
		assertTrue(shadowOf(player).clickMenuItem(R.id.menu_exit));
		// Exit releases the player (END state) as well as finishing the screen.
		assertEquals(State.END, shadowOf(mp).getState());
		assertTrue(player.isFinishing());

		Act_MediaPlayer other = prepared();
		MediaPlayer otherMp = other.mp;
		// a touch on the action bar's home icon
		View tap = other.getWindow().getDecorView().findViewById(android.R.id.home);
		while (!tap.isClickable()) tap = (View) tap.getParent();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			tap.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		}
		waitFor(() -> shadowOf(otherMp).getState() == State.END);
		assertEquals(State.END, shadowOf(otherMp).getState());
		Intent home = shadowOf(other).getNextStartedActivity();
		assertEquals(Act_Main.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void surfaceSizeRules() {
		Act_MediaPlayer p = prepared();
		// {screen w, h, media w, h, expected play w, h}
		int[][] fit = {
				{800, 480, 320, 240, 800, 480},   // more room across: scaled to the width
				{480, 800, 400, 700, 400, 800},   // more room down: scaled to the height
				{1000, 400, 600, 0, -1, -1},      // no size known yet: nothing computed
				{1000, 400, 900, 300, 900, 400},  // equal room on a wide screen: to the height
				{500, 500, 300, 300, 500, 300},   // equal room, square screen: to the width
				{800, 480, 1280, 720, -1, -1},    // larger than the screen: left as it was
		};
		for (int[] c : fit) {
			p.playWidth = -1;
			p.playHeight = -1;
			p.screenWidth = c[0];
			p.screenHeight = c[1];
			p.mediaWidth = c[2];
			p.mediaHeight = c[3];
			// calcSurfaceSize returns true exactly when a media height is known, even when it
			// leaves the size unset.
			assertEquals(c[3] != 0, p.calcSurfaceSize());
			assertEquals(c[4], p.playWidth);
			assertEquals(c[5], p.playHeight);
		}
		// rtsp: the largest fixed size the screen holds
		int[][] rtsp = {
				{1280, 800, 800, 480}, {800, 479, 480, 320}, {479, 400, 240, 160}, {239, 200, -1, -1},
		};
		p.mediaWidth = 176;
		p.mediaHeight = 144;
		for (int[] c : rtsp) {
			p.playWidth = -1;
			p.playHeight = -1;
			p.screenWidth = c[0];
			p.screenHeight = c[1];
			assertTrue(p.calcRTSPSurfaceSize());
			assertEquals(c[2], p.playWidth);
			assertEquals(c[3], p.playHeight);
		}
		// A media width of 0 means no size is known, and the rtsp sizing returns false.
		p.mediaWidth = 0;
		assertFalse(p.calcRTSPSurfaceSize());
	}
}
