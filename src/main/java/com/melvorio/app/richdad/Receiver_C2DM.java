/*
 * Handles Google C2DM broadcasts, telling registration responses apart from incoming pushes by the
 * intent action. A new registration id is sent to the server on a background thread and kept in
 * app.pushToken. On unregistration, the stored token is sent for removal. An incoming push of
 * group NOTIFICATION becomes a system notification, subject to the app's alert flags. Any other
 * push is saved on the application object and sent again as an app-private PUSH broadcast. On a
 * dev phone with push notifications on, every step also posts a developer notification.
 */
package com.melvorio.app.richdad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class Receiver_C2DM extends BroadcastReceiver {
	
	public App_RichDad app;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The application object is fetched again on every broadcast; every handler below reads
		// its flags and token from it.
		app = (App_RichDad)context.getApplicationContext();

		// Any action other than these two is ignored.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);
		}
	}

	public void handleRegistration(Context context, Intent intent) {
		String registration = intent.getStringExtra("registration_id"); 
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");

		// This is logged before the checks below, so error and unregistration responses log the
		// text "null" here.
		Log.i("RichDad", "C2DM registration response: " + registration);
		
		if (error != null) {
			// registration failed
			Log.e("RichDad", "C2DM Error: " + error);
			if (app.devPhone  && app.pushNotifications) app.sendNotification("Push registration error", "Developer Push Notification", "Error registering with C2DM push service.");
		} else if (unregistered != null) {
			// unregistration done
			sendUnregistration(app.pushToken);
			Log.i("RichDad", "C2DM Unregistered: " + unregistered);
			if (app.devPhone  && app.pushNotifications) app.sendNotification("Push unregistration was succesful", "Developer Push Notification", "Unregistered from C2DM push service.");
		} else if(registration != null) {
			// registration succeeded: pass the regId on and keep it
			sendRegistration(registration); 
			app.pushToken = registration;
			if (app.devPhone  && app.pushNotifications) app.sendNotification("Push registration was successful", "Developer Push Notification", "Registered with C2DM push service.");
		} 
	}


	public void handleMessage(Context context, Intent intent) {
		Log.i("RichDad", "C2DM Message Received");

		String group, type;
		String title, ticker, payload;
		Integer pushId;

		// Extract the payload from the message
		Bundle extras = intent.getExtras();

		// Concatenating with "" turns a missing extra into the text "null". A push without a group
		// therefore falls to responseHandler, not to the notification branch.
		group = "" + extras.getString("group");
		type = "" + extras.getString("type");
		title = "" + extras.getString("title");
		ticker = "" + extras.getString("ticker");
		payload = "" + extras.getString("payload");
		// A missing or non-numeric push_id reads as 0, the id Push keeps for an unknown push.
		try {
			pushId = Integer.parseInt(extras.getString("push_id"));
		} catch (NumberFormatException e) {
			pushId = 0;
		}

		if (app.devPhone  && app.pushNotifications) app.sendNotification("Push: "+group+" -> "+type, "Developer Push Notification", "New Push: "+group+" -> "+type);

		// A NOTIFICATION whose type is neither MESSAGE nor UPDATE, or whose alert flag is off,
		// produces nothing.
		if (group.contentEquals("NOTIFICATION")) {
			if (type.contentEquals("MESSAGE") && app.alertEvent) {
				app.sendNotification(ticker, title, payload);
			}
			if (type.contentEquals("UPDATE") && app.alertUpdate) {
				app.sendNotification(ticker, title, payload);
			}
		} else {
			responseHandler(group, type, payload, pushId);
		}
	}

	public void sendRegistration(String pushToken) {
		// The server call runs on its own thread so onReceive returns without waiting; its result
		// is not checked. app.streamId is read when the thread runs, not when it is started.
		new Thread() {
			public void run() {
				app.serviceJSON.registerPush(app.streamId, pushToken);
			}
		}.start();
	}

	public void sendUnregistration(String pushToken) {
		new Thread() {
			public void run() {
				app.serviceJSON.unregisterPush(pushToken);
			}
		}.start();
	}
	
	public void responseHandler(String group, String type, String payload, Integer pushId) {

		// Each non-notification push overwrites the previous values, so only the latest one stays
		// readable here.
		app.pushGroup = group;
		app.pushType = type;
		app.pushId = pushId;

		// just send a broadcast...
		Intent msg = new Intent("com.melvorio.app.richdad.PUSH");
		msg.putExtra("group", group);
		msg.putExtra("type", type);
		msg.putExtra("payload", payload);
		msg.putExtra("pushId", pushId);
		// Setting the package limits delivery to receivers inside this app.
		msg.setPackage(app.getPackageName());
		app.sendBroadcast(msg);
	}

}
