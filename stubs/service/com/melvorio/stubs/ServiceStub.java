// A stand-in for the members' web service, used by tests and the start command; it serves the data in service_data.json.
package com.melvorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStub {

    /** The loaded data file; tests may change rows before the app asks for them. */
    public final JSONObject data;
    /** Session keys handed out by login. Clear it to expire every session. */
    public final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Leads sent with submitLead / submitFormViewLead (the latter with ad_token), as their form fields. */
    public final List<Map<String, String>> leads = new CopyOnWriteArrayList<>();
    /** E-mail addresses a password reset was issued for. */
    public final List<String> resetEmails = new CopyOnWriteArrayList<>();
    /** push_token -> stream_id, from registerPush until unregisterPush. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** stream_id -> its pushes, oldest first: push_id, stream_id, group, code, payload, sent_at (epoch ms). */
    public final Map<String, List<Map<String, String>>> pushes = new ConcurrentHashMap<>();
    /** What login reports; start from the data file, tests may change them. */
    public volatile int currentBuild;
    public volatile String versionNotifyYN;
    /** How long each answer waits before it is sent; a test sets it to see who waits for the answer. */
    public volatile long delayMillis;

    private final AtomicInteger nextPushId = new AtomicInteger(1);
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    private ServiceStub(JSONObject data) {
        this.data = data;
        currentBuild = data.optInt("current_build", 1);
        versionNotifyYN = data.optString("version_notify_yn", "N");
        JSONArray seeds = data.optJSONArray("pushes");
        long now = System.currentTimeMillis();
        for (int i = 0; seeds != null && i < seeds.length(); i++) {
            JSONObject p = seeds.optJSONObject(i);
            addPush(p.optString("stream_id"), p.optString("group"), p.optString("code"), p.optString("payload"),
                    now - p.optLong("seconds_ago") * 1000L);
        }
    }

    /** Loads service_data.json from the classpath root and serves it on 127.0.0.1:port (0: any free port). */
    public static ServiceStub start(int port) {
        try (InputStream in = ServiceStub.class.getResourceAsStream("/service_data.json")) {
            if (in == null) throw new IllegalStateException("service_data.json is not on the classpath");
            ServiceStub stub = new ServiceStub(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
            stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            stub.executor = Executors.newCachedThreadPool();
            stub.server.setExecutor(stub.executor);
            stub.server.createContext("/", stub::handle);
            stub.server.start();
            return stub;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("service stand-in failed to start: " + e, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Adds a push to its stream and returns its push_id. */
    public int addPush(String streamId, String group, String code, String payload, long sentAt) {
        int id = nextPushId.getAndIncrement();
        Map<String, String> row = new HashMap<>();
        row.put("push_id", String.valueOf(id));
        row.put("stream_id", streamId);
        row.put("group", group);
        row.put("code", code);
        row.put("payload", payload);
        row.put("sent_at", String.valueOf(sentAt));
        pushes.computeIfAbsent(streamId, k -> new CopyOnWriteArrayList<>()).add(Collections.unmodifiableMap(row));
        return id;
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject out;
        try {
            Thread.sleep(delayMillis);
            String path = ex.getRequestURI().getPath();
            String call = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> f = parseForm(ex.getRequestURI().getRawQuery());
            f.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            out = answer(call, f);
        } catch (Exception e) {
            out = reply("500", "Server error: " + e);
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private JSONObject answer(String call, Map<String, String> f) throws JSONException {
        if (call.equals("login")) return login(f.get("username"), f.get("password"));
        if (call.equals("resetPassword")) return resetPassword(f.get("email"));
        String key = f.get("session_key");
        if (key == null || !sessions.contains(key)) return reply("401", "Your session has expired. Please sign in.");
        String streamId = f.getOrDefault("stream_id", "");
        switch (call) {
            case "checkSession": return reply("200", "Session is valid.");
            case "getLiveStreams": return reply("200", "OK").put("streams", rows("events"));
            case "getReplays": return reply("200", "OK").put("replays", rows("replays"));
            case "getBonusVideos": return reply("200", "OK").put("videos", rows("bonus_videos"));
            case "getEventMetaData": {
                JSONObject meta = data.optJSONObject("metadata").optJSONObject(f.getOrDefault("event_id", ""));
                if (meta == null) return reply("404", "No event with that id.");
                return reply("200", "OK").put("details", meta.optJSONObject("details"))
                        .put("agenda", meta.optJSONArray("agenda")).put("speakers", meta.optJSONArray("speakers"));
            }
            case "getEventAds": {
                String eventId = f.getOrDefault("event_id", "");
                if (findRow("events", "event_id", eventId) == null) return reply("404", "No event with that id.");
                JSONArray ads = data.optJSONObject("ads").optJSONArray(eventId);
                return reply("200", "OK").put("ads", ads == null ? new JSONArray() : ads);
            }
            case "getArchivedPushMessages": {
                JSONArray msgs = data.optJSONObject("archived").optJSONArray(f.getOrDefault("media_id", ""));
                return reply("200", "OK").put("pushMessages", msgs == null ? new JSONArray() : msgs);
            }
            case "getAllPushMessages": {
                if (!knownStream(streamId)) return reply("404", "No stream with that id.");
                JSONArray msgs = new JSONArray();
                List<Map<String, String>> list = new ArrayList<>(pushes.getOrDefault(streamId, new ArrayList<>()));
                list.sort((a, b) -> Long.compare(Long.parseLong(b.get("sent_at")), Long.parseLong(a.get("sent_at"))));
                for (Map<String, String> p : list) {
                    if (p.get("group").equals("MESSAGE")) {
                        msgs.put(new JSONObject().put("push_id", Integer.parseInt(p.get("push_id"))).put("payload", p.get("payload")));
                    }
                }
                return reply("200", "OK").put("pushMessages", msgs);
            }
            case "getLastControlPush": return newestPush(streamId, "CONTROL", null, "lastControl");
            case "getLiveControlPush": return newestPush(streamId, null, "LIVE", "pushMessage");
            case "getPrerollControlPush": return newestPush(streamId, null, "PREROLL", "pushMessage");
            case "sendPush": {
                String group = f.getOrDefault("group", ""), code = f.getOrDefault("code", "");
                if (!knownStream(streamId)) return reply("404", "No stream with that id.");
                if (group.isEmpty() || code.isEmpty()) return reply("400", "A push needs a group and a code.");
                int id = addPush(streamId, group, code, f.getOrDefault("payload", ""), System.currentTimeMillis());
                return reply("200", "Push sent.").put("push_id", id);
            }
            case "registerPush": {
                String token = f.getOrDefault("push_token", "");
                if (token.isEmpty() || !knownStream(streamId)) return reply("400", "A push token and a known stream_id are needed.");
                pushTokens.put(token, streamId);
                return reply("200", "Device registered.");
            }
            case "unregisterPush": {
                String token = f.getOrDefault("push_token", "");
                if (pushTokens.remove(token) == null) return reply("404", "That device is not registered.");
                return reply("200", "Device unregistered.");
            }
            case "submitLead":
            case "submitFormViewLead": {
                String[] keys = call.equals("submitLead")
                        ? new String[] {"fname", "lname", "email", "phone", "zip", "country", "agent"}
                        : new String[] {"fname", "lname", "email", "phone", "zip", "country", "agent", "ad_token"};
                Map<String, String> lead = new HashMap<>();
                for (String k : keys) lead.put(k, f.getOrDefault(k, ""));
                if (lead.get("fname").isEmpty() || lead.get("lname").isEmpty() || !lead.get("email").contains("@")) {
                    return reply("400", "A lead needs a first name, a last name and a valid e-mail address.");
                }
                leads.add(Collections.unmodifiableMap(lead));
                return reply("200", "Thank you, your information was received.");
            }
            default: return reply("404", "Unknown call: " + call);
        }
    }

    private JSONObject login(String username, String password) throws JSONException {
        JSONObject m = findRow("members", "username", username == null ? "" : username.trim());
        if (m == null || !m.optString("password").equals(password)) return reply("400", "Invalid username or password.");
        String key = newKey();
        sessions.add(key);
        JSONObject user = new JSONObject();
        for (String k : new String[] {"fname", "lname", "email", "phone", "zip", "country_short"}) user.put(k, m.optString(k));
        return reply("200", "Welcome back.").put("session_key", key).put("user", new JSONArray().put(user))
                .put("current_build", currentBuild).put("version_notify_yn", versionNotifyYN);
    }

    private JSONObject resetPassword(String email) throws JSONException {
        if (email == null || findRow("members", "email", email.trim()) == null) {
            return reply("404", "No member uses that e-mail address.");
        }
        resetEmails.add(email.trim());
        return reply("200", "Password reset instructions were sent to " + email.trim() + ".");
    }

    /** The stream's newest push matching group and/or code, under the given key, with seconds_elapsed. */
    private JSONObject newestPush(String streamId, String group, String code, String key) throws JSONException {
        if (!knownStream(streamId)) return reply("404", "No stream with that id.");
        Map<String, String> best = null;
        for (Map<String, String> p : pushes.getOrDefault(streamId, new ArrayList<>())) {
            if (group != null && !p.get("group").equals(group)) continue;
            if (code != null && !p.get("code").equals(code)) continue;
            if (best == null || Long.parseLong(p.get("sent_at")) >= Long.parseLong(best.get("sent_at"))) best = p;
        }
        if (best == null) return reply("404", "No such push for this stream.");
        long elapsed = (System.currentTimeMillis() - Long.parseLong(best.get("sent_at"))) / 1000L;
        JSONObject row = new JSONObject().put("push_id", Integer.parseInt(best.get("push_id")))
                .put("group", best.get("group")).put("code", best.get("code"))
                .put("payload", best.get("payload")).put("seconds_elapsed", elapsed);
        return reply("200", "OK").put(key, row);
    }

    private boolean knownStream(String streamId) {
        return !streamId.isEmpty() && findRow("events", "stream_id", streamId) != null;
    }

    /** A copy of the named array of the data file. */
    private JSONArray rows(String name) throws JSONException {
        return new JSONArray(data.optJSONArray(name).toString());
    }

    private JSONObject findRow(String array, String key, String value) {
        JSONArray a = data.optJSONArray(array);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optString(key).equalsIgnoreCase(value)) return o;
        }
        return null;
    }

    private String newKey() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static JSONObject reply(String code, String message) {
        try {
            return new JSONObject().put("apiResponseCode", code).put("apiMessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }
}
