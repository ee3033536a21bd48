/*
 * Stand-in for Home Assistant, which can't be had here: a small local server (on MockWebServer)
 * that answers what the app calls. It serves the gate cover, the PLC diagnostic and the open-time
 * setting under /api/states/, carries out /api/services/cover/open_cover and close_cover (the next
 * read reports the new phase and change time), and keeps an agenda behind /api/inca_agenda/v1 that
 * applies a batch of operations and answers with schema 1. Every request needs the bearer token it
 * was made with; another gets 401. Point the app at it with -Dinca.origin=<origin()>.
 */
package es.branelor.widgets.stub;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.internal.http.DatesKt;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HomeAssistantStub extends Dispatcher implements AutoCloseable {
  public static final String ACCOUNT = "casa";
  private static final int HOLD_S = 120;
  private final MockWebServer server = new MockWebServer();
  private final String token;
  /** The gate: open or closed, the time of its last change and, when open, when it closes. */
  private boolean open;
  private double changed = System.currentTimeMillis() / 1000.0 - 60;
  private double closes;
  private int commands;
  private final Map<String, JSONObject> tasks = new LinkedHashMap<>();
  private final Set<String> receipts = new HashSet<>();

  public HomeAssistantStub(String token) throws IOException {
    this.token = token;
    server.setDispatcher(this);
    server.start(java.net.InetAddress.getLoopbackAddress(), 0);
  }

  public String origin() {
    String url = server.url("/").toString();
    return url.substring(0, url.length() - 1);
  }

  /** How many open or close commands were carried out. */
  public synchronized int commands() {
    return commands;
  }

  @Override public void close() throws IOException {
    server.shutdown();
  }

  @Override public synchronized MockResponse dispatch(RecordedRequest request) {
    if (!("Bearer " + token).equals(request.getHeader("Authorization"))) {
      return new MockResponse().setResponseCode(401);
    }
    double now = System.currentTimeMillis() / 1000.0;
    if (open && now >= closes) {
      open = false;
      changed = closes;
    }
    try {
      String path = request.getPath();
      JSONObject body;
      if (path.equals("/api/states/cover.barrera_principal")) {
        body = new JSONObject().put("entity_id", "cover.barrera_principal")
            .put("state", open ? "open" : "closed")
            .put("last_changed", Instant.ofEpochMilli((long) (changed * 1000)).toString())
            .put("attributes", new JSONObject().put("estado_barrera", open ? "abierta" : "cerrada")
                .put("estado", open ? 1 : 0).put("canal", 28).put("simbolo_plc", "Barrera1_abierta")
                .put("contrato", 3).put("estado_pasarela", "ready").put("control_remoto", true)
                .put("supported_features", 3).put("mantener_abierta", false)
                .put("bloqueada_por_intentos", false).put("intentos_fallidos", 0)
                .put("segundos_para_cerrar", open ? (int) Math.ceil(closes - now) : 0));
      } else if (path.equals("/api/states/sensor.plc_casa_inca_luces")) {
        body = new JSONObject().put("entity_id", "sensor.plc_casa_inca_luces").put("state", "ready")
            .put("attributes", new JSONObject().put("ultima_lectura", now)
                .put("enlace_activo", true).put("escritura", true).put("contrato", 3));
      } else if (path.equals("/api/states/number.plc_tiempo_barrera1_abierta")) {
        body = new JSONObject().put("entity_id", "number.plc_tiempo_barrera1_abierta")
            .put("state", HOLD_S + ".0").put("attributes", new JSONObject()
                .put("unit_of_measurement", "s").put("ajuste_plc", "tiempo_barrera1_abierta"));
      } else if (path.startsWith("/api/services/cover/")
          && "cover.barrera_principal".equals(
              new JSONObject(request.getBody().readUtf8()).optString("entity_id"))) {
        // Any path under /api/services/cover/ that doesn't end in /open_cover is treated as a
        // close, whereas Home Assistant runs only the named service.
        boolean opening = path.endsWith("/open_cover");
        // Asking for the phase the gate is already in gets 409 here, whereas Home Assistant
        // accepts the call and leaves it to the integration.
        if (opening == open) return new MockResponse().setResponseCode(409);
        open = opening;
        changed = now;
        closes = now + HOLD_S;
        commands++;
        // The service call answers an empty JSON object, whereas Home Assistant answers with a
        // JSON array of the states that changed.
        body = new JSONObject();
      } else if (path.equals("/api/inca_agenda/v1")) {
        String sent = request.getBody().readUtf8();
        if (!sent.isEmpty()) {
          JSONArray operations = new JSONObject(sent).getJSONArray("operations");
          for (int i = 0; i < operations.length(); i++) {
            if (!apply(operations.getJSONObject(i))) return new MockResponse().setResponseCode(409);
          }
        }
        body = new JSONObject().put("schema", 1).put("account", ACCOUNT).put("can_delete", true)
            .put("users", new JSONObject().put(ACCOUNT, "Casa").put("invitada", "Invitada"))
            .put("tasks", new JSONArray(tasks.values()));
      } else {
        return new MockResponse().setResponseCode(404);
      }
      return new MockResponse().setHeader("Date", DatesKt.toHttpDateString(new Date()))
          .setHeader("Content-Type", "application/json").setBody(body.toString());
    } catch (JSONException malformed) {
      return new MockResponse().setResponseCode(400);
    }
  }

  /** Applies one agenda operation once; false when its base version is out of date. */
  private boolean apply(JSONObject operation) throws JSONException {
    if (!receipts.add(operation.getString("key"))) return true;
    String op = operation.getString("op");
    JSONObject given = operation.optJSONObject("task");
    String id = given != null ? given.getString("id") : operation.getString("id");
    JSONObject task = tasks.get(id);
    int version = task == null ? 0 : task.getInt("version");
    if (operation.has("base") && operation.getInt("base") != version) return false;
    if (op.equals("put")) {
      JSONObject next = new JSONObject(given.toString())
          .put("owner", task == null ? ACCOUNT : task.getString("owner"))
          .put("version", version + 1)
          .put("shared", task == null ? "" : task.getString("shared"))
          .put("completed", task == null ? new JSONArray() : task.getJSONArray("completed"))
          .put("excluded", task == null ? new JSONArray() : task.getJSONArray("excluded"));
      tasks.put(id, next);
    } else if (task != null && op.equals("delete")) {
      tasks.remove(id);
    } else if (task != null && op.equals("share")) {
      task.put("shared", operation.getString("with")).put("version", version + 1);
    } else if (task != null && (op.equals("check") || op.equals("skip"))) {
      Set<String> completed = new HashSet<>();
      JSONArray done = task.getJSONArray("completed");
      for (int i = 0; i < done.length(); i++) completed.add(done.getString(i));
      String day = operation.getString("day");
      if (op.equals("check") && operation.getBoolean("done")) completed.add(day);
      else completed.remove(day);
      task.put("completed", new JSONArray(completed));
      if (op.equals("skip")) {
        task.put("excluded", task.getJSONArray("excluded").put(day)).put("version", version + 1);
      }
    }
    return true;
  }
}
