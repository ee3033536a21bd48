/*
 * Robolectric test of the agenda linked to HomeAssistantStub on loopback. It installs the keystore
 * stub and resets the store, then starts the server and points the app at it through the
 * inca.origin property. A saved agenda for another account is seeded before linking. The test
 * checks that this agenda is kept until its session is closed, that a queued put then syncs, and
 * that relinking with a wrong token surfaces the AUTH issue on screen.
 */
package es.branelor.widgets.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;

import es.branelor.widgets.R;
import es.branelor.widgets.stub.AndroidKeyStoreStub;
import es.branelor.widgets.stub.HomeAssistantStub;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The agenda linked to the local Home Assistant stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkedAgendaTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Writes the preferences a link leaves, with the token sealed by AgendaKey and a fresh random
   * session, then runs whatever the app posted to the main thread in response.
   */
  private void link(String token) throws Exception {
    app.getSharedPreferences("inca", 0).edit().putString("mode", "CONTROL")
        .putString("auth", AgendaKey.seal(token))
        .putString("session", UUID.randomUUID().toString()).commit();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void syncsWithHomeAssistantAndAWrongTokenShowsAuth() throws Exception {
    AndroidKeyStoreStub.install();
    AgendaJobsTest.forgetStore();
    try (HomeAssistantStub home = new HomeAssistantStub("llave")) {
      // The stub binds a free loopback port, so the origin is known only after it has started.
      System.setProperty("inca.origin", home.origin());
      // An agenda kept from another account stays until its session is closed.
      app.getSharedPreferences("agenda.active.v1", 0).edit().putString("linked", Json.obj(
          "server", Json.obj("schema", 1, "account", "otra", "users", Json.obj("otra", "Otra"),
              "tasks", new JSONArray()), "pending", new JSONArray()).toString()).commit();
      link("llave");
      AppWidgetManager manager = AppWidgetManager.getInstance(app);
      int widget = shadowOf(manager).createWidget(AgendaWidget.class, R.layout.agenda_widget);
      new AgendaWidget().onUpdate(app, manager, new int[] {widget});
      AgendaStore store = AgendaStore.get(app);
      AgendaJobsTest.synced();
      // The saved agenda belongs to otra while the server answers as casa, so the sync reports
      // ACCOUNT and keeps the old data.
      assertEquals(ConnectionIssue.ACCOUNT, store.issue);
      assertEquals("otra", store.current().account);
      AgendaActivity old = Robolectric.setupActivity(AgendaActivity.class);
      AgendaJobsTest.text(old.getWindow().getDecorView(), "Cerrar la sesión anterior").performClick();
      AgendaJobsTest.synced();
      assertEquals(HomeAssistantStub.ACCOUNT, store.current().account);

      LocalDate today = Task.today();
      Task task = Task.create("Llamar al taller", today.toString(), store.current().account);
      // After the sync, the server has stored the put at version 1, one above none, and the outbox
      // is empty.
      store.queue(store.session(), List.of(task.put("Llamar al taller", today.toString(), "", "once", 0)));
      AgendaJobsTest.synced();
      assertEquals(0, store.unsent());
      assertEquals(1, store.current().tasks().get(task.id()).version());

      // The stub now answers 401 to every request, so the store reports AUTH and the activity
      // shows its message.
      link("otra");
      AgendaJobsTest.synced();
      assertEquals(ConnectionIssue.AUTH, store.issue);
      AgendaActivity activity = Robolectric.setupActivity(AgendaActivity.class);
      assertNotNull(AgendaJobsTest.text(activity.getWindow().getDecorView(), ConnectionIssue.AUTH.message));
    }
  }
}
