/*
 * Carries out a tap from the widget. The intent URI holds the session id, ticket, action and
 * cycle; a permit is reserved from Session, one action may be sent, and the gate is then polled
 * until it settles, a quiet period ends or the time limit passes. Every step runs on the single
 * GateWidget.WORK thread, so the fields need no locks. The static following flag tells
 * GateWidget.passive to leave the widget alone, and finish() resets the state and stops the
 * service with the latest start id.
 */
package es.branelor.widgets;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import es.branelor.widgets.gate.Gate;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Servicio en primer plano que actúa sobre la barrera y sigue su estado un tiempo acotado. */
public final class GateService extends Service {
  private static final String CHANNEL = "seguimiento_barrera";
  /**
   * Following ends 62 minutes after the tap that started it.
   */
  private static final long LIMIT_MS = 62L * 60L * 1000L;

  /** Indica si hay un seguimiento activo de la barrera. */
  static boolean following;
  private long started;
  private String sessionId;
  /**
   * The latest start id; stopSelfResult with it does nothing if a newer start has arrived.
   */
  private int latest;
  private boolean destroyed;
  private Gate.Source source;
  /**
   * Nonzero while a sent action awaits confirmation, and then holds the elapsed-realtime deadline.
   */
  private long confirmBy;
  private long previousCycle;
  /**
   * The elapsed time when readings first lost a positive cycle, or 0.
   */
  private long quietSince;
  private Session session;
  private ScheduledFuture<?> next;

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CHANNEL, "Seguimiento de la barrera",
            NotificationManager.IMPORTANCE_LOW));
    Notification note = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_notify)
        .setContentTitle("Casa Inca").setContentText("Consultando la barrera principal")
        .setVisibility(Notification.VISIBILITY_SECRET).setOnlyAlertOnce(true)
        .setOngoing(true).build();
    startForeground(28, note);
    // Taken on the main thread, so any queueing delay on WORK counts against the first poll delay.
    long spentAt = SystemClock.elapsedRealtime();
    GateWidget.WORK.execute(() -> {
      latest = id;
      try {
        if (destroyed || intent == null || intent.getData() == null) { idle(); return; }
        handle(intent.getData().getPathSegments(), spentAt);
      } catch (Exception unknown) {
        GateWidget.problem(this, unknown);
        finish();
      }
    });
    return START_NOT_STICKY;
  }

  private void handle(List<String> path, long spentAt) throws Exception {
    Session current = new Session(this);
    // Four segments match GateWidget.intent; taps that arrive while a confirmation is pending are
    // ignored.
    if (path.size() != 4 || confirmBy != 0L) { idle(); return; }
    // An unknown action name or a bad number throws, which ends in problem() and finish().
    Gate.Tap tap = new Gate.Tap(Gate.Action.valueOf(path.get(2)),
        Long.parseLong(path.get(3)), spentAt);
    // Returns without idle(), so the running follow and its service keep going.
    if (following && tap.requested() == Gate.Action.REFRESH) return;
    Gate.Permit permit = current.reserve(path.get(0), path.get(1));
    if (permit == null) {
      if (!following && current.unlocked() && !current.cooling()) GateWidget.passive(this);
      idle();
      return;
    }
    // Cancels the poll of an earlier follow before the new one replaces its fields.
    if (next != null) next.cancel(false);
    session = current;
    sessionId = session.id();
    started = spentAt;
    quietSince = 0L;
    following = true;
    source = session.source();
    if (session.mode() != Session.Mode.DEMO) {
      GateWidget.message(this, "Consultando…",
          "Comprobando el estado del PLC", R.drawable.ic_pending);
    }
    Gate.Reading before = source.read();
    if (tap.requested() != Gate.Action.REFRESH) {
      try {
        if (Gate.tryOnce(source, tap, before, permit)) {
          previousCycle = before.cycle();
          // Confirmation counts when a later reading shows a positive cycle that differs from
          // previousCycle; checks repeat every 600 ms for up to 8 s.
          confirmBy = SystemClock.elapsedRealtime() + 8_000L;
          GateWidget.message(this, "Confirmando…",
              "Esperando el estado de la barrera", R.drawable.ic_pending);
          schedule(180L);
          return;
        }
      } catch (Exception unknown) { unconfirmed(); return; }
    }
    observe(before, spentAt);
  }

  private void schedule(long delayMs) {
    next = GateWidget.WORK.schedule(this::poll, delayMs, TimeUnit.MILLISECONDS);
  }

  private void poll() {
    if (destroyed) { finish(); return; }
    // A changed session id ends the follow; finish() clears following first, so passive() can
    // redraw.
    if (!sessionId.equals(session.id())) {
      finish();
      GateWidget.passive(getApplicationContext());
      return;
    }
    try {
      long spentAt = SystemClock.elapsedRealtime();
      observe(source.read(), spentAt);
    } catch (Exception unknown) {
      if (confirmBy != 0L) unconfirmed();
      else { GateWidget.problem(this, unknown); finish(); }
    }
  }

  private void observe(Gate.Reading reading, long spentAt) {
    long now = SystemClock.elapsedRealtime();
    if (confirmBy != 0L) {
      if (reading.cycle() <= 0L || reading.cycle() == previousCycle) {
        if (now >= confirmBy) unconfirmed();
        else schedule(600L);
        return;
      }
      confirmBy = 0L;
    }
    boolean trustedMove = reading.cycle() > 0L
        && (reading.moving()
            || reading.phase() == Gate.Phase.OPEN && reading.remaining() > 0);
    // Example: a reading without a positive cycle at 10 s sets quietSince, and polls then continue
    // every 2 s until 55 s.
    if (reading.cycle() > 0L) quietSince = 0L;
    else if (quietSince == 0L) quietSince = now;
    boolean buffered = quietSince > 0L && now - quietSince < 45_000L;
    if (now - started >= LIMIT_MS) {
      GateWidget.show(this, reading, false);
      finish();
      return;
    }
    GateWidget.show(this, reading, true);
    boolean timerVisible = session.cooling();
    if (!trustedMove && !buffered && !timerVisible) { finish(); return; }
    // Otherwise it polls about once a second, counted from the reading's time: 300 ms elapsed
    // gives 700 ms, and 900 ms gives the 250 ms floor.
    schedule(buffered ? 2_000L : Math.max(250L, 1_000L - (now - spentAt)));
  }

  private void unconfirmed() {
    GateWidget.message(this, "Sin confirmar",
        "Actualiza antes de volver a actuar", R.drawable.ic_unknown);
    finish();
  }

  private void idle() {
    // An active follow keeps the service alive.
    if (!following) stopSelfResult(latest);
  }

  private void finish() {
    following = false;
    confirmBy = 0L;
    source = null;
    if (next != null) next.cancel(false);
    stopSelfResult(latest);
  }

  @Override public void onTimeout(int id, int type) { stopSelf(); }

  @Override public void onDestroy() {
    GateWidget.WORK.execute(() -> {
      destroyed = true;
      if (next != null) next.cancel(false);
      // Clears following only if this instance has not already finished its follow.
      if (source != null) following = false;
      source = null;
    });
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
