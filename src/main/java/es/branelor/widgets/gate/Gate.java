/*
 * Holds the pure rules that decide which single command a gate reading allows. A Reading's
 * action() picks OPEN, CLOSE or REFRESH from its phase, countdown and issue. A Tap records that
 * request with the reading's cycle and its start time. tryOnce sends the tap through a Source only
 * if it still matches the reading both before and after a single-use Permit is consumed.
 */
package es.branelor.widgets.gate;

import java.io.IOException;
import java.util.Locale;

/** Pure safety rules shared by Home Assistant and the local simulator. */
public final class Gate {

    /**
     * MAX_TAP_MS caps how long a tap stays sendable. MAX_AGE_MS is the freshness window that
     * Simulator and Telemetry use for validUntil.
     */
    public static final long DEBOUNCE_MS = 2_000L, MAX_TAP_MS = 3_000L, MAX_AGE_MS = 5_000L;

    private Gate() {}

    public enum Phase {
        CLOSED("Cerrada", "closed", "cerrada", 0),
        OPEN("Abierta", "open", "abierta", 1),
        OPENING("Abriendo\u2026", "opening", "abriendo", 2),
        CLOSING("Cerrando\u2026", "closing", "cerrando", 3),
        UNKNOWN("Sin estado", "", "", -1);
        public final String title;
        final String ha, plc;
        /**
         * ha is the state text expected from the API, plc the PLC's name for the phase, and code
         * its numeric state. UNKNOWN has none of them.
         */
        final int code;
        Phase(String title, String ha, String plc, int code) {
            this.title = title;
            this.ha = ha;
            this.plc = plc;
            this.code = code;
        }
    }

    public enum Action { REFRESH, OPEN, CLOSE }

    public record Reading(Phase phase, long cycle, int remaining, String issue, long validUntil) {
        public static Reading missing(String issue) {
            return new Reading(Phase.UNKNOWN, 0L, -1, issue, 0L);
        }

        public boolean moving() {
            return phase == Phase.OPENING || phase == Phase.CLOSING;
        }

        /**
         * Fails closed: any issue or a non-positive cycle gives REFRESH. CLOSE needs more than 5 s
         * left, so an open gate with remaining 5 only offers REFRESH.
         */
        public Action action() {
            if (issue != null || cycle <= 0) return Action.REFRESH;
            if (phase == Phase.CLOSED && remaining == 0) return Action.OPEN;
            if (phase == Phase.OPEN && remaining > 5) return Action.CLOSE;
            return Action.REFRESH;
        }

        /**
         * Shows minutes and seconds, e.g. remaining 125 becomes 2:05.
         */
        public String timer() {
            return phase == Phase.OPEN && remaining >= 1
                    ? String.format(Locale.ROOT, "%d:%02d", remaining / 60, remaining % 60)
                    : "";
        }
    }

    public record Tap(Action requested, long cycle, long started) {
        /**
         * Whichever ends first wins: started 10000 and validUntil 12500 give min(13000, 12500) =
         * 12500.
         */
        public long deadline(Reading observed) {
            return Math.min(started + MAX_TAP_MS, observed.validUntil());
        }

        public boolean matches(Reading observed, long elapsed) {
            return requested != Action.REFRESH
                    && requested == observed.action()
                    && cycle == observed.cycle()
                    && elapsed >= started
                    && elapsed < deadline(observed);
        }
    }

    /** A single-use command permit. */
    public interface Permit {
        long elapsed();
        boolean consume();
    }

    public interface Source {
        Reading read() throws IOException;
        void send(Action action, long deadline) throws IOException;
    }

    public static boolean tryOnce(Source source, Tap tap, Reading observed, Permit permit)
            throws IOException {
        // The permit is spent only after a first match and is not given back if the recheck fails.
        // The method returns true only when send returned without an exception.
        if (!tap.matches(observed, permit.elapsed()) || !permit.consume()) return false;
        // Revalidating with the same clock is the final gate before I/O.
        if (!tap.matches(observed, permit.elapsed())) return false;
        source.send(tap.requested(), tap.deadline(observed));
        return true;
    }
}
