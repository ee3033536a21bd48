/*
 * Turns the raw gate, diagnostic and setting states into one Gate.Reading, refusing anything it
 * cannot confirm. fromStates flattens the needed fields into one object with short keys. parse
 * then checks them in order: phase, identity, diagnostics, link, freshness, and finally the most
 * specific reason the gate may not be commanded. A contradicted identity gives a missing reading,
 * while weaker doubts give a display-only reading with cycle 0. Only a reading with no issue can
 * offer OPEN or CLOSE.
 */
package es.branelor.widgets.gate;

import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.json.JSONException;
import org.json.JSONObject;

/** Pure, fail-closed interpretation of Home Assistant's PLC telemetry. */
public final class Telemetry {
    static final String ENTITY = "cover.barrera_principal";
    static final String DIAGNOSTIC = "sensor.plc_casa_inca_luces";
    static final String SETTING = "number.plc_tiempo_barrera1_abierta";

    private Telemetry() {}

    /**
     * Only JSON numbers count; a numeric string such as "28" gives NaN.
     */
    private static double number(JSONObject o, String name) {
        Object v = o.opt(name);
        return v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
    }

    private static int integer(JSONObject o, String name) {
        double v = number(o, name);
        // Keeps non-negative whole values that survive the int cast, so 28.0 gives 28, while 28.5,
        // NaN or a negative value gives -1.
        return v >= 0 && v == (int) v ? (int) v : -1;
    }

    private static Gate.Reading displayOnly(Gate.Phase phase, String issue) {
        // Cycle 0 makes action() return REFRESH, and validUntil 0 marks the reading expired, so it
        // can only be displayed.
        return new Gate.Reading(phase, 0, -1, issue, 0L);
    }

    static Gate.Reading fromStates(JSONObject gate, JSONObject diagnostic, JSONObject setting,
            double serverTime, long started, long now) throws JSONException {
        if (!ENTITY.equals(gate.opt("entity_id"))) return Gate.Reading.missing("Sin estado fiable");
        JSONObject a = gate.optJSONObject("attributes");
        if (a == null) a = new JSONObject();
        JSONObject d = diagnostic.optJSONObject("attributes");
        if (d == null || !DIAGNOSTIC.equals(diagnostic.opt("entity_id")))
            d = new JSONObject();

        // org.json's put removes a key when the value is null, so fields missing upstream are
        // absent from t, and has() in parse tells missing from present.
        JSONObject t = new JSONObject().put("now", serverTime)
                .put("scan", d.opt("ultima_lectura"))
                .put("link", d.opt("enlace_activo"))
                .put("gateway", diagnostic.opt("state"))
                .put("write", d.opt("escritura"))
                .put("version", d.opt("contrato"))
                .put("gate", gate.opt("state"))
                .put("name", a.opt("estado_barrera"))
                .put("code", a.opt("estado"))
                .put("channel", a.opt("canal"))
                .put("symbol", a.opt("simbolo_plc"))
                .put("contract", a.opt("contrato"))
                .put("status", a.opt("estado_pasarela"))
                .put("allowed", a.opt("control_remoto"))
                .put("features", a.opt("supported_features"))
                .put("hold", a.opt("mantener_abierta"))
                .put("blocked", a.opt("bloqueada_por_intentos"))
                .put("failed", a.opt("intentos_fallidos"))
                .put("left", a.opt("segundos_para_cerrar"));
        try {
            Instant changed = Instant.parse(gate.optString("last_changed", ""));
            // Stored as fractional epoch seconds. An unparseable or missing timestamp leaves
            // changed absent, and parse rejects that.
            t.put("changed", changed.getEpochSecond() + changed.getNano() / 1e9);
        } catch (DateTimeParseException ignored) {
        }
        if (SETTING.equals(setting.opt("entity_id"))
                && setting.optJSONObject("attributes") != null) {
            JSONObject s = setting.getJSONObject("attributes");
            t.put("unit", s.opt("unit_of_measurement")).put("setting", s.opt("ajuste_plc"));
            String raw = setting.optString("state", "");
            // Only a whole number of up to four digits, optionally followed by .0, becomes the
            // duration, e.g. "120.0". Anything else leaves duration absent, so it reads as -1.
            if (raw.matches("[0-9]{1,4}([.]0+)?")) t.put("duration", Double.parseDouble(raw));
        }
        return parse(t, started, now);
    }

