/*
 * Immutable agenda task as exchanged with the server, together with its repetition rules and the
 * builders of outgoing commands. occurs decides whether the task falls on a day, and done reads
 * completions stored under key. check, share, delete, skip and put each produce a command object
 * with a fresh random key, which Journal queues and later matches against the server reply. Days
 * are computed in the Europe/Madrid zone.
 */
package es.branelor.widgets.agenda;

import java.time.Instant;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tarea de la agenda, tal como la guarda el servidor. */
record Task(String id, String title, String date, String time, String repeat,
            int days, String external, String owner, String shared, int version,
            Set<String> completed, Set<String> excluded) {

    static final ZoneId MADRID = ZoneId.of("Europe/Madrid");
    /**
     * These are the repeat values occurs handles by name; any other value behaves like once.
     */
    static final String[] RULES = {"once", "daily", "weekly", "monthly", "yearly"};

    /** Día actual en la zona horaria de Madrid. */
    static LocalDate today() {
        return dayAt(Instant.now());
    }

    static LocalDate dayAt(Instant instant) {
        return instant.atZone(MADRID).toLocalDate();
    }

    static Task create(String title, String date, String account) {
        return new Task(UUID.randomUUID().toString(), title, date, "", "once", 0, "",
                account, "", 0, Set.of(), Set.of());
    }

    /** Lee una lista de días como conjunto inmutable; sin lista, el conjunto queda vacío. */
    private static Set<String> dates(JSONArray array) {
        // Each element is read as text, so non-string entries are stored in their text form.
        Set<String> result = new HashSet<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) result.add(array.optString(i));
        }
        return Set.copyOf(result);
    }

    static Task decode(JSONObject json) {
        // Only id, title and owner are required; a missing repeat means once, and missing numbers
        // mean 0.
        return new Task(Json.required(json, "id"), Json.required(json, "title"), json.optString("date"),
                json.optString("time"), json.optString("repeat", "once"), json.optInt("days"),
                json.optString("external"), Json.required(json, "owner"), json.optString("shared"),
                json.optInt("version"), dates(json.optJSONArray("completed")),
                dates(json.optJSONArray("excluded")));
    }


    JSONObject encode() {
        return Json.obj("id", id, "title", title, "date", date, "time", time, "repeat", repeat,
                "days", days, "external", external, "owner", owner, "shared", shared,
                "version", version, "completed", new JSONArray(completed),
                "excluded", new JSONArray(excluded));
    }

    static int bit(LocalDate day) {
        // Monday is bit 1, Tuesday 2, and so on up to Sunday 64, so a weekly task on Monday and
        // Friday has days 17.
        return 1 << (day.getDayOfWeek().getValue() - 1);
    }

    boolean occurs(LocalDate day) {
        // An undated task occurs only for the null day, and a dated task never does.
        if (date.isEmpty() || day == null) return date.isEmpty() && day == null;
        LocalDate base = LocalDate.parse(date);
        // No occurrence falls before the start date or on an excluded day, whatever the rule.
        if (day.isBefore(base) || excluded.contains(key(day))) return false;
        return switch (repeat) {
            case "daily" -> true;
            // The start day itself counts only if its weekday is in the mask.
            case "weekly" -> (days & bit(day)) != 0;
            // A task starting on the 31st never matches in shorter months.
            case "monthly" -> day.getDayOfMonth() == base.getDayOfMonth();
            // A task starting on 29 February occurs only in leap years.
            case "yearly" -> MonthDay.from(day).equals(MonthDay.from(base));
            default -> day.equals(base);
        };
    }

    boolean done(LocalDate day) {
        return completed.contains(key(day));
    }

    static String key(LocalDate day) {
        // The undated occurrence is keyed by the empty string.
        return day == null ? "" : day.toString();
    }

    JSONObject check(LocalDate day, boolean state) {
        // Refuses a day on which the task does not occur, the same test conflict applies later.
        if (!occurs(day)) throw new IllegalArgumentException();
        // Sin versión base.
        return Json.obj("key", UUID.randomUUID().toString(), "op", "check", "id", id,
                "day", key(day), "done", state);
    }

    JSONObject share(String recipient) {
        return Json.obj("key", UUID.randomUUID().toString(), "op", "share",
                "id", id, "base", version, "with", recipient);
    }

    JSONObject delete() {
        return Json.obj("key", UUID.randomUUID().toString(), "op", "delete",
                "id", id, "base", version);
    }

    /** Una tarea de un día no tiene repeticiones que excluir. */
    JSONObject skip(LocalDate day) {
        // Skipping needs a repeating task and a day it actually falls on.
        if ("once".equals(repeat) || !occurs(day)) throw new IllegalArgumentException();
        return Json.obj("key", UUID.randomUUID().toString(), "op", "skip",
                "id", id, "base", version, "day", key(day));
    }

    /** Un título vacío, demasiado largo o con caracteres de control o sustitutos sueltos no es válido. */
    static boolean validTitle(String value) {
        // Length counts UTF-16 units, so the 180 limit allows fewer characters from outside the
        // basic plane; codePoints reports a surrogate only when it is unpaired.
        return !value.isBlank() && value.length() <= 180
                && value.codePoints().noneMatch(code -> Character.isISOControl(code)
                        || Character.getType(code) == Character.SURROGATE);
    }

    JSONObject put(String titleValue, String dateValue, String timeValue,
                   String repeatValue, int daysValue) {
        if (!validTitle(titleValue)) throw new IllegalArgumentException("title");
        // Sin fecha no puede haber hora ni repetición.
        if (dateValue.isEmpty() && (!timeValue.isEmpty() || !"once".equals(repeatValue))) {
            throw new IllegalArgumentException();
        }
        // Weekly tasks need at least one weekday bit among the seven (1 to 127); every other rule
        // must keep days at 0.
        if ("weekly".equals(repeatValue)
                ? daysValue < 1 || daysValue > 127 : daysValue != 0) {
            throw new IllegalArgumentException();
        }
        // The title is checked before stripping but sent stripped; the external reference is
        // carried over unchanged, so a plan link survives edits.
        JSONObject task = Json.obj("id", id, "title", titleValue.strip(), "date", dateValue, "time", timeValue,
                "repeat", repeatValue, "days", daysValue, "external", external);
        // base is the version being edited; Journal.apply turns it into base + 1, and conflict
        // compares it with the known version.
        return Json.obj("key", UUID.randomUUID().toString(), "op", "put", "base", version,
                "task", task);
    }
}
