/*
 * Signs the member in. login reads the two fields, shows a progress dialog, and posts them through
 * app.serviceJSON on a background thread; on a 200 answer it copies the session key, member rows,
 * build number and update-notice flag into the shared app. loginHandler then runs on the main
 * thread and dismisses the dialog. It either opens Act_Main and closes this screen, or shows the
 * answer's apiMessage. The worker thread and the handler share the response and success fields, so
 * the worker sets both before it sends the message.
 */
package com.melvorio.app.richdad;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melvorio.tools.JSONAdapter;

/**
 * Sign-in screen, the launcher: checks the member's name and password with the service, keeps the
 * session and the member's details on app, and opens the home screen.
 */
public class Act_Login extends Ancestor_Activity {

	public EditText userNameText;
	public EditText passwordText;
	public JSONAdapter response;
	/**
	 * Written by the worker thread before it sends the message and read by loginHandler
	 * afterwards; it stays false when the answer isn't JSON or its code isn't 200.
	 */
	public boolean success = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serverlogin);

		userNameText = (EditText) findViewById(R.id.loginBoxUserName);
		passwordText = (EditText) findViewById(R.id.loginBoxPassword);
	}

	public void login(View v) {
		final String userName = userNameText.getText().toString();
		final String password = passwordText.getText().toString();

		app.pd = new ProgressDialog(this);
		app.pd.setIndeterminate(true);
		app.pd.setMessage("Signing In...");
		app.pd.show();

		new Thread() {
			@Override
			public void run() {
				response = new JSONAdapter(app);
				// The && skips parseResponse when stringToArray fails, e.g. on a null answer from
				// an unreachable service, so success is false and no session field is touched.
				success = response.stringToArray(app.serviceJSON.login(userName, password))
						&& app.serviceJSON.parseResponse(response);
				if (success) {
					app.serviceJSON.userName = userName;
					app.sessionKey = response.getJSONString("session_key");
					// The member's details are the array or object under "user" in the answer's
					// first row, or null when there is none.
					app.userData = response.getJSONAdapter(response, "user");
					app.currentBuild = response.getJSONInt("current_build");
					app.versionNotifyYN = response.getJSONString("version_notify_yn");
					app.loggedIn = true;
				}
				// Sent on both outcomes so the progress dialog is always dismissed.
				loginHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Built while the screen is constructed on the main thread, so handleMessage runs there and
	 * may touch views and start screens.
	 */
	public Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (app.pd.isShowing()) app.pd.dismiss();
			if (success) {
				startActivity(new Intent(act, Act_Main.class));
				// finish takes sign-in off the back stack, so Back from the home screen does not
				// return here.
				finish();
			} else {
				// A missing key gives "" and a response with no rows gives null; both fall back to
				// the generic message.
				String message = response.getJSONString("apiMessage");
				Toast.makeText(app, message == null || message.length() == 0
						? "Unable to sign in.  Please check your connection and try again." : message,
						Toast.LENGTH_LONG).show();
			}
		}
	};

	public void forgotPassword(View v) {
		startActivity(new Intent(this, Act_ForgotPassword.class));
	}
}
