/*
 * Simulates the gate in memory against an injected clock. An accepted OPEN starts 3 s of opening
 * travel, a 120 s hold and 3 s of closing travel, and a CLOSE ends the hold early. read() derives
 * the phase from the stored times, and send() applies only the action that the current reading
 * offers.
 */
package es.branelor.widgets.gate;

import java.util.function.LongSupplier;

/** Isolated local Source: it has no credentials and only changes gate state. */
public final class Simulator implements Gate.Source {
    private static final long TRAVEL = 3_000, HOLD = 120_000;
    private final LongSupplier clock;
    private volatile boolean offline;
    private int orders;
    /**
     * opened is when opening travel ends and closing is when the hold ends. A value of -1 means
     * the gate has not opened yet.
     */
    private long opened = -1, closing = -1;

    public Simulator(LongSupplier clock) { this.clock = clock; }
    public boolean offline() { return offline; }
    public void offline(boolean value) { offline = value; }
    public int orders() { return orders; }

    @Override public Gate.Reading read() {
        if (offline) return Gate.Reading.missing("Sin conexi\u00f3n");
        long now = clock.getAsLong();
        Gate.Phase phase = Gate.Phase.CLOSED;
        int remaining = 0;
        if (opened >= 0) {
            if (now < opened) phase = Gate.Phase.OPENING;
            else if (now < closing) {
                phase = Gate.Phase.OPEN;
                // Rounds up to whole seconds, so 1001 ms left shows 2.
                remaining = (int) ((closing - now + 999) / 1_000);
            } else if (now < closing + TRAVEL) phase = Gate.Phase.CLOSING;
        }
        // Each order and phase gets its own cycle: after one order, OPEN gives 1*4+1+1 = 6, so a
        // tap made in an earlier phase no longer matches.
        return new Gate.Reading(phase, (long) orders * 4 + 1 + phase.code, remaining,
                null, now + Gate.MAX_AGE_MS);
    }

    @Override public void send(Gate.Action a, long deadline) {
        long now = clock.getAsLong();
        // Rejected commands are ignored silently.
        if (now >= deadline || a == Gate.Action.REFRESH || a != read().action()) return;
        orders++;
        if (a == Gate.Action.OPEN) { opened = now + TRAVEL; closing = now + TRAVEL + HOLD; }
        else closing = now;
    }
}
