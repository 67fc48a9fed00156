// Stand-in for the app's backend server: serves, on this machine, the endpoints the app calls.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Keeps users, one-time codes, API tokens, profiles and tracking logs in memory. Every answer is
 * made from what was sent before. Handlers run on the server's thread; all state is guarded by
 * this object's lock.
 */
public class BackendServer {

    private static class User {
        final String uid = token();
        final String name;
        final String mobile;
        String otp;
        Map<String, String> profile;
        final Map<Long, Integer> log = new TreeMap<>();

        User(String name, String mobile) {
            this.name = name;
            this.mobile = mobile;
        }
    }

    private interface Endpoint {
        void handle(HttpExchange ex) throws IOException, JSONException;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final HttpServer server;
    /** Users by mobile number. */
    private final Map<String, User> users = new HashMap<>();
    /** API token to its user. */
    private final Map<String, User> tokens = new HashMap<>();
    /** Mobile number to the last SMS text sent to it. */
    private final Map<String, String> outbox = new HashMap<>();

    /** Binds to 127.0.0.1 on the given port (0 takes any free port) and starts serving. */
    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("noSmokingregister", this::register);
        route("noSmokingSendOtp", this::sendOtp);
        route("noSmokingVerifyOtp", this::verifyOtp);
        route("nosmoking/saveProfileSettings", this::saveProfile);
        route("nosmoking/updateTrackingLog", this::updateTrackingLog);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String lastSms(String mobile) {
        return outbox.get(mobile);
    }

    /** Saved profile of the user with that number, as verify answers it; null if none. */
    public synchronized Map<String, String> savedProfile(String mobile) {
        Map<String, String> profile = users.get(mobile).profile;
        return profile == null ? null : Map.copyOf(profile);
    }

    /** Smoke counts of the user with that number, by day (epoch millis as sent). */
    public synchronized Map<Long, Integer> trackingLog(String mobile) {
        return Map.copyOf(users.get(mobile).log);
    }

    private void route(String path, Endpoint endpoint) {
        server.createContext("/api/" + path, ex -> {
            try {
                endpoint.handle(ex);
            } catch (JSONException e) {
                send(ex, 400, reply(true, "Bad request"));
            }
        });
    }

    private synchronized void register(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> form = form(ex);
        String mobile = form.get("mobile");
        if (users.containsKey(mobile)) {
            send(ex, 200, reply(true, "Mobile number already registered"));
            return;
        }
        users.put(mobile, new User(form.get("name"), mobile));
        sendSms(users.get(mobile));
        send(ex, 200, reply(false, "Registered, OTP sent"));
    }

    private synchronized void sendOtp(HttpExchange ex) throws IOException, JSONException {
        User user = users.get(form(ex).get("mobile"));
        if (user == null) {
            send(ex, 200, reply(true, "Mobile number not registered"));
            return;
        }
        sendSms(user);
        send(ex, 200, reply(false, "OTP sent"));
    }

    private synchronized void verifyOtp(HttpExchange ex) throws IOException, JSONException {
        JSONObject body = json(ex);
        User user = users.get(body.getString("mobile"));
        if (user == null || user.otp == null || !user.otp.equals(body.getString("otp"))) {
            send(ex, 200, reply(true, "Invalid OTP"));
            return;
        }
        user.otp = null;
        String apiToken = token();
        tokens.put(apiToken, user);
        JSONObject answer = reply(false, "OTP verified")
                .put("jwt", token())
                .put("uid", user.uid)
                .put("user_api_token", apiToken)
                .put("user_name", user.name)
                .put("user_mobile", user.mobile);
        if (user.profile != null) {
            answer.put("user", new JSONObject().put("user_profile", new JSONObject(user.profile)));
        }
        send(ex, 200, answer);
    }

    private synchronized void saveProfile(HttpExchange ex) throws IOException, JSONException {
        JSONObject body = json(ex);
        User user = byUid(body.getString("user_uid"));
        if (user == null) {
            send(ex, 200, reply(true, "Unknown user"));
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Map<String, String> profile = new LinkedHashMap<>();
        for (String key : new String[]{"current_cig_count", "price_per_cig", "time_interval_between_smoke", "target_cig_count"}) {
            profile.put(key, body.getString(key));
        }
        profile.put("smoking_start_date", format.format(new Date(body.getLong("smoking_start_date"))));
        user.profile = profile;
        send(ex, 200, reply(false, "Profile saved"));
    }

    private synchronized void updateTrackingLog(HttpExchange ex) throws IOException, JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        User user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        JSONObject body = json(ex);
        if (user == null || !user.uid.equals(body.getString("user_uid"))) {
            send(ex, 401, reply(true, "Unauthorized"));
            return;
        }
        user.log.put(body.getLong("date"), body.getJSONObject("data").getInt("smoke_count"));
        send(ex, 200, reply(false, "Tracking log updated"));
    }

    private void sendSms(User user) {
        user.otp = String.format(Locale.ENGLISH, "%06d", RANDOM.nextInt(1000000));
        outbox.put(user.mobile, "Your otp " + user.otp);
        System.out.println("SMS to " + user.mobile + ": " + outbox.get(user.mobile));
    }

    private User byUid(String uid) {
        for (User user : users.values()) {
            if (user.uid.equals(uid)) {
                return user;
            }
        }
        return null;
    }

    private static String token() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONObject reply(boolean error, String message) {
        return new JSONObject(Map.of("error", error, "message", message));
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), UTF_8);
    }

    private static JSONObject json(HttpExchange ex) throws IOException, JSONException {
        return new JSONObject(body(ex));
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body(ex).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                fields.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field[1], UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange ex, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend listening on http://127.0.0.1:" + backend.port() + "/");
    }
}
