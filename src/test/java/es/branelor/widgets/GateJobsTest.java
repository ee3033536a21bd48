package es.branelor.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import es.branelor.widgets.gate.Gate;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The gate widget's jobs in demo mode, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class GateJobsTest {
  private Application app;

  @Before public void fresh() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Session.SIMULATOR.offline(false);
    // The simulator is shared by the process while the clock starts anew in each test, so each
    // test starts later than any cycle an earlier one began.
    ShadowSystemClock.advanceBy(Duration.ofHours(++hours));
  }

  private static int hours;

  /** Runs what is queued on the shared work thread and then the main thread. */
  static void settle() throws Exception {
    GateWidget.WORK.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits up to 5 s for a follow to end at its next poll. */
  static void followEnds() throws Exception {
    for (int wait = 0; wait < 50 && GateService.following; wait++) Thread.sleep(100);
    assertEquals(false, GateService.following);
  }

  private void update() throws Exception {
    new GateWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {1});
    settle();
  }

  @Test public void passiveReadShowsTheSimulatedPhase() throws Exception {
    update();
    assertEquals("Cerrada", GateWidget.last.title());
    assertTrue(GateWidget.last.detail().startsWith("Toca para abrir"));
  }

  @Test public void tapSendsOnceAndAStaleTicketIsRefused() throws Exception {
    Session session = new Session(app);
    int before = Session.SIMULATOR.orders();
    Intent tap = GateWidget.intent(app, session, Gate.Action.OPEN, Session.SIMULATOR.read().cycle());
    GateService service = Robolectric.buildService(GateService.class, tap).create().get();
    service.onStartCommand(tap, 0, 1);
    settle();
    assertEquals(before + 1, Session.SIMULATOR.orders());
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    // The same URI again: its ticket was rotated by the consumed permit.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
    assertNull(session.reserve(session.id(), tap.getData().getPathSegments().get(1)));
    service.onStartCommand(tap, 0, 2);
    settle();
    assertEquals(before + 1, Session.SIMULATOR.orders());
    // Once the gate has closed again, the follow ends at its next poll.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    followEnds();
  }

  @Test public void problemsAreShown() throws Exception {
    Session.SIMULATOR.offline(true);
    update();
    assertEquals("Sin conexión", GateWidget.last.title());
    Session.SIMULATOR.offline(false);
    app.getSharedPreferences("inca", 0).edit().putString("mode", "READ").commit();
    shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
    update();
    assertEquals("Sin lectura", GateWidget.last.title());
  }

  @Test public void reserveNeedsTheTicketNoCoolingAndAnUnlockedPhoneWhenLinked() throws Exception {
    Session session = new Session(app);
    assertNull(session.reserve(session.id(), "otro"));
    assertNull(session.reserve("otra", session.ticket()));
    Gate.Permit permit = session.reserve(session.id(), session.ticket());
    assertTrue(permit.consume());
    assertTrue(session.cooling());
    assertNull(session.reserve(session.id(), session.ticket()));
    ShadowSystemClock.advanceBy(Duration.ofMillis(Gate.DEBOUNCE_MS));
    shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
    assertNotNull(session.reserve(session.id(), session.ticket()));
    app.getSharedPreferences("inca", 0).edit().putString("mode", "CONTROL").commit();
    assertNull(session.reserve(session.id(), session.ticket()));
  }
}
