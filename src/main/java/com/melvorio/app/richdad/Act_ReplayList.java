/*
 * Shows the past events held in app.replays, fetching them on the first start or from the refresh
 * menu item. threadGetReplays shows a progress dialog and calls app.getReplays on a background
 * thread. eventHandler then sets the list adapter, returns to sign-in on an expired session, or
 * shows an error. A tapped row is parsed into a ReplayEvent and stored in app.pastEvent, and
 * Act_MediaPlayer is started with that event's intent.
 */
package com.melvorio.app.richdad;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import org.json.JSONObject;

/**
 * Lists the past events (replays) from app.replays; a tap plays the replay in Act_MediaPlayer.
 */
public class Act_ReplayList extends Ancestor_ListActivity {
	/**
	 * Set by the loading thread before it messages eventHandler.
	 */
	public boolean success = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.replaylist);

		final ListView list = (ListView) findViewById(android.R.id.list);
		list.setClickable(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The rows are JSONObjects because the replays adapter's getItem returns
				// getItemObject.
				JSONObject o = (JSONObject) list.getItemAtPosition(position);
				ReplayEvent re = new ReplayEvent(app, act);
				re.parseJSONObject(o);
				// the player takes its event from app.pastEvent
				app.pastEvent = re;
				startActivity(re.getIntent(Act_MediaPlayer.class));
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// This session is started here and ended in onStop, so both sides check the same useFlurry
		// flag.
		if (app.useFlurry) {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			FlurryAgent.setUserId(app.serviceJSON.userName);
		}
		// rowCount stays 0 until a load succeeds, so each start retries the fetch until then;
		// after that the cached rows are shown without a network call.
		if (app.replays.rowCount < 1) threadGetReplays();
		else fillList();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (app.useFlurry) {
			FlurryAgent.onEndSession(this);
		}
	}

	public void fillList() {
		// The same shared adapter is set each time; after a refresh it already holds the new
		// array, because loadRows swaps the rows inside it.
		setListAdapter(app.replays);
	}

	/** Loads the replays in a background thread; does nothing without a network. */
	public void threadGetReplays() {
		if (app.netTools.isNetworkAvailable()) {
			app.pd = new ProgressDialog(this);
			app.pd.setIndeterminate(true);
			app.pd.setMessage("Loading Past Events...");
			app.pd.show();
			new Thread() {
				@Override
				public void run() {
					success = app.getReplays();
					eventHandler.sendEmptyMessage(0);
				}
			}.start();
		}
	}

	public Handler eventHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The dialog lives on app.pd, the field every screen's loading dialog uses.
			if (app.pd.isShowing()) app.pd.dismiss();
			if (success) {
				fillList();
			} else if (app.serviceJSON.sessionExpired) {
				sessionExpired();
			} else {
				Toast.makeText(app, "An error occurred while loading the past events.  Please try again soon.", Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		getMenuInflater().inflate(R.menu.refresh, m);
		// super adds the settings item after the refresh item.
		return super.onCreateOptionsMenu(m);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem i) {
		// Refresh reloads even when rows are already cached; other items go to the base class's
		// menu handling.
		if (i.getItemId() == R.id.menu_refresh) {
			threadGetReplays();
			return true;
		}
		return super.onOptionsItemSelected(i);
	}
}
