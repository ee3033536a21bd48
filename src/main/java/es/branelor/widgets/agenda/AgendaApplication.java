/*
 * At process start, opens the agenda store early, but only when the active preferences hold a
 * non-empty linked value.
 */
package es.branelor.widgets.agenda;

import android.app.Application;

public final class AgendaApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    // Open the store early when an account is already linked.
    if (!getSharedPreferences("agenda.active.v1", MODE_PRIVATE)
        .getString("linked", "")
        .isEmpty()) {
      AgendaStore.get(this);
    }
  }
}
