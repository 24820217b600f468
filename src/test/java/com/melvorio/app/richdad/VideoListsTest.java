/*
 * Tests the past-event and bonus-video lists: loading and failures, row visibility, thumbnails,
 * admin icons and the details menu, and handing the tapped video to Act_MediaPlayer. Lists load in
 * the background, so loadedList waits for the expected adapter count and then populates the rows.
 * row finds a laid-out row by its itemId text. A player is built only after its expected URL is
 * registered with ShadowMediaPlayer, and the test then checks the data source the player actually
 * set.
 */
package com.melvorio.app.richdad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Past events, bonus videos, and the rows' enabled/admin/thumbnail rules. */
public class VideoListsTest extends AppTestBase {

	/** Signs in, clicks the home button and opens the list screen it started. */
	private <T extends Activity> T openFromHome(int button, Class<T> screen) {
		signIn();
		Act_Main home = launch(Act_Main.class);
		assertTrue(home.findViewById(button).performClick());
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The started intent is built with setup, so the list screen goes through create, start
		// and resume.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private ListView loadedList(Activity screen, int rows) {
		ListView list = screen.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		// populateItems lays rows out in the shadow ListView. Without it getChildCount would
		// report no rows to search.
		shadowOf(list).populateItems();
		return list;
	}

	private View row(ListView list, String id) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			// Only laid-out children are searched. If no itemId text matches, an AssertionError is
			// thrown.
			if (id.equals(((TextView) v.findViewById(R.id.itemId)).getText().toString())) return v;
		}
		throw new AssertionError("no row " + id);
	}

	private static int imageOf(View row, int id) {
		ImageView image = row.findViewById(id);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private void tap(ListView list, String id) {
		View v = row(list, id);
		int position = list.getPositionForView(v);
		// The click goes through the row's own position and id, and the assert requires that a
		// click listener handled it.
		assertTrue(list.performItemClick(v, position, list.getItemIdAtPosition(position)));
	}

	/** Opens the player the tap started; it must have taken the handed-over event's URL. */
	private Act_MediaPlayer player(Intent play, String url) {
		assertEquals(Act_MediaPlayer.class.getName(), play.getComponent().getClassName());
		// Gives the shadow MediaPlayer a 60 s duration for this URL, so the player can use the
		// source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Act_MediaPlayer player = Robolectric.buildActivity(Act_MediaPlayer.class, play).setup().get();
		assertEquals(DataSource.toDataSource(url), shadowOf(player.mp).getDataSource());
		return player;
	}

	@Test
	public void pastEventsListAndPlayReplay() {
		Act_ReplayList replays = openFromHome(R.id.pastEventsButton, Act_ReplayList.class);
		ListView list = loadedList(replays, 3);

		// Row 302 is hidden. Row 301 shows a bundled thumbnail, and 303 shows the placeholder
		// icon.
		assertEquals(View.VISIBLE, row(list, "301").getVisibility());
		assertEquals(View.GONE, row(list, "302").getVisibility());
		assertEquals(R.drawable.dpei_120524_300, imageOf(row(list, "301"), R.id.itemThumbnail));
		assertEquals(R.drawable.video_placeholder_icon, imageOf(row(list, "303"), R.id.itemThumbnail));

		tap(list, "301");
		Intent play = nextStarted(replays);
		// Tapping a replay records it as a PAST event with its replay id, and the player starts in
		// replay mode.
		assertEquals("PAST", app.pastEvent.type);
		assertEquals(Integer.valueOf(301), app.pastEvent.replayId);
		assertTrue(player(play, "http://127.0.0.1/vod/replays/dpei_120524_300.mp4").replayStream);

		// refresh fetches the list again
		stub.data.optJSONArray("replays").remove(2);
		assertTrue(shadowOf(replays).clickMenuItem(R.id.menu_refresh));
		loadedList(replays, 2);

		// a refused refresh: the toast, and the rows stay shown as the list lays out again
		stub.data.remove("replays");
		assertTrue(shadowOf(replays).clickMenuItem(R.id.menu_refresh));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().contains("error occurred while loading the past events"));
		loadedList(replays, 2);
		assertEquals(View.VISIBLE, row(list, "301").getVisibility());
	}

	@Test
	public void bonusVideosListAndPlay() {
		Act_BonusVideoList bonus = openFromHome(R.id.bonusVideosButton, Act_BonusVideoList.class);
		ListView list = loadedList(bonus, 3);
		// Bonus row 503 is hidden, and 501 shows its bundled thumbnail.
		assertEquals(View.GONE, row(list, "503").getVisibility());
		assertEquals(R.drawable.htptf_intro, imageOf(row(list, "501"), R.id.itemThumbnail));

		tap(list, "501");
		Intent play = nextStarted(bonus);
		// Tapping a bonus video records it as BONUS with its bonus id, and the player starts in
		// bonus mode.
		assertEquals("BONUS", app.pastEvent.type);
		assertEquals(Integer.valueOf(501), app.pastEvent.bonusId);
		assertTrue(player(play, "http://127.0.0.1/vod/bonus/htptf_intro.mp4").bonusVideo);
	}

	@Test
	public void bonusLoadFailures() {
		signIn();
		// a refused load: the toast, still on the list
		stub.data.remove("bonus_videos");
		Act_BonusVideoList bonus = launch(Act_BonusVideoList.class);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("error occurred while loading the video list"));
		assertFalse(bonus.isFinishing());

		// an expired session: back to sign-in, no toast
		ShadowToast.reset();
		// With no live sessions the screen sends the user to sign-in, and no error toast appears.
		stub.sessions.clear();
		Act_BonusVideoList expired = launch(Act_BonusVideoList.class);
		Intent next = nextStarted(expired);
		assertEquals(Act_Login.class.getName(), next.getComponent().getClassName());
		assertNull(ShadowToast.getLatestToast());

		// no network: nothing fetched, no dialog
		shadowOf(app).clearNextStartedActivities();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Act_BonusVideoList offline = launch(Act_BonusVideoList.class);
		advance(500);
		// With no active network, no adapter is set, nothing is started and the app's bonus list
		// stays empty.
		assertNull(offline.getListAdapter());
		assertNull(shadowOf(offline).getNextStartedActivity());
		assertEquals(0, app.bonusVideos.getCount());
	}

	@Test
	public void adminViewDetailsOnDevPhone() {
		app.devPhone = true;
		Act_BonusVideoList bonus = openFromHome(R.id.bonusVideosButton, Act_BonusVideoList.class);
		ListView list = loadedList(bonus, 3);
		// Remembers the loading dialog, so the next check can show that a long press without
		// streamAdmin opens nothing new.
		Dialog loading = ShadowDialog.getLatestDialog();
		row(list, "502").performLongClick(); // without the streamAdmin setting: no menu
		assertSame(loading, ShadowDialog.getLatestDialog());

		app.prefs.edit().putBoolean("streamAdmin", true).commit();
		assertTrue(row(list, "502").performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		shadowOf(items).populateItems();
		assertEquals("View Details", ((TextView) items.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
		items.performItemClick(items.getChildAt(0), 0, 0);

		Pop_MediaInfo details = (Pop_MediaInfo) ShadowDialog.getLatestDialog();
		assertTrue(details.isShowing());
		assertEquals("Paper Assets Primer", details.titleText.getText().toString());
		// Bonus details show the duration in startDateText, the field that shows a start date for
		// live rows.
		assertEquals("Duration: 00:25:40", details.startDateText.getText().toString());
		assertEquals("Stocks, bonds and funds.", details.mainText.getText().toString());
	}

	@Test
	public void rowIconsAndThumbnailRules() throws Exception {
		signIn();
		// Replay 303 gets hide_thumb. The loop then tries devPhone and streamAdmin as (false,
		// true), (true, false) and (true, true).
		stub.data.optJSONArray("replays").optJSONObject(2).put("hide_thumb", true);
		boolean[][] cases = {{false, true}, {true, false}, {true, true}};
		ListView replays = null;
		for (boolean[] c : cases) {
			app.devPhone = c[0];
			app.prefs.edit().putBoolean("streamAdmin", c[1]).commit();
			replays = loadedList(launch(Act_ReplayList.class), 3);
			ListView bonus = loadedList(launch(Act_BonusVideoList.class), 3);
			// The enabled icon shows only when both are true. For example, (true, false) gives
			// GONE on all six rows.
			int shown = c[0] && c[1] ? View.VISIBLE : View.GONE;
			for (String id : new String[] {"301", "302", "303"}) {
				assertEquals(shown, row(replays, id).findViewById(R.id.itemEnabled).getVisibility());
			}
			for (String id : new String[] {"501", "502", "503"}) {
				assertEquals(shown, row(bonus, id).findViewById(R.id.itemEnabled).getVisibility());
			}
			if (shown == View.VISIBLE) {
				assertEquals(R.drawable.ico_enabled, imageOf(row(replays, "301"), R.id.itemEnabled));
				assertEquals(R.drawable.ico_disabled, imageOf(row(replays, "302"), R.id.itemEnabled));
				assertEquals(R.drawable.ico_enabled, imageOf(row(bonus, "501"), R.id.itemEnabled));
				assertEquals(R.drawable.ico_disabled, imageOf(row(bonus, "503"), R.id.itemEnabled));
			}
		}
		// a replay's hide_thumb hides its thumbnail only
		assertEquals(View.GONE, row(replays, "303").findViewById(R.id.itemThumbnail).getVisibility());
		assertEquals(View.VISIBLE, row(replays, "301").findViewById(R.id.itemThumbnail).getVisibility());
	}
}
