/*
 * Draws the gate widget and turns each tap into a GateService start. passive() reads the gate once
 * when no follow is running, and show() maps a reading to art, timer, text and the tap action.
 * message() shows text-only states. draw() builds the views with a PendingIntent carrying the
 * session id, ticket, action and cycle, updates every widget instance and hands the panel to the
 * main thread.
 */
package es.branelor.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import es.branelor.widgets.gate.Gate;
import es.branelor.widgets.gate.HomeAssistant;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

public final class GateWidget extends AppWidgetProvider {
  /**
   * A drawn widget with its title and detail, kept for last and preview.
   */
  record Panel(RemoteViews widget, String title, String detail) {}

  /**
   * One thread shared with GateService, so widget work and service work never overlap.
   */
  static final ScheduledExecutorService WORK = Executors.newSingleThreadScheduledExecutor();
  static final Handler UI = new Handler(Looper.getMainLooper());
  /**
   * When set, receives each drawn panel on the main thread.
   */
  static Consumer<Panel> preview;

  static Panel last;

  @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    // Keeps the broadcast alive until the read finishes off the main thread.
    BroadcastReceiver.PendingResult result = goAsync();
    Context app = context.getApplicationContext();
    WORK.execute(() -> {
      try { passive(app); }
      finally { if (result != null) result.finish(); }
    });
  }

  static void passive(Context context) {
    // Leaves the display to a running follow.
    if (GateService.following) return;
    Session current = new Session(context);
    // Demo mode reads the gate even when locked.
    if (current.mode() != Session.Mode.DEMO && !current.unlocked()) {
      message(context, "Sin lectura", "Desbloquea y actualiza",
          R.drawable.ic_unknown);
      return;
    }
    try { show(context, current.source().read(), false); }
    catch (Exception unknown) { problem(context, unknown); }
  }

  static void problem(Context context, Exception unknown) {
    if (unknown instanceof HomeAssistant.AccessDenied) {
      message(context, "Sin acceso", "Revisa la vinculación", R.drawable.ic_unknown);
    } else if (unknown instanceof HomeAssistant.BadSnapshot) {
      message(context, "Sin datos", "Revisa Home Assistant", R.drawable.ic_unknown);
    } else {
      message(context, "Sin conexión", "Toca para actualizar", R.drawable.ic_offline);
    }
  }

  static void message(Context context, String title, String detail, int art) {
    draw(context, art, title, "", detail, false, Gate.Action.REFRESH, 0L);
  }

  static void show(Context context, Gate.Reading reading, boolean following) {
    // The issue text becomes the title, and "Sin conexión" gets the offline art.
    if (reading.phase() == Gate.Phase.UNKNOWN) {
      message(context, reading.issue(), "Toca para actualizar",
          "Sin conexión".equals(reading.issue()) ? R.drawable.ic_offline : R.drawable.ic_unknown);
      return;
    }
    Session current = new Session(context);
    boolean timerVisible = current.cooling();
    // An unfollowed reading of a gate that is not closed may already be out of date, so its timer
    // is hidden and a tap only refreshes.
    boolean stale = !following && reading.phase() != Gate.Phase.CLOSED;
    Gate.Action action = reading.action();
    // The first match wins: issue, then stale or read-only, moving, cooling, and finally the
    // action; an open gate whose action is neither OPEN nor CLOSE reads as an automatic close
    // coming soon.
    String text = reading.issue() != null ? reading.issue()
        : stale || current.mode() == Session.Mode.READ ? "Toca para actualizar"
        : reading.moving() ? "En movimiento"
        : timerVisible ? "Espera un instante"
        : action == Gate.Action.OPEN ? "Toca para abrir"
        : action == Gate.Action.CLOSE ? "Toca para cerrar"
        : "Cierre automático próximo";
    if (stale || current.mode() == Session.Mode.READ || timerVisible) {
      action = Gate.Action.REFRESH;
    }
    int art = switch (reading.phase()) {
      case OPEN -> R.drawable.gate_open;
      case OPENING -> R.drawable.gate_opening;
      case CLOSING -> R.drawable.gate_closing;
      case CLOSED -> R.drawable.gate_closed;
      // Never reached after the early return, but needed to make the switch exhaustive.
      case UNKNOWN -> R.drawable.ic_unknown;
    };
    String timer = stale ? "" : reading.timer();
    // An open gate always shows a timer, using a placeholder when none is given.
    if (reading.phase() == Gate.Phase.OPEN && timer.isEmpty()) timer = "–:––";
    draw(context, art, reading.phase().title, timer, text, reading.issue() != null, action,
        reading.cycle());
  }

  /**
   * The path segments follow the order in which GateService.handle reads them: id, ticket, action
   * name, cycle.
   */
  static Intent intent(Context context, Session current, Gate.Action action, long cycle) {
    Uri uri = new Uri.Builder().scheme("inca").authority("principal")
        .appendPath(current.id()).appendPath(current.ticket())
        .appendPath(action.name()).appendPath(Long.toString(cycle)).build();
    return new Intent(context, GateService.class).setData(uri);
  }

  private static void draw(Context context, int art, String title, String timer,
      String detail, boolean warning, Gate.Action action, long cycle) {
    Session current = new Session(context);
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.gate);
    // Locale.ROOT keeps the digits ASCII; the time uses the device's time zone.
    String checked = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
    String mode = switch (current.mode()) {
      case CONTROL -> "Control real";
      case READ -> "Solo lectura";
      case DEMO -> "Simulación";
    };
    views.setImageViewResource(R.id.art, art);
    views.setImageViewResource(R.id.mode, current.mode() == Session.Mode.DEMO
        ? R.drawable.ic_demo : R.drawable.ic_eye);
    // Control mode hides the icon; the other modes show the demo art or the eye art.
    views.setViewVisibility(R.id.mode,
        current.mode() == Session.Mode.CONTROL ? android.view.View.GONE : android.view.View.VISIBLE);
    views.setViewVisibility(R.id.warning,
        warning ? android.view.View.VISIBLE : android.view.View.GONE);
    views.setViewVisibility(R.id.timer, timer.isEmpty()
        ? android.view.View.GONE : android.view.View.VISIBLE);
    views.setTextViewText(R.id.timer, timer);
    // Outside demo mode, the detail also gives the time of the check.
    detail += current.mode() == Session.Mode.DEMO ? "" : "\nConsulta " + checked;
    views.setContentDescription(android.R.id.background, "Barrera principal. "
        + mode + ". " + title + (timer.isEmpty() ? "" : " " + timer)
        + ". " + detail);
    views.setOnClickPendingIntent(android.R.id.background,
        PendingIntent.getForegroundService(context, 0,
            intent(context, current, action, cycle),
            PendingIntent.FLAG_IMMUTABLE));
    // Replaces the views of every instance of this provider.
    AppWidgetManager.getInstance(context).updateAppWidget(
        new ComponentName(context, GateWidget.class), views);
    Panel panel = new Panel(views, title, detail);
    // last and preview are only touched on the main thread.
    UI.post(() -> {
      last = panel;
      if (preview != null) preview.accept(panel);
    });
  }
}
