/*
 * Turns the open steps of a plan document, and the open items under those steps, into new undated
 * one-off tasks for an account. It skips any entry whose plan reference the account already owns.
 * Nothing is stored; the caller receives the staged list.
 */
package es.branelor.widgets.agenda;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Convierte los pasos pendientes de un plan en tareas nuevas, sin aplicarlas. */
final class PlanImport {
    private PlanImport() { }
    /** Lee únicamente el formato del plan; no escribe nada. */
    static List<Task> preview(JSONObject plan, String account, Collection<Task> tasks) {
        // Tasks without a plan reference add the empty string here, which never matches a plan:
        // reference.
        Set<String> known = new HashSet<>();
        for (Task task : tasks) if (task.owner().equals(account)) known.add(task.external());
        JSONArray steps = plan.optJSONArray("steps");
        if (steps == null) throw new IllegalArgumentException("steps");
        List<Task> result = new ArrayList<>();
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.optJSONObject(i);
            // Only a done value that is exactly false counts as open; a missing, true or
            // non-boolean done skips the step together with all its items.
            if (step == null || !Boolean.FALSE.equals(step.opt("done"))) continue;
            add(step, account, known, result);
            JSONArray items = step.optJSONArray("items");
            if (items == null) continue;
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                if (item != null && Boolean.FALSE.equals(item.opt("done"))) add(item, account, known, result);
            }
        }
        return result;
    }

    private static void add(JSONObject item, String account, Set<String> known, List<Task> staged) {
        Object id = item.opt("id");
        // Numeric ids are used as written, so id 7 and id "7" both give plan:7.
        String external = "plan:" + ((id instanceof Integer || id instanceof Long) ? id
                : Json.required(item, "id"));
        String title = Json.required(item, "text").strip();
        // One malformed entry fails the whole preview, even one that would have been skipped as a
        // duplicate.
        if (!external.matches("plan:[A-Za-z0-9._:-]{1,135}") || !Task.validTitle(title)) throw new IllegalArgumentException();
        // A reference seen earlier in this same plan is skipped as well, because it was added to
        // the set.
        if (!known.add(external)) return;
        // The id is a name-based UUID of account and reference, so previewing the same plan again
        // gives the same ids.
        String identifier = UUID.nameUUIDFromBytes((account + "/" + external)
                .getBytes(StandardCharsets.UTF_8)).toString();
        staged.add(new Task(identifier, title, "", "", "once", 0, external, account, "", 0, Set.of(), Set.of()));
    }

}
