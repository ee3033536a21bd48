/*
 * Reads the gate, PLC diagnostic and open-time setting entities from the Home Assistant REST API,
 * builds a Gate.Reading from them through Telemetry.fromStates, and posts open or close commands.
 * read() shares one 4 s budget across its GETs and caches the setting between calls. send() checks
 * the controls flag and the deadline before building the request and again when the body is
 * written. The shared client is built without retries or redirects.
 */
package es.branelor.widgets.gate;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

/** Minimal Home Assistant REST client with one strict bounded request per user action. */
public final class HomeAssistant implements Gate.Source {

    public static final String ORIGIN = "https://homeassistant.example";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private record State(JSONObject data, double serverTime) {}
    /** The API returned no usable state for the requested entity. */
    public static final class BadSnapshot extends IOException {}
    /** Home Assistant rejected the token. */
    public static final class AccessDenied extends IOException {}

    /**
     * get replaces the 4 s call timeout with the time left before its own deadline. send keeps the
     * client's limits.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(4, TimeUnit.SECONDS)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();
    private final String token;
    private final LongSupplier clock;
    private final BooleanSupplier controls;
    /**
     * Holds the last setting snapshot and the clock time it was fetched. An empty object counts as
     * not cached.
     */
    private JSONObject setting;
    private long settingAt;

    public HomeAssistant(String token, LongSupplier clock, BooleanSupplier controls) {
        this.token = token; this.clock = clock; this.controls = controls;
    }

    private Request.Builder request(String pathAndQuery) {
        // The "inca.origin" system property points the client at another Home Assistant.
        return new Request.Builder()
                .url(System.getProperty("inca.origin", ORIGIN) + "/api/" + pathAndQuery)
                .header("Authorization", "Bearer " + token)
                .header("Cache-Control", "no-cache, no-store");
    }

    /**
     * Each GET gets only the time left before its deadline. A deadline that has already passed
     * fails before any network call.
     */
    private State get(String entity, long deadline) throws IOException, JSONException {
        long timeout = deadline - clock.getAsLong();
        if (timeout <= 0) throw new IOException();
        Call call = HTTP.newCall(request("states/" + entity).get().build());
        call.timeout().timeout(timeout, TimeUnit.MILLISECONDS);
        try (Response r = call.execute()) {
            // A missing gate entity is treated as an unavailable cover.
            if (r.code() == 404 && entity.equals(Telemetry.ENTITY)) {
                // The synthesized state carries server time 0, and its state text matches no
                // phase, so parse reports the gate as unavailable.
                return new State(new JSONObject().put("entity_id", entity)
                        .put("state", "unavailable"), 0);
            }
            if (r.code() == 401 || r.code() == 403) throw new AccessDenied();
            if (!r.isSuccessful() || r.body() == null) throw new BadSnapshot();
            Date serverDate = r.headers().getDate("Date");
            // Server time only counts when it agrees with the local clock and the response is uncached.
            boolean trustedServerTime = serverDate != null
                    && Math.abs(serverDate.getTime() - System.currentTimeMillis()) <= 5_000
                    && "0".equals(r.header("Age", "0"));
            // Date has whole-second resolution, so adding 1 s takes the latest time the server
            // could have meant, which makes the scan age derived in Telemetry.parse err large. A
            // value of 0 marks untrusted time, and parse rejects it.
            return new State(new JSONObject(r.body().string()),
                    trustedServerTime ? serverDate.getTime() / 1000.0 + 1.0 : 0);
        }
    }

    /**
     * Auxiliary entities are kept only with trusted server time. An untrusted, failed, denied or
     * malformed fetch yields an empty object, which Telemetry treats as absent data.
     */
    private JSONObject auxiliary(String entity, long deadline) {
        try {
            State s = get(entity, deadline);
            if (s.serverTime() > 0) return s.data();
        } catch (IOException | JSONException e) {
            // Missing diagnostics yield an empty object.
        }
        return new JSONObject();
    }

    @Override public Gate.Reading read() throws IOException {
        long started = clock.getAsLong();
        long deadline = started + 4_000L;
        try {
            // Refetched when absent, empty or at least 15 s old, so an empty result is tried again
            // on the next read.
            if (setting == null || setting.length() == 0
                    || started - settingAt >= 15_000) {
                setting = auxiliary(Telemetry.SETTING, deadline);
                settingAt = started;
            }
            // Fetched on every read. If the auxiliaries use up the budget, the gate still gets 2.5
            // s: a read started at 0 whose auxiliaries finish at 3000 gives the gate a deadline of
            // max(4000, 5500) = 5500.
            JSONObject diagnostic = auxiliary(Telemetry.DIAGNOSTIC, deadline);
            // The gate entity keeps a minimum time budget of its own.
            State gate = get(Telemetry.ENTITY,
                    Math.max(deadline, clock.getAsLong() + 2_500));
            // Passing both local start and end times lets request lag count against freshness in
            // Telemetry.parse.
            return Telemetry.fromStates(gate.data(), diagnostic, setting,
                    gate.serverTime(), started, clock.getAsLong());
        } catch (JSONException e) {
            // JSON errors from the gate body or from building telemetry become BadSnapshot.
            // IOExceptions from the gate GET propagate unchanged.
            throw new BadSnapshot();
        }
    }

    /**
     * REFRESH has no service and is rejected.
     */
    static String service(Gate.Action a) {
        switch (a) {
            case OPEN: return "services/cover/open_cover";
            case CLOSE: return "services/cover/close_cover";
            default: throw new IllegalArgumentException();
        }
    }

    /** One-shot body targeting the gate entity, rechecked right before it is written. */
    static RequestBody singleCommand(BooleanSupplier valid) {
        RequestBody body = RequestBody.create(
                "{\"entity_id\":\"" + Telemetry.ENTITY + "\"}", JSON);
        // The flag lets only the first writeTo through, and only while valid still holds. Any
        // other write throws, so the request fails without a body.
        return new RequestBody() {
            private final AtomicBoolean consumed = new AtomicBoolean();
            @Override public MediaType contentType() { return JSON; }
            @Override public long contentLength() throws IOException {
                return body.contentLength();
            }
            @Override public void writeTo(BufferedSink sink) throws IOException {
                if (!consumed.compareAndSet(false, true) || !valid.getAsBoolean()) {
                    throw new IOException();
                }
                body.writeTo(sink);
            }
            // Marking the body one-shot tells OkHttp never to replay it.
            @Override public boolean isOneShot() { return true; }
        };
    }

    /**
     * allowed is checked here and again inside writeTo, so a control switched off or a deadline
     * passed while connecting stops the body. Any non-2xx answer becomes an IOException.
     */
    @Override public void send(Gate.Action action, long deadline) throws IOException {
        BooleanSupplier allowed = () -> controls.getAsBoolean()
                && clock.getAsLong() < deadline;
        if (!allowed.getAsBoolean()) throw new IOException();
        Request request = request(service(action)).post(singleCommand(allowed)).build();
        try (Response r = HTTP.newCall(request).execute()) {
            if (!r.isSuccessful()) throw new IOException();
        }
    }
}
