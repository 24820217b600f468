/*
 * Talks to the members' service. Each named call hands its call name and field pairs to post. post
 * builds a URL-encoded form, puts session_key first when asked, and sends it to the serviceURL
 * setting plus "/" plus the call, returning the raw body. parseResponse turns a body into pass or
 * fail and records whether the service answered 401, which the screens read afterwards through
 * sessionExpired. userName is set at sign-in, and sessionExpired is overwritten by each parse of a
 * readable answer.
 */
package com.melvorio.app.richdad.services;

import com.melvorio.app.richdad.App_RichDad;
import com.melvorio.tools.JSONAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The members' web service: each call posts its form fields to serviceURL/call and returns the
 * JSON answer as text, or null when the service can't be reached. Every call but login and
 * resetPassword carries the session key.
 */
public class ServiceJSON {

	public App_RichDad app;
	public String userName = "";
	/**
	 * Reflects only the most recent readable answer that was parsed, whichever thread parsed it.
	 */
	public boolean sessionExpired = false;

	public ServiceJSON(App_RichDad app) {
		this.app = app;
	}

	/** True when the answer's apiResponseCode is 200; a 401 marks the session expired. */
	public boolean parseResponse(String response) {
		JSONAdapter j = new JSONAdapter(app);
		// A null or non-JSON body returns false and leaves sessionExpired as it was.
		return j.stringToArray(response) && parseResponse(j);
	}

	public boolean parseResponse(JSONAdapter response) {
		if (response == null) return false;
		String code = response.getJSONString("apiResponseCode");
		// The code is read as text, so a numeric 401 in the JSON matches as well.
		sessionExpired = "401".equals(code);
		return "200".equals(code);
	}

	public String login(String username, String password) {
		return post("login", false, "username", username, "password", password);
	}

	public String checkSession(String sessionKey) {
		// The key goes as an ordinary field here, not through withSession.
		return post("checkSession", false, "session_key", sessionKey);
	}

	public String getLiveStreams() {
		return post("getLiveStreams", true);
	}

	public String getReplays() {
		return post("getReplays", true);
	}

	public String getBonusVideos() {
		return post("getBonusVideos", true);
	}

	public String getEventMetaData(Integer eventId) {
		return post("getEventMetaData", true, "event_id", eventId);
	}

	public String getEventAds(Integer eventId, String screenSize) {
		return post("getEventAds", true, "event_id", eventId, "screen_size", screenSize);
	}

	public String getAllPushMessages(Integer streamId) {
		return post("getAllPushMessages", true, "stream_id", streamId);
	}

	public String getArchivedPushMessages(Integer mediaId) {
		return post("getArchivedPushMessages", true, "media_id", mediaId);
	}

	public String getLastControlPush(Integer streamId) {
		return post("getLastControlPush", true, "stream_id", streamId);
	}

	public String getLiveControlPush(Integer streamId) {
		return post("getLiveControlPush", true, "stream_id", streamId);
	}

	public String getPrerollControlPush(Integer streamId) {
		return post("getPrerollControlPush", true, "stream_id", streamId);
	}

	public String sendPush(Integer streamId, String group, String code, String payload) {
		return post("sendPush", true, "stream_id", streamId, "group", group, "code", code, "payload", payload);
	}

	public String registerPush(Integer streamId, String pushToken) {
		return post("registerPush", true, "stream_id", streamId, "push_token", pushToken);
	}

	public String unregisterPush(String pushToken) {
		return post("unregisterPush", true, "push_token", pushToken);
	}

	public String resetPassword(String email) {
		return post("resetPassword", false, "email", email);
	}

	public String submitLead(String fname, String lname, String email, String phone, String zip, String country, String agent) {
		return post("submitLead", true, "fname", fname, "lname", lname, "email", email, "phone", phone, "zip", zip,
				"country", country, "agent", agent);
	}

	public String submitFormViewLead(String fname, String lname, String email, String phone, String zip, String country,
			String agent, String adToken) {
		return post("submitFormViewLead", true, "fname", fname, "lname", lname, "email", email, "phone", phone,
				"zip", zip, "country", country, "agent", agent, "ad_token", adToken);
	}

	/** Posts the name/value pairs as a form to the call and returns the answer, null on failure. */
	public String post(String call, boolean withSession, Object... fields) {
		try {
			StringBuilder form = new StringBuilder();
			// String concatenation turns a null key into the text "null" instead of throwing.
			if (withSession) form.append("session_key=").append(URLEncoder.encode("" + app.sessionKey, "UTF-8"));
			// Fields come as name, value pairs, and i + 1 < length drops a trailing unpaired name.
			// E.g. ("event_id", 12, "screen_size", "LARGE") with a session gives
			// session_key=K&event_id=12&screen_size=LARGE.
			for (int i = 0; i + 1 < fields.length; i += 2) {
				if (form.length() > 0) form.append('&');
				// Names go in unencoded; values, Integers included through "" +, are URL-encoded
				// as UTF-8, and a null value becomes "null".
				form.append(fields[i]).append('=').append(URLEncoder.encode("" + fields[i + 1], "UTF-8"));
			}
			// With no serviceURL setting the address is just "/call", which has no protocol, so
			// new URL throws a MalformedURLException (an IOException) and null is returned.
			HttpURLConnection conn = (HttpURLConnection) new URL(app.prefs.getString("serviceURL", "") + "/" + call).openConnection();
			// Connecting may take up to 15 s and each read up to 30 s; a timeout throws, and null
			// is returned.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Turning on output makes HttpURLConnection send a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			// For status 400 and above the error body is read instead, so a JSON error answer such
			// as a 401 still reaches parseResponse; getErrorStream may be null, which gives null.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) return null;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream s = in) {
				byte[] buf = new byte[4096];
				// read returns -1 at the end of the stream; the > 0 test also stops on a zero-byte
				// read.
				for (int n; (n = s.read(buf)) > 0;) body.write(buf, 0, n);
			} finally {
				// disconnect runs after the body is read, even when reading throws.
				conn.disconnect();
			}
			return body.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
}
