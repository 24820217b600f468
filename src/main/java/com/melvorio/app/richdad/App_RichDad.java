/*
 * Holds the state that every screen reads and writes: the session key and login flag, the member's
 * rows, the three shared list adapters, the current and past events, and the push registration
 * values. onCreate reads the version and settings, builds the tools and then the adapters, and as
 * the Application it runs before any screen's onCreate uses them. getLiveStreams, getReplays and
 * getBonusVideos block on the network and swap an adapter's rows in place. sessionExpired resets
 * the session for any screen, and the push methods register with C2DM and with the service.
 */
package com.melvorio.app.richdad;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.melvorio.app.richdad.services.ServiceJSON;
import com.melvorio.app.richdad.services.ThumbDB;
import com.melvorio.tools.DeviceTools;
import com.melvorio.tools.HttpTools;
import com.melvorio.tools.JSONAdapter;
import com.melvorio.tools.NetTools;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * The application: the state every screen shares (session, member, lists, current event, push
 * state), the tools, and the calls that fill the shared lists and register for push.
 */
@SuppressWarnings("deprecation")
public class App_RichDad extends Application {

	// C2DM account that sends this app's pushes
	public static final String C2DM_SENDER = "push@melvorio.com";

	// flags
	public boolean devPhone = false;
	public boolean useFlurry = true;
	public boolean html5Mode = false;
	public boolean loggedIn = false;
	public boolean pushAppRegistered = false;
	public boolean pushServerRegistered = false;
	public boolean pushNotifications = false;
	public boolean alertEvent = true;
	public boolean alertUpdate = true;

	// tools
	public SharedPreferences prefs;
	public ServiceJSON serviceJSON;
	public NetTools netTools;
	public HttpTools httpTools;
	public DeviceTools deviceTools;
	public ThumbDB thumbDB;
	public ProgressDialog pd;

	// session and version
	public String sessionKey = "";
	public int currentBuild = 0;
	public String versionNotifyYN = "N";
	public int VERSIONCODE = 0;
	public String VERSIONNAME = "";

	// data
	public JSONAdapter userData;
	public JSONAdapter liveStreams;
	public JSONAdapter replays;
	public JSONAdapter bonusVideos;
	public Push pushMessages;
	public Event currentEvent;
	public ReplayEvent pastEvent;
	public List<String> thumbQueue = new ArrayList<String>();

	// push
	public Integer streamId = 0;
	public String pushToken;
	public String pushGroup;
	public String pushType;
	public Integer pushId;
	public int notificationId = 0;

