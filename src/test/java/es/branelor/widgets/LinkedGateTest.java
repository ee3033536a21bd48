/*
 * Links a Session to a HomeAssistantStub that accepts the token "llave", pointing the app at it
 * through "inca.origin". A tap in READ mode sends no command and shows "Sin confirmar". A tap in
 * CONTROL mode sends exactly one command, and the follow reaches "Abierta" and ends once its time
 * limit passes. After the token is changed, a passive read shows "Sin acceso".
 */
package es.branelor.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import es.branelor.widgets.gate.Gate;
import es.branelor.widgets.stub.AndroidKeyStoreStub;
import es.branelor.widgets.stub.HomeAssistantStub;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The gate widget linked to the local Home Assistant stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkedGateTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Advances the clock, builds a tap intent from the session's current id and ticket and the cycle
   * the source reads now, and runs it through GateService before settling.
   */
  private void tap(Session session, int id) throws Exception {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
    Intent tap = GateWidget.intent(app, session, Gate.Action.OPEN, session.source().read().cycle());
    Robolectric.buildService(GateService.class, tap).create().get().onStartCommand(tap, 0, id);
    GateJobsTest.settle();
  }

  @Test public void readOnlyNeverSendsControlSendsOnceAndAWrongTokenIsDenied() throws Exception {
    AndroidKeyStoreStub.install();
    try (HomeAssistantStub home = new HomeAssistantStub("llave")) {
      System.setProperty("inca.origin", home.origin());
      Session session = new Session(app);
      session.change(Session.Mode.READ, "llave");
      new GateWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {1});
      GateJobsTest.settle();
      assertEquals("Cerrada", GateWidget.last.title());
      tap(session, 1);
      assertEquals(0, home.commands());
      assertEquals("Sin confirmar", GateWidget.last.title());

      // change writes a new session id, which the next tap intent picks up through session.id().
      session.change(Session.Mode.CONTROL, "llave");
      tap(session, 2);
      assertEquals(1, home.commands());
      // The follow updates the widget from its own polling, so this waits up to 5 s, settling
      // after each 100 ms sleep.
      for (int wait = 0; wait < 50 && !"Abierta".equals(GateWidget.last.title()); wait++) {
        Thread.sleep(100);
        GateJobsTest.settle();
      }
      assertEquals("Abierta", GateWidget.last.title());
      // The follow ends once its time limit has passed.
      ShadowSystemClock.advanceBy(Duration.ofHours(2));
      GateJobsTest.followEnds();
      assertEquals(1, home.commands());

      session.change(Session.Mode.READ, "otra");
      GateWidget.WORK.execute(() -> GateWidget.passive(app));
      GateJobsTest.settle();
      assertEquals("Sin acceso", GateWidget.last.title());
    }
  }
}
