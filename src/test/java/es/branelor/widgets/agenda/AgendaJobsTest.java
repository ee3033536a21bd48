/*
 * Robolectric tests that drive the agenda from a freshly installed widget and check what reaches
 * the widget, the row actions and the agenda screens. Before each test, install() clears the
 * per-process store, creates and updates a widget, and waits for the first sync. Each test then
 * acts through an intent or a dialog button and calls synced() before it reads the result. The
 * results are read back from the store and from the progress text the widget shows as "done /
 * total". The helpers all() and text() search view trees, and the other tests in this package
 * reuse them along with forgetStore() and synced().
 */
package es.branelor.widgets.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import es.branelor.widgets.R;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The agenda's jobs in demo mode, started from the widget and its URIs. */
@RunWith(RobolectricTestRunner.class)
public class AgendaJobsTest {
  private Application app;
  private AppWidgetManager manager;
  /**
   * Id handed out by the shadow widget manager; progress() reads the view last pushed to this
   * widget.
   */
  private int widget;
  private AgendaStore store;
  private final LocalDate today = Task.today();

  @Before public void install() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Cleared before anything calls AgendaStore.get, so the update and get below build a new store
    // instead of reusing one left by an earlier test in the same process.
    forgetStore();
    manager = AppWidgetManager.getInstance(app);
    widget = shadowOf(manager).createWidget(AgendaWidget.class, R.layout.agenda_widget);
    new AgendaWidget().onUpdate(app, manager, new int[] {widget});
    store = AgendaStore.get(app);
    // Each test starts only after the work queued by the update has finished and its result has
    // been drawn on the main thread.
    synced();
  }

  /** The store is kept per process; each test starts as a fresh install. */
  static void forgetStore() throws Exception {
    // The field name must match AgendaStore's, or getDeclaredField throws NoSuchFieldException and
    // every test fails in setup.
    Field instance = AgendaStore.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  /** Waits for the syncs queued so far, then runs the main thread's work. */
  static void synced() throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    AgendaStore.get(RuntimeEnvironment.getApplication()).sync(done::countDown);
    // If the callback has not run within ten seconds, the assertion fails and the test does not
    // hang.
    assertTrue(done.await(10, TimeUnit.SECONDS));
    // Runs the work the sync posted back to the main thread, such as a widget redraw; without it,
    // progress() could still show the old count.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Depth-first with the parent before its children, so get(0) in the tests is the first match in
   * layout order; a root of the wanted type is itself included.
   */
  static <T extends View> List<T> all(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) found.add(type.cast(root));
    if (root instanceof ViewGroup group) {
      for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type));
    }
    return found;
  }

  static TextView text(View root, String text) {
    for (TextView view : all(root, TextView.class)) {
      if (view.getText().toString().equals(text)) return view;
    }
    // The message is the missing text, so text() also serves as an assertion that the text is on
    // screen.
    throw new AssertionError(text);
  }

  private String progress() {
    return ((TextView) shadowOf(manager).getViewFor(widget).findViewById(R.id.progress))
        .getText().toString();
  }

  private Task task(LocalDate day, String title) {
    // Gives null when no task with that title occurs on that day, which editorDeletesATask uses to
    // prove the deletion.
    for (Task task : store.current().on(day)) if (task.title().equals(title)) return task;
    return null;
  }

  /**
   * Builds the intent a row tap would send: the data URI binds it to the current session and
   * today, and the task id and version name the exact task state.
   */
  private Intent row(Task task, String action) {
    return new Intent(app, AgendaRowAction.class)
        .setData(AgendaWidget.binding(store.session(), today))
        .putExtra("task", task.id()).putExtra("version", task.version())
        .putExtra("rowAction", action).putExtra("done", true);
  }

  private AgendaActivity open(String path) {
    Uri uri = Uri.parse("inca://agenda/" + store.session() + "/" + path);
    return Robolectric.buildActivity(AgendaActivity.class,
        new Intent(app, AgendaActivity.class).setData(uri)).setup().get();
  }

  private static AlertDialog dialog() {
    // Always the newest dialog, so after one button opens a confirmation, calling dialog() again
    // returns the confirmation.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test public void widgetRendersTheDemoDayAndARowCheckSyncs() throws Exception {
    // The demo day starts with one of its four tasks done.
    assertEquals("1 / 4", progress());
    // The next redraw is set for Madrid's midnight.
    assertEquals(today.plusDays(1).atStartOfDay(Task.MADRID).toInstant().toEpochMilli(),
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime);
    Robolectric.buildActivity(AgendaRowAction.class, row(task(today, "Preparar la reunión"), "check"))
        .create();
    // Checking one task moves the widget from 1 / 4 to 2 / 4 once the sync has sent the command
    // and nothing is left unsent.
    synced();
    assertEquals(0, store.unsent());
    assertTrue(task(today, "Preparar la reunión").done(today));
    assertEquals("2 / 4", progress());
  }

  @Test public void rowEditOpensTheEditorForThatTask() throws Exception {
    AgendaRowAction action = Robolectric.buildActivity(AgendaRowAction.class,
        row(task(today, "Paseo por el parque"), "edit")).create().get();
    // The row action does not edit anything itself; it forwards to AgendaActivity, and replaying
    // that intent opens the editor, whose first text field holds the title.
    Intent next = shadowOf(action).getNextStartedActivity();
    assertEquals(AgendaActivity.class.getName(), next.getComponent().getClassName());
    Robolectric.buildActivity(AgendaActivity.class, next).setup();
    assertEquals("Paseo por el parque", all(dialog().getWindow().getDecorView(), EditText.class)
        .get(0).getText().toString());
  }

  @Test public void addFromTheWidgetRefusesAnEmptyTitleThenSaves() throws Exception {
    AgendaActivity activity = open("add");
    AlertDialog editor = dialog();
    EditText title = all(editor.getWindow().getDecorView(), EditText.class).get(0);
    // With the title still empty, the positive button only sets an error and the dialog stays up,
    // so the second click still works.
    editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("Escribe un título válido", title.getError());
    assertTrue(editor.isShowing());
    title.setText("Comprar pan");
    editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    synced();
    assertNotNull(task(today, "Comprar pan"));
    // Adding a task raises the total from 4 to 5 while the done count stays at 1.
    assertEquals("1 / 5", progress());
    text(activity.getWindow().getDecorView(), "Comprar pan");
  }

  @Test public void editorDeletesATask() throws Exception {
    open("edit/" + task(today, "Regar las plantas").id());
    // The neutral button asks to delete, and the positive button of the dialog it opens confirms;
    // the total then drops from 4 to 3.
    dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    synced();
    assertEquals(null, task(today, "Regar las plantas"));
    assertEquals("1 / 3", progress());
  }

  @Test public void demoPlanImportsItsOpenStepsAsUndatedTasks() throws Exception {
    AgendaActivity activity = open("today");
    text(activity.getWindow().getDecorView(), "Importar plan").performClick();
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    synced();
    List<String> undated = new ArrayList<>();
    // on(null) gives the tasks that have no date.
    for (Task task : store.current().on(null)) undated.add(task.title());
    assertEquals(List.of("Clasificar carpetas", "Ordenar el escritorio", "Organizar fotos",
        "Revisar el calendario"), undated.stream().sorted().toList());
  }

  @Test public void dayNavigationShowsOtherDaysAndUndatedTasks() throws Exception {
    AgendaActivity activity = open("today");
    View page = activity.getWindow().getDecorView();
    text(page, "Recoger el paquete  09:30");
    // "›" moves to the next day, which is empty; "Sin fecha" lists the undated tasks and "Hoy"
    // goes back to today.
    text(page, "›").performClick();
    text(page, "Sin tareas para este día");
    text(page, "Sin fecha").performClick();
    text(page, "Organizar fotos");
    text(page, "Hoy").performClick();
    text(page, "Regar las plantas");
  }
}
