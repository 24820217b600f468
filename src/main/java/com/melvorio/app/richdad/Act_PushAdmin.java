/*
 * Lets an admin send a CONTROL push to one live stream. The spinner lists app.liveStreams by
 * title, and sendControl maps the pressed button's id to an action code. The post runs on a
 * background thread, which sets success and messages sendHandler. On the main thread the handler
 * returns to sign-in when the service reported an expired session, and otherwise shows a toast.
 */
package com.melvorio.app.richdad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import com.melvorio.tools.SpinJSONAdapter;

import org.json.JSONObject;

/**
 * Admin push control: sends a CONTROL push (preroll, break, lunch, post video, end of day, end of
 * event) to the live stream picked in the spinner.
 */
public class Act_PushAdmin extends Ancestor_Activity {

	public Spinner pushTargetSpinner;
	public boolean success = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_admin);

		// The spinner reads the live-streams array already loaded into the app, so it is empty
		// when nothing was fetched.
		SpinJSONAdapter streams = new SpinJSONAdapter(this, android.R.layout.simple_spinner_item, app.liveStreams.jsonArray);
		streams.setNameField("title");
		pushTargetSpinner = (Spinner) findViewById(R.id.pushTargetSpinner);
		pushTargetSpinner.setAdapter(streams);
	}

	public void sendControl(View button) {
		final String code;
		switch (button.getId()) {
		case R.id.prerollButton: code = Push.ACTION_PREROLL; break;
		case R.id.breakButton: code = Push.ACTION_BREAK; break;
		case R.id.lunchButton: code = Push.ACTION_LUNCH; break;
		case R.id.postEventButton: code = Push.ACTION_POSTVIDEO; break;
		case R.id.endDayButton: code = Push.ACTION_ENDDAY; break;
		// Any id not listed above sends ACTION_ENDEVENT.
		default: code = Push.ACTION_ENDEVENT;
		}
		JSONObject stream = (JSONObject) pushTargetSpinner.getSelectedItem();
		// With an empty stream list nothing is selected, so no push is sent and no toast is shown.
		if (stream == null) return;
		// optInt gives 0 when the row has no stream_id.
		final Integer streamId = stream.optInt("stream_id");
		new Thread() {
			@Override
			public void run() {
				// The payload is empty; parseResponse also sets sessionExpired, which the handler
				// reads next.
				success = app.serviceJSON.parseResponse(app.serviceJSON.sendPush(streamId, Push.CONTROL, code, ""));
				sendHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	public Handler sendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only a failed send with a 401 answer leaves this screen; a failure with any other
			// code just shows the toast.
			if (!success && app.serviceJSON.sessionExpired) {
				sessionExpired();
			} else {
				Toast.makeText(app, success ? "Push sent." : "The push could not be sent.", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
