/*
 * Tests C2DM registration and message handling, the push control screen and the live list's admin
 * menu. c2dm delivers a C2DM action to the app and idles the main looper, so the receiver has run
 * before the next assertion. Server calls started by the receiver complete later, so the tests
 * wait on stub.pushTokens and stub.pushes. A token registers with app.streamId, and opening the
 * player binds it to stream 201 instead. Notification counts come from the shadow
 * NotificationManager and add up over a test, so each expected number includes the earlier pushes.
 */
package com.melvorio.app.richdad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** C2DM pushes through Receiver_C2DM, the push control screen, the live list's details. */
public class PushTest extends AppTestBase {

	/** Delivers a C2DM broadcast (REGISTRATION or RECEIVE) with the extras, as C2DM would. */
	private void c2dm(String action, String... extras) {
		Intent i = new Intent("com.google.android.c2dm.intent." + action).setPackage(app.getPackageName());
		// Extras are read in key/value pairs, and a trailing key with no value is dropped by the k
		// + 1 test. For example, ("group", "CONTROL", "type") adds only group.
		for (int k = 0; k + 1 < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		app.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int notifications() {
		// Counts the notifications the shadow NotificationManager holds.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	/** Opens the live player on event 101 (stream 201), as the live list does, and lets it start. */
	private Act_WebPlayer openPlayer() throws Exception {
		JSONArray events = stub.data.getJSONArray("events");
		Event event = new Event(app);
		// Parses the row whose event_id is 101. If no row matches, the Event stays unparsed.
		for (int i = 0; i < events.length(); i++) {
			if (events.getJSONObject(i).getInt("event_id") == 101) event.parseJSONObject(events.getJSONObject(i));
		}
		app.currentEvent = event;
		Act_WebPlayer player = launch(Act_WebPlayer.class, event.getIntent(Act_WebPlayer.class));
		advance(300);
		// The player is ready once controlPush is set, which means its first control fetch has
		// finished.
		waitFor(() -> player.controlPush != null);
		return player;
	}

	private int shownImage(Act_WebPlayer player) {
		return shadowOf(player.imageView.getDrawable()).getCreatedFromResId();
	}

	/** The "Stream Options" context menu the last long press brought up, or null. */
	private AlertDialog rowMenu() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The list's loading dialog is a ProgressDialog, which is also an AlertDialog. Treating it
		// as null lets a test assert that no menu opened.
		return d instanceof ProgressDialog ? null : d;
	}

	/** Opens the live list on a dev phone and long-presses its first row. */
	private Act_LiveEventList longPressFirstLiveRow(boolean streamAdmin) {
		app.devPhone = true;
		// commit writes the setting synchronously, so it holds before the list screen reads it.
		app.prefs.edit().putBoolean("streamAdmin", streamAdmin).commit();
		Act_LiveEventList list = launch(Act_LiveEventList.class);
		ListView rows = list.getListView();
		waitFor(() -> rows.getChildCount() > 0);
		rows.getChildAt(0).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	@Test
	public void registrationAndControlPushReachOpenPlayer() throws Exception {
		signIn();
		Act_WebPlayer player = openPlayer();
		// Registration stores the token in the app and then on the stub under the open player's
		// stream, 201.
		c2dm("REGISTRATION", "registration_id", "tok");
		assertEquals("tok", app.pushToken);
		waitFor(() -> stub.pushTokens.containsKey("tok"));
		assertEquals("201", stub.pushTokens.get("tok"));

		// A CONTROL push records group, type and the id parsed from "9". It also reaches the open
		// player, which switches to BREAK and shows the break image.
		c2dm("RECEIVE", "group", "CONTROL", "type", "BREAK", "payload", "", "push_id", "9");
		assertEquals("CONTROL", app.pushGroup);
		assertEquals("BREAK", app.pushType);
		assertEquals(9, (int) app.pushId);
		assertEquals("BREAK", player.playerMode);
		assertEquals(player.pushImages.breakImage, shownImage(player));
	}

	@Test
	public void registrationOutcomesErrorThenUnregisteredThenId() {
		signIn();
		app.streamId = 201;
		// A registration that carries an error stores nothing, even with a registration_id
		// present, and sends nothing to the stub.
		c2dm("REGISTRATION", "registration_id", "bad", "error", "SERVICE_NOT_AVAILABLE");
		assertTrue(stub.pushTokens.isEmpty());
		assertNull(app.pushToken);

		// the server calls leave the main thread to the app
		offMainThread(() -> c2dm("REGISTRATION", "registration_id", "tok"));
		waitFor(() -> stub.pushTokens.containsKey("tok"));
		// "unregistered" together with an error leaves the stub binding in place.
		c2dm("REGISTRATION", "unregistered", "x", "error", "SERVICE_NOT_AVAILABLE");
		assertEquals("201", stub.pushTokens.get("tok"));

		// "unregistered" without an error removes the binding on the stub, even though a new
		// registration_id comes with it. app.pushToken stays "tok".
		offMainThread(() -> c2dm("REGISTRATION", "unregistered", "x", "registration_id", "tok2"));
		waitFor(() -> stub.pushTokens.isEmpty());
		assertEquals("tok", app.pushToken);
	}

	@Test
	public void playersAndHomeRegisterAndUnregisterTheDevice() throws Exception {
		signIn();
		app.streamId = 203;
		c2dm("REGISTRATION", "registration_id", "tok");
		waitFor(() -> stub.pushTokens.containsKey("tok"));
		// The first registration uses app.streamId, 203. Opening the player rebinds the same token
		// to 201, and creating and destroying Act_Main removes it.
		assertEquals("203", stub.pushTokens.get("tok"));

		openPlayer();
		waitFor(() -> app.pushServerRegistered);
		assertEquals("201", stub.pushTokens.get("tok"));

		Robolectric.buildActivity(Act_Main.class).setup().destroy();
		waitFor(() -> stub.pushTokens.isEmpty());
		assertFalse(app.pushServerRegistered);
	}

	@Test
	public void messageGatesByGroupTypeAndSettings() {
		signIn();
		app.prefs.edit().putBoolean("pushNotifications", true).commit();
		// With pushNotifications on, MESSAGE and UPDATE each post one notification. TWITTER posts
		// none and leaves pushGroup unset.
		c2dm("RECEIVE", "group", "NOTIFICATION", "type", "MESSAGE", "title", "New event", "ticker", "t", "payload", "p", "push_id", "1");
		assertEquals(1, notifications());
		c2dm("RECEIVE", "group", "NOTIFICATION", "type", "UPDATE", "title", "Update", "ticker", "t", "payload", "p", "push_id", "2");
		assertEquals(2, notifications());
		c2dm("RECEIVE", "group", "NOTIFICATION", "type", "TWITTER", "push_id", "3");
		assertEquals(2, notifications());
		assertNull(app.pushGroup);

		// With both alert settings off, MESSAGE and UPDATE post nothing. A PLAYER push is still
		// recorded with its group, type and id.
		app.prefs.edit().putBoolean("alertEvent", false).putBoolean("alertUpdate", false).commit();
		c2dm("RECEIVE", "group", "NOTIFICATION", "type", "MESSAGE", "push_id", "4");
		c2dm("RECEIVE", "group", "NOTIFICATION", "type", "UPDATE", "push_id", "5");
		c2dm("RECEIVE", "group", "PLAYER", "type", "REFRESHPLAYER", "push_id", "6");
		assertEquals(2, notifications());
		assertEquals("PLAYER", app.pushGroup);
		assertEquals("REFRESHPLAYER", app.pushType);
		assertEquals(6, (int) app.pushId);

		// developer notifications: only on a dev phone with pushNotifications
		app.devPhone = true;
		c2dm("RECEIVE", "group", "MESSAGE", "type", "MESSAGE", "push_id", "7");
		assertEquals(3, notifications());
		assertEquals("MESSAGE", app.pushGroup);
		app.prefs.edit().putBoolean("pushNotifications", false).commit();
		c2dm("RECEIVE", "group", "MESSAGE", "type", "MESSAGE", "push_id", "8");
		assertEquals(3, notifications());

		// no push_id: handled with the unknown id 0
		app.prefs.edit().putBoolean("alertEvent", true).commit();
		// With alertEvent back on, a message with no push_id still posts (count 4), and a PLAYER
		// push without one records id 0.
		c2dm("RECEIVE", "group", "NOTIFICATION", "type", "MESSAGE", "title", "No id", "ticker", "t", "payload", "p");
		assertEquals(4, notifications());
		c2dm("RECEIVE", "group", "PLAYER", "type", "REFRESHPLAYER");
		assertEquals("PLAYER", app.pushGroup);
		assertEquals(0, (int) app.pushId);
	}

	@Test
	public void pushControlSendsChosenStreamControlThatPlayerFollows() throws Exception {
		signIn();
		Act_WebPlayer player = openPlayer();
		Act_LiveEventList list = longPressFirstLiveRow(true);
		// Item 7 of the row menu opens the push control screen.
		shadowOf(rowMenu()).clickOnItem(7);
		Intent pushControl = nextStarted(list);
		assertEquals(Act_PushAdmin.class.getName(), pushControl.getComponent().getClassName());
		Act_PushAdmin admin = launch(Act_PushAdmin.class, pushControl);

		Spinner streams = (Spinner) admin.findViewById(R.id.pushTargetSpinner);
		// The spinner holds one entry for each live stream.
		assertEquals(app.liveStreams.getCount(), streams.getCount());
		int[] buttons = {R.id.prerollButton, R.id.breakButton, R.id.lunchButton, R.id.postEventButton, R.id.endDayButton, R.id.endEventButton};
		String[] codes = {"PREROLL", "BREAK", "LUNCH", "POSTVIDEO", "ENDDAY", "ENDEVENT"};
		// Position 2 targets stream 203, for which the stub already holds three pushes. Button i
		// therefore brings the count to i + 4: 4 after PREROLL and 9 after ENDEVENT.
		streams.setSelection(2);
		for (int i = 0; i < buttons.length; i++) {
			admin.findViewById(buttons[i]).performClick();
			int sent = i + 4;
			waitFor(() -> stub.pushes.get("203").size() == sent);
			// Index sent - 1 is the push the button just sent.
			Map<String, String> last = stub.pushes.get("203").get(sent - 1);
			assertEquals("CONTROL", last.get("group"));
			assertEquals(codes[i], last.get("code"));
		}

		// Position 0 is stream 201. No broadcast is sent here, so the player only learns of BREAK
		// on its next 60 s control poll.
		streams.setSelection(0);
		admin.findViewById(R.id.breakButton).performClick();
		waitFor(() -> stub.pushes.get("201").size() == 4);
		advance(60 * 1000);
		waitFor(() -> player.playerMode.equals("BREAK"));
		assertEquals(player.pushImages.breakImage, shownImage(player));
	}

	@Test
	public void liveRowDetailsOnlyForAdmin() {
		signIn();
		longPressFirstLiveRow(false);
		// Without the streamAdmin setting a long press opens no menu, even on a dev phone.
		assertNull(rowMenu());

		Act_LiveEventList list = longPressFirstLiveRow(true);
		// Item 0 opens Pop_MediaInfo filled from the pressed row. The start and end dates get text
		// prefixes, and the other fields are shown as they are.
		shadowOf(rowMenu()).clickOnItem(0);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof Pop_MediaInfo && info.isShowing());
		JSONObject row = (JSONObject) list.getListView().getItemAtPosition(0);
		assertEquals(row.optString("title"), text(info, R.id.titleTextView));
		assertEquals("Event Start: " + row.optString("start_date"), text(info, R.id.startTextView));
		assertEquals("Event End: " + row.optString("end_date"), text(info, R.id.endTextView));
		assertEquals(row.optString("preview_description"), text(info, R.id.mainTextView));
	}

	private String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
