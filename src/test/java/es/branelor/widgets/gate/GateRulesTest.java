/*
 * Plain JUnit tests for the gate's command rules. They cover which action a reading allows, when
 * tryOnce sends a command, and which issue Telemetry.parse reports. tryOnce is run against two
 * local fakes: Permit, a clock with a single use, and Recorder, which keeps the deadline of each
 * send. valid() builds telemetry that passes every check. Each telemetry case changes one or two
 * fields of it and expects one issue text.
 */
package es.branelor.widgets.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The command rules and the telemetry checks the gate jobs rest on. */
public class GateRulesTest {
  /**
   * Every reading here shares the same fixed last argument, 10,000.
   */
  private static Gate.Reading reading(Gate.Phase phase, long cycle, int remaining, String issue) {
    return new Gate.Reading(phase, cycle, remaining, issue, 10_000L);
  }

  @Test public void actionFailsClosed() {
    // A command appears only in these cases: a settled phase with a nonzero cycle and no issue.
    // OPEN asks to CLOSE with 6 left but not with 5, and cycle 0, an issue or a moving phase each
    // fall back to REFRESH.
    assertEquals(Gate.Action.OPEN, reading(Gate.Phase.CLOSED, 5, 0, null).action());
    assertEquals(Gate.Action.CLOSE, reading(Gate.Phase.OPEN, 5, 6, null).action());
    assertEquals(Gate.Action.REFRESH, reading(Gate.Phase.OPEN, 5, 5, null).action());
    assertEquals(Gate.Action.REFRESH, reading(Gate.Phase.CLOSED, 0, 0, null).action());
    assertEquals(Gate.Action.REFRESH, reading(Gate.Phase.CLOSED, 5, 0, "Solo lectura").action());
    assertEquals(Gate.Action.REFRESH, reading(Gate.Phase.OPENING, 5, 0, null).action());
  }

  /**
   * Its clock is the now field, and consume() succeeds once only.
   */
  private static final class Permit implements Gate.Permit {
    long now;
    boolean left = true;
    @Override public long elapsed() { return now; }
    @Override public boolean consume() {
      boolean was = left;
      left = false;
      return was;
    }
  }

  /**
   * read() returns null because tryOnce receives its reading as an argument.
   */
  private static final class Recorder implements Gate.Source {
    final List<Long> sent = new ArrayList<>();
    @Override public Gate.Reading read() { return null; }
    @Override public void send(Gate.Action action, long deadline) { sent.add(deadline); }
  }

  @Test public void tryOnceSendsOnlyAFreshMatchingTapWithAnUnusedPermit() throws Exception {
    Gate.Reading closed = reading(Gate.Phase.CLOSED, 5, 0, null);
    Recorder source = new Recorder();
    Permit permit = new Permit();
    permit.now = 1_000;
    // Another cycle, a late tap and a tap that asks for another action are stale.
    assertFalse(Gate.tryOnce(source, new Gate.Tap(Gate.Action.OPEN, 4, 1_000), closed, permit));
    assertFalse(Gate.tryOnce(source, new Gate.Tap(Gate.Action.OPEN, 5, -2_500), closed, permit));
    assertFalse(Gate.tryOnce(source, new Gate.Tap(Gate.Action.CLOSE, 5, 1_000), closed, permit));
    // None of the stale taps used up the permit.
    assertTrue(permit.left);
    assertTrue(Gate.tryOnce(source, new Gate.Tap(Gate.Action.OPEN, 5, 1_000), closed, permit));
    // With the clock at 1,000 ms, the tap stamped 1,000 is sent with deadline 4,000.
    assertEquals(List.of(4_000L), source.sent);
    // The permit is spent.
    assertFalse(Gate.tryOnce(source, new Gate.Tap(Gate.Action.OPEN, 5, 1_000), closed, permit));
    assertEquals(1, source.sent.size());
  }

  /**
   * Times are in seconds: the scan and the change are both before now, the gate is closed with
   * nothing left to run, and the open time is 120 s.
   */
  private static JSONObject valid() throws Exception {
    return new JSONObject().put("gate", "closed").put("name", "cerrada").put("code", 0)
        .put("channel", 28).put("symbol", "Barrera1_abierta").put("contract", 3).put("version", 3)
        .put("gateway", "ready").put("status", "ready").put("link", true)
        .put("now", 1000.5).put("scan", 1000.0).put("changed", 900.25)
        .put("left", 0).put("duration", 120).put("unit", "s").put("setting", "tiempo_barrera1_abierta")
        .put("failed", 0).put("hold", false).put("blocked", false)
        .put("allowed", true).put("write", true).put("features", 3);
  }

  private static String issue(JSONObject telemetry, long now) {
    return Telemetry.parse(telemetry, 0, now).issue();
  }

  @Test public void telemetryRefusesWhatItCannotConfirm() throws Exception {
    Gate.Reading fine = Telemetry.parse(valid(), 0, 100);
    assertNull(fine.issue());
    // The cycle is the change time of 900.25 s in microseconds, 900,250,000.
    assertEquals(900_250_000L, fine.cycle());
    // Parsing the same telemetry at 4,500 already reports no recent PLC reading, so this bound is
    // exclusive.
    assertEquals(4_500L, fine.validUntil());
    assertEquals("Barrera no disponible", issue(valid().put("gate", "unavailable"), 100));
    assertEquals("Sin estado fiable", issue(valid().put("channel", 27), 100));
    assertEquals("Sin estado fiable", issue(valid().put("code", 1), 100));
    assertEquals("HA · Falta diagnóstico del PLC", issue(valid().put("version", 2), 100));
    // Types count: the string "true" for link here, and "no" for hold below, are refused rather
    // than converted.
    assertEquals("HA · Enlace PLC sin confirmar", issue(valid().put("link", "true"), 100));
    assertEquals("HA · Hora sin verificar", issue(valid().put("now", 0), 100));
    assertEquals("HA · Sin lectura reciente del PLC", issue(valid(), 4_500));
    // A change at 1001.0 lies after now, 1000.5, so it cannot be verified.
    assertEquals("HA · Cambio sin verificar", issue(valid().put("changed", 1001.0), 100));
    // With both blocked and hold set, the block is reported, so it is checked before hold.
    assertEquals("Bloqueada por el PLC", issue(valid().put("blocked", true).put("hold", true), 100));
    assertEquals("Cierre suspendido", issue(valid().put("hold", true), 100));
    assertEquals("Revisar la barrera", issue(valid().put("failed", 2), 100));
    assertEquals("Faltan datos del PLC", issue(valid().put("hold", "no"), 100));
    assertEquals("Sin tiempo confirmado", issue(valid().put("left", 30), 100));
    assertEquals("Sin tiempo confirmado", issue(valid().put("duration", 5), 100));
    assertEquals("Solo lectura", issue(valid().put("features", 1), 100));
    // allowed false still leaves REFRESH as the only action.
    assertEquals(Gate.Action.REFRESH, Telemetry.parse(valid().put("allowed", false), 0, 100).action());
  }
}