    public static Gate.Reading parse(JSONObject s, long started, long now) {
        Gate.Phase phase = Gate.Phase.UNKNOWN;
        for (Gate.Phase p : Gate.Phase.values())
            if (p.ha.equals(s.opt("gate"))) phase = p;
        // An unmatched state such as unavailable stops here.
        if (phase == Gate.Phase.UNKNOWN) return Gate.Reading.missing("Barrera no disponible");
        // Identity fields that are present must agree with channel 28, the expected symbol, and
        // this phase's own name and code. Absent ones are caught by the next check.
        if (s.has("channel") && integer(s, "channel") != 28
                || s.has("symbol") && !"Barrera1_abierta".equals(s.opt("symbol"))
                || s.has("name") && !phase.plc.equals(s.opt("name"))
                || s.has("code") && phase.code != integer(s, "code"))
            return Gate.Reading.missing("Sin estado fiable");

        if (!s.has("channel") || !s.has("symbol") || !s.has("name") || !s.has("code")
                || integer(s, "contract") != 3 || integer(s, "version") != 3)
            return displayOnly(phase, "HA \u00b7 Falta diagn\u00f3stico del PLC");
        if (!"ready".equals(s.opt("gateway")) || !"ready".equals(s.opt("status"))
                || !Boolean.TRUE.equals(s.opt("link")))
            return displayOnly(phase, "HA \u00b7 Enlace PLC sin confirmar");

        double serverTime = number(s, "now");
        double scan = number(s, "scan");
        double changed = number(s, "changed");
        // now and scan are epoch seconds, so the age is in ms: now 1000.9 and scan 1000.0 give 900
        // ms.
        double ageMs = (serverTime - scan) * 1_000;
        if (!(serverTime > 0 && scan > 0 && ageMs >= 0 && now >= started))
            return displayOnly(phase, "HA \u00b7 Hora sin verificar");
        // The reading expires once the PLC scan age plus local lag reaches the freshness window.
        long deadline = started + Gate.MAX_AGE_MS - (long) Math.ceil(ageMs);
        // This is the same bound as deadline: with 900 ms of age and a read started at 0, deadline
        // is 5000 - 900 = 4100, and only local lag below 4100 ms passes.
        if (now + ageMs - started >= Gate.MAX_AGE_MS)
            return displayOnly(phase, "HA \u00b7 Sin lectura reciente del PLC");
        if (!(changed > 0 && changed <= serverTime))
            return displayOnly(phase, "HA \u00b7 Cambio sin verificar");

        // A missing value reads as -1, so an absent left or duration fails the range checks below.
        int left = integer(s, "left"), duration = integer(s, "duration");
        int failures = integer(s, "failed"), features = integer(s, "features");
        // The most specific denial wins.
        String issue;
        // To pass, blocked and hold must be literally false and failures exactly 0. OPEN needs a
        // positive countdown, and every other phase needs 0. features must have both of its two
        // lowest bits set.
        if (Boolean.TRUE.equals(s.opt("blocked")))
            issue = "Bloqueada por el PLC";
        else if (Boolean.TRUE.equals(s.opt("hold")))
            issue = "Cierre suspendido";
        else if (failures > 0)
            issue = "Revisar la barrera";
        else if (failures < 0 || !Boolean.FALSE.equals(s.opt("hold"))
                || !Boolean.FALSE.equals(s.opt("blocked")))
            issue = "Faltan datos del PLC";
        else if (left < 0 || left > 3_600
                || (phase == Gate.Phase.OPEN ? left == 0 : left != 0)
                || duration < 10 || duration > 3_600
                || !"s".equals(s.opt("unit"))
                || !"tiempo_barrera1_abierta".equals(s.opt("setting")))
            issue = "Sin tiempo confirmado";
        else if (!Boolean.TRUE.equals(s.opt("allowed"))
                || !Boolean.TRUE.equals(s.opt("write"))
                || features < 0 || (features & 3) != 3)
            issue = "Solo lectura";
        else
            issue = null;

        // The cycle is last_changed in microseconds, so any new state change stales older taps.
        // Read-only readings keep their countdown, so timer() can still show it.
        return new Gate.Reading(phase, Math.round(changed * 1_000_000),
                issue == null || "Solo lectura".equals(issue) ? left : -1,
                issue, deadline);
    }
}
