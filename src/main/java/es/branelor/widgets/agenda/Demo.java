/*
 * Simulates the agenda server for two demo accounts using data kept in memory. It keeps tasks in
 * insertion order and records each applied operation as a receipt. It can save its state to JSON
 * and rebuild itself from that JSON. exchange applies a batch of operations with ownership,
 * version and replay checks. It then returns the account's visible tasks in the same shape
 * AgendaHttp validates: schema 1, an account, a users object and a tasks array.
 */
package es.branelor.widgets.agenda;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Demo {
  static final String A = "demo-a";
  static final String B = "demo-b";
  static final String PLAN =
      "{\"steps\":[{\"id\":\"s1\",\"text\":\"Ordenar el escritorio\","
          + "\"done\":false,\"items\":[\n"
          + "{\"id\":\"i1\",\"text\":\"Clasificar carpetas\",\"done\":false},\n"
          + "{\"id\":\"i2\",\"text\":\"Comprar sobres\",\"done\":true}]},\n"
          + "{\"id\":\"s2\",\"text\":\"Revisar el calendario\",\"done\":false}]}";

  private final Map<String, Task> all = new LinkedHashMap<>();
  /**
   * Entries are the account, a colon and the operation key. They let a resent operation be skipped
   * instead of applied twice.
   */
  private final Set<String> receipts = new HashSet<>();

  Demo(String saved) {
    // Empty saved state seeds five tasks for account A: four for today, one already done, and one
    // with no date.
    if (saved.isEmpty()) {
      LocalDate today = Task.today();
      seed("Recoger el paquete", today.toString(), "09:30", true);
      seed("Preparar la reunión", today.toString(), "11:00", false);
      seed("Paseo por el parque", today.toString(), "18:30", false);
      seed("Regar las plantas", today.toString(), "", false);
      // An undated seed must stay not-done, because marking it done would parse an empty date.
      seed("Organizar fotos", "", "", false);
      return;
    }
    JSONObject value = Json.parse(saved);
    JSONArray tasks = value.optJSONArray("tasks");
    for (int index = 0; index < tasks.length(); index++) {
      Task task = Task.decode(tasks.optJSONObject(index));
      all.put(task.id(), task);
    }
    JSONArray keys = value.optJSONArray("keys");
    for (int index = 0; index < keys.length(); index++) receipts.add(keys.optString(index));
  }

  private void seed(String title, String date, String time, boolean done) {
    Task task = Task.create(title, date, Demo.A);
    Journal.apply(all, A, task.put(title, date, time, "once", 0));
    if (done) Journal.apply(all, A, task.check(LocalDate.parse(date), true));
  }

  String save() {
    JSONArray tasks = new JSONArray();
    for (Task task : all.values()) tasks.put(task.encode());
    return Json.obj("tasks", tasks, "keys", new JSONArray(receipts)).toString();
  }

  JSONObject exchange(String account, List<JSONObject> operations) {
    // Each operation is checked and applied in turn. If one throws, those before it stay applied
    // with receipts, so a retry of the batch skips them.
    if (!Demo.A.equals(account) && !Demo.B.equals(account)) throw new SecurityException();
    for (JSONObject operation : operations) {
      String key = account + ":" + Json.required(operation, "key");
      if (receipts.contains(key)) continue;
      Task current = all.get(Journal.target(operation));
      // A task owned by another account may be changed only by a check operation from the account
      // it is shared with.
      if (current != null
          && !current.owner().equals(account)
          && (!"check".equals(operation.optString("op"))
              || !current.shared().equals(account))) {
        throw new SecurityException();
      }
      // Reject operations based on a stale task version.
      if (operation.has("base")
          && operation.optInt("base") != (current == null ? 0 : current.version())) {
        throw new IllegalStateException();
      }
      Journal.apply(all, account, operation);
      receipts.add(key);
    }
    JSONArray visible = new JSONArray();
    for (Task task : all.values()) {
      // An account sees only the tasks it owns or that are shared with it.
      if (account.equals(task.owner()) || account.equals(task.shared())) visible.put(task.encode());
    }
    return Json.obj(
        "schema",
        1,
        "account",
        account,
        "users",
        Json.obj(Demo.A, "Cuenta A", Demo.B, "Cuenta B"),
        "tasks",
        visible,
        "can_delete",
        true);
  }
}