	/**
	 * Re-reads the three settings whenever any preference changes; it is kept in a field because
	 * SharedPreferences holds its listeners weakly.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener settingsListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences p, String key) {
			readSettings();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// devPhone is true only for a debuggable build.
		devPhone = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSIONCODE = info.versionCode;
			VERSIONNAME = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(settingsListener);
		// Read once here, because the listener fires only on later changes.
		readSettings();

		serviceJSON = new ServiceJSON(this);
		netTools = new NetTools(this);
		httpTools = new HttpTools();
		deviceTools = new DeviceTools(this);
		thumbDB = new ThumbDB(this);

		// Each list starts empty; the matching row view draws each row from the context and the
		// row's JSONObject.
		liveStreams = rows(Rel_LiveEventListItem::new);
		replays = rows(Rel_ReplayEventListItem::new);
		bonusVideos = rows(Rel_BonusVideoListItem::new);
		pushMessages = new Push(this);
		pastEvent = new ReplayEvent(this);
	}

	public void readSettings() {
		alertEvent = prefs.getBoolean("alertEvent", true);
		alertUpdate = prefs.getBoolean("alertUpdate", true);
		pushNotifications = prefs.getBoolean("pushNotifications", false);
	}

	/** An empty list whose rows are shown by the given row view. */
	private JSONAdapter rows(final BiFunction<Context, JSONObject, View> rowView) {
		return new JSONAdapter(this) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new view is built on every call, and convertView is not reused.
				return rowView.apply(parent.getContext(), getItemObject(position));
			}
		};
	}

	/** Fills list with the rows under key of a service answer; false, with the rows kept, when refused. */
	private boolean loadRows(JSONAdapter list, String response, String key) {
		JSONAdapter answer = new JSONAdapter(this);
		// The rows are the array under key in the answer's first row, and a single object becomes
		// one row. E.g. {"apiResponseCode":"200","replays":[{…},{…}]} gives two rows.
		JSONAdapter found = answer.stringToArray(response) && serviceJSON.parseResponse(answer)
				? answer.getJSONAdapter(answer, key) : null;
		// A null or non-JSON answer, a code other than 200, or a missing key each return here
		// before the list is touched, so the rows already shown remain.
		if (found == null) return false;
		list.jsonArray = found.jsonArray;
		// rowCount must follow jsonArray, since getCount reads rowCount.
		list.rowCount = list.jsonArray.length();
		return true;
	}

	public boolean getLiveStreams() {
		return loadRows(liveStreams, serviceJSON.getLiveStreams(), "streams");
	}

	public boolean getReplays() {
		return loadRows(replays, serviceJSON.getReplays(), "replays");
	}

	public boolean getBonusVideos() {
		return loadRows(bonusVideos, serviceJSON.getBonusVideos(), "videos");
	}

	/** Drops the session and takes the screen back to sign-in. */
	public void sessionExpired(Activity screen) {
		// With sessionKey cleared, later session calls post an empty session_key.
		loggedIn = false;
		sessionKey = "";
		Intent i = new Intent(screen, Act_Login.class);
		// CLEAR_TOP closes the screens above a sign-in screen already in the task instead of
		// stacking a new one.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		screen.startActivity(i);
		screen.finish();
	}

	public boolean checkSession(String key) {
		return serviceJSON.parseResponse(serviceJSON.checkSession(key));
	}

	/** Asks C2DM once for a registration id; Receiver_C2DM gets the answer. */
	public void registerAppDevice() {
		// The flag is set once the request is sent, not when the answer arrives, so the request is
		// not repeated in this process.
		if (pushAppRegistered) return;
		Intent register = new Intent("com.google.android.c2dm.intent.REGISTER");
		register.setPackage("com.google.android.gsf");
		// The app extra is a PendingIntent that C2DM uses to identify the asking package.
		register.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		register.putExtra("sender", C2DM_SENDER);
		startService(register);
		pushAppRegistered = true;
	}

	/** Registers this device's push token with the service for streamId. */
	public void registerDevice() {
		// Copied before the thread starts, so later changes to pushToken or streamId don't affect
		// this request; without a token nothing is sent and pushServerRegistered keeps its value.
		final String token = pushToken;
		final Integer stream = streamId;
		if (token == null) return;
		new Thread() {
			@Override
			public void run() {
				// Set from the worker thread, and true only for a 200 answer.
				pushServerRegistered = serviceJSON.parseResponse(serviceJSON.registerPush(stream, token));
			}
		}.start();
	}

	public void unregisterDevice() {
		final String token = pushToken;
		// Cleared before the token check, so the flag drops even when there is no token to
		// unregister; the service's answer is ignored.
		pushServerRegistered = false;
		if (token == null) return;
		new Thread() {
			@Override
			public void run() {
				serviceJSON.unregisterPush(token);
			}
		}.start();
	}

	public void addThumbToQueue(String url) {
		thumbQueue.add(url);
	}

	public void sendNotification(String ticker, String title, String text) {
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, Act_Main.class),
				PendingIntent.FLAG_IMMUTABLE);
		// Each call posts under a new id counting up from 1, so notifications stack instead of
		// replacing one another; tapping one opens Act_Main and removes it.
		Notification n = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(++notificationId, n);
	}
}
