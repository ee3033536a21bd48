/*
 * Keeps one account's view of a shared agenda in two parts: the last server document, which is
 * checked every time it is decoded, and an ordered outbox of command objects. save writes both
 * parts and load rebuilds them. The local task list is never stored; tasks() replays the outbox
 * over the snapshot through apply, and conflict() runs the same replay to find the first command
 * that would be rejected. accept must be called with each new server document together with the
 * commands that were sent, taken from batch, so the outbox shrinks only once the server has
 * answered.
 */
package es.branelor.widgets.agenda;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Guarda la última instantánea del servidor y una bandeja persistente de cambios pendientes. */
final class Journal {
    final String account;
    /**
     * Commands are kept in the order they were made, because replay and the prefix check in accept
     * both walk the list from front to back.
     */
    private final List<JSONObject> pending = new ArrayList<>();
    /**
     * Rebuilt from the snapshot's users object on each accept; iteration follows the document's
     * key order.
     */
    final Map<String, String> users = new LinkedHashMap<>();
    private JSONObject snapshot;

    Journal(JSONObject first) {
        // The account is read before accept runs, because decode compares every task's owner and
        // sharing against it.
        account = Json.required(first, "account");
        accept(first, List.of());
    }

    static Journal load(String json) {
        JSONObject root = Json.parse(json);
        Journal journal = new Journal(root.optJSONObject("server"));
        JSONArray queue = root.optJSONArray("pending");
        // Pending commands are restored as stored, without the key checks accept performs, so they
        // replay exactly as they were when saved.
        for (int i = 0; i < queue.length(); i++) journal.pending.add(queue.optJSONObject(i));
        return journal;
    }

    String save() {
        return Json.obj("server", snapshot, "pending", new JSONArray(pending)).toString();
    }
    int count() { return pending.size(); }
    boolean canDelete() { return snapshot.optBoolean("can_delete"); }
    /** Como mucho los 100 primeros comandos pendientes. */
    List<JSONObject> batch() { return new ArrayList<>(pending.subList(0, Math.min(100, count()))); }
    void add(JSONObject command) { pending.add(command); }
    static String target(JSONObject command) {
        // A put command carries the id inside its task object; every other command carries it at
        // the top level.
        return command.has("task") ? Json.required(command.optJSONObject("task"), "id") : Json.required(command, "id");
    }

    private Map<String, Task> decode(JSONObject document) {
        // A document with another schema or account, or whose users directory lacks this account,
        // is rejected whole before any task is read.
        if (document.optInt("schema") != 1
                || !account.equals(document.optString("account"))
                || !document.optJSONObject("users").has(account)) throw new SecurityException();
        Map<String, Task> tasks = new LinkedHashMap<>();
        JSONArray array = document.optJSONArray("tasks");
        for (int i = 0; i < array.length(); i++) {
            Task task = Task.decode(array.optJSONObject(i));
            // Cada tarea debe ser nuestra o estar compartida con nosotros.
            if (!account.equals(task.owner()) && !account.equals(task.shared())) {
                throw new SecurityException();
            }
            // A repeated id keeps its first position in the map but holds the last task decoded
            // for it.
            tasks.put(task.id(), task);
        }
        return tasks;
    }

    /** Adopta la instantánea del servidor y retira de la bandeja los comandos ya enviados. */
    void accept(JSONObject incoming, List<JSONObject> sent) {
        // The incoming document is validated first, so a rejected one leaves the outbox and the
        // old snapshot untouched.
        Map<String, Task> remote = decode(incoming);
        // The sent commands must match the head of the outbox key for key. For example, sent keys
        // [a, b] against pending [a, b, c] leave [c], while [b] against the same outbox throws and
        // removes nothing.
        for (int i = 0; i < sent.size(); i++) {
            if (!Json.required(pending.get(i), "key").equals(Json.required(sent.get(i), "key"))) {
                throw new IllegalStateException("outbox");
            }
        }
        pending.subList(0, sent.size()).clear();
        // Tasks that were shared with this account and are missing from the new document have
        // every pending command aimed at them dropped; commands on tasks this account owns are
        // kept.
        if (snapshot != null) {
            Set<String> gone = new HashSet<>();
            for (Task old : decode(snapshot).values()) {
                if (!account.equals(old.owner()) && !remote.containsKey(old.id())) gone.add(old.id());
            }
            pending.removeIf(command -> gone.contains(target(command)));
        }
        snapshot = incoming;
        JSONObject directory = incoming.optJSONObject("users");
        // The directory is cleared first so that names absent from the new document disappear;
        // each value must be a non-blank string.
        users.clear();
        directory.keys().forEachRemaining(key -> users.put(key, Json.required(directory, key)));
    }

