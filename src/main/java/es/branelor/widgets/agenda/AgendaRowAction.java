/*
 * Handles one tap on a widget row and then closes. The intent must carry the row binding URI for
 * the current session and today, plus a task id and a version that still match the journal. An
 * edit tap opens the agenda activity at the task's edit URI. A check tap queues a check operation
 * only when the requested state differs from the current one.
 */
package es.branelor.widgets.agenda;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.time.LocalDate;
import java.util.List;

/** Keyguard gates widget row actions. This headless activity only validates and dispatches them. */
public final class AgendaRowAction extends Activity {
  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    try {
      // saved is non-null only when the activity is recreated, so each tap is dispatched at most
      // once. finish runs in every case, even if dispatch throws.
      if (saved == null && !getSystemService(KeyguardManager.class).isDeviceLocked()) {
        dispatch(getIntent());
      }
    } finally {
      finish();
    }
  }

  private void dispatch(Intent intent) {
    AgendaStore store = AgendaStore.get(this);
    Journal journal = store.current();
    LocalDate today = Task.today();
    // The binding holds both the session and the date, so taps on rows drawn for another session
    // or an earlier day fail to match and are ignored.
    if (journal != null && AgendaWidget.binding(store.session(), today).equals(intent.getData())) {
      String id = intent.getStringExtra("task");
      Task task = journal.tasks().get(id);
      // A version mismatch means the row was drawn from an older copy of the task. The default of
      // -1 stands in for a missing extra.
      if (task != null
          && task.occurs(today)
          && task.version() == intent.getIntExtra("version", -1)) {
        String action = intent.getStringExtra("rowAction");
        if ("edit".equals(action)) {
          Uri uri =
              new Uri.Builder()
                  .scheme("inca")
                  .authority("agenda")
                  .appendPath(store.session())
                  .appendPath("edit")
                  .appendPath(id)
                  .build();
          startActivity(
              new Intent(this, AgendaActivity.class)
                  .setData(uri)
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if ("check".equals(action) && intent.hasExtra("done")) {
          boolean done = intent.getBooleanExtra("done", false);
          // Nothing is queued when the task already has the requested state, for example after a
          // repeated tap.
          if (done != task.done(today)) {
            store.queue(store.session(), List.of(task.check(today, done)));
          }
        }
      }
    }
  }
}