    Map<String, Task> tasks() {
        // Decoding afresh on each call gives a private copy, so replaying the outbox never changes
        // the stored snapshot.
        Map<String, Task> copy = decode(snapshot);
        for (JSONObject command : pending) Journal.apply(copy, account, command);
        return copy;
    }

    List<Task> on(LocalDate day) {
        List<Task> visible = new ArrayList<>();
        for (Task task : tasks().values()) if (task.occurs(day)) visible.add(task);
        // The order is open tasks before done ones, timed before untimed, then by time text, then
        // by title ignoring case. For example, an open 09:00 task comes first, then an open
        // untimed one, then a done 08:00 one.
        visible.sort(Comparator.comparing((Task task) -> task.done(day)).thenComparing(task -> task.time().isEmpty())
                .thenComparing(Task::time)
                .thenComparing(Task::title, String.CASE_INSENSITIVE_ORDER));
        return visible;
    }

    /**
     * Changes the given map in place; tasks() and conflict() both use it, so they see the same
     * result. Any command other than put does nothing when the task is unknown.
     */
    static void apply(Map<String, Task> tasks, String account, JSONObject command) {
        String id = target(command);
        Task current = tasks.get(id);
        Set<String> completed = current == null ? new HashSet<>() : new HashSet<>(current.completed());
        String operation = Json.required(command, "op");
        if ("put".equals(operation)) {
            JSONObject task = command.optJSONObject("task");
            String repeat = task.optString("repeat", "once");
            // When a one-off task stays one-off and its old date was completed, the completion
            // moves to the new date: completed {A}, with the date moved from A to B, becomes {B}.
            if (current != null && current.repeat().equals("once") && repeat.equals("once")
                    && completed.remove(current.date())) completed.add(task.optString("date"));
            // A new task is owned by the writing account and an existing one keeps its owner, the
            // sharing is kept, and the version becomes base + 1, so a put made at version 3 yields
            // version 4.
            tasks.put(id, new Task(id, Json.required(task, "title"), task.optString("date"),
                    task.optString("time"), repeat, task.optInt("days"), task.optString("external"),
                    current == null ? account : current.owner(),
                    current == null ? "" : current.shared(), command.optInt("base") + 1, Set.copyOf(completed),
                    // Las exclusiones solo se conservan si la tarea sigue siendo periódica.
                    current != null && !repeat.equals("once") ? current.excluded() : Set.of()));
        } else if ("delete".equals(operation)) {
            // A delete from anyone but the owner is ignored.
            if (current != null && current.owner().equals(account)) tasks.remove(id);
        } else if (current != null) {
            boolean shared = "share".equals(operation);
            boolean skip = "skip".equals(operation);
            Set<String> excluded = new HashSet<>(current.excluded());
            if (skip) {
                // Only the owner may skip, and a skipped day also loses its completion.
                if (!account.equals(current.owner())) return;
                excluded.add(Json.required(command, "day"));
                completed.remove(Json.required(command, "day"));
            }
            if ("check".equals(operation)) {
                if (command.optBoolean("done")) completed.add(command.optString("day"));
                else completed.remove(command.optString("day"));
            }
            tasks.put(id, new Task(id, current.title(), current.date(), current.time(), current.repeat(),
                    current.days(), current.external(), current.owner(),
                    shared ? command.optString("with") : current.shared(),
                    current.version() + ((shared || skip) ? 1 : 0), Set.copyOf(completed), Set.copyOf(excluded)));
        }
    }

    /** Descarta los cambios pendientes de una tarea. */
    void discardEdits(String id) {
        // Every command aimed at the id is removed whatever its op, including a put that created
        // the task locally.
        pending.removeIf(command -> id.equals(target(command)));
    }

    /**
     * Replays the outbox on a copy of the snapshot and returns the id of the first command that
     * would fail, or an empty string when all pass. Each command is applied after its checks, so
     * later commands are judged against earlier ones: a put with base 3 gives version 4, so a
     * share that follows it must carry base 4.
     */
    String conflict() {
        Map<String, Task> known = decode(snapshot);
        for (JSONObject command : pending) {
            Task current = known.get(target(command));
            // Solo el dueño puede borrar una tarea o saltar una repetición.
            if ("delete".equals(command.optString("op")) || "skip".equals(command.optString("op")))
                if (current == null || !account.equals(current.owner()))
                    return target(command);
            // A task unknown to the snapshot counts as version 0, so a put that creates a new task
            // passes only with base 0; check commands carry no base and skip this test.
            if (command.has("base") && command.optInt("base") != (current == null ? 0 : current.version())) {
                return target(command);
            }
            if ("check".equals(command.optString("op"))) {
                String day = command.optString("day");
                // An empty day means the undated occurrence, which only an undated task has.
                if (current == null || !current.occurs(day.isEmpty() ? null : LocalDate.parse(day))) {
                    return target(command);
                }
            }
            apply(known, account, command);
        }
        return "";
    }
}
