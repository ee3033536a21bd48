/*
 * Draws the agenda home-screen widget and keeps it current. Every update path goes through render.
 * render builds one card per widget instance from the store's journal for today and then schedules
 * a broadcast for the next Madrid midnight. When instances exist, update also starts a store sync
 * and keeps the broadcast alive until the sync's callback runs. Row taps go to AgendaRowAction.
 * Its intent combines the card's template, which carries the binding URI, with a per-row fill-in
 * that carries the task id, the version, the action and, for check taps, the target done state.
 */
package es.branelor.widgets.agenda;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import es.branelor.widgets.R;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class AgendaWidget extends AppWidgetProvider {
  /**
   * The custom action of the midnight alarm. It is handled like a system clock change.
   */
  private static final String MIDNIGHT = "es.branelor.widgets.MADRID_DAY";
  static final Locale ES = Locale.forLanguageTag("es-ES");

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Alarms and clock or zone changes all redraw and sync, because any of them can change which
    // day counts as today.
    if (MIDNIGHT.equals(action)
        || Intent.ACTION_DATE_CHANGED.equals(action) // system date/time/timezone change
        || Intent.ACTION_TIME_CHANGED.equals(action)
        || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
      update(context);
    } else {
      super.onReceive(context, intent);
    }
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    update(context);
  }

  private void update(Context context) {
    AgendaStore store = AgendaStore.get(context);
    // render returns false when no widget instance exists. In that case no sync is started and
    // goAsync is never called.
    if (!render(context, store)) return;
    // Keep the receiver alive until the sync completes.
    BroadcastReceiver.PendingResult result = goAsync();
    store.sync(
        () -> {
          if (result != null) result.finish();
        });
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager m, int id, Bundle o) {
    // A resize only redraws, because the row height depends on the widget's reported size. It does
    // not sync.
    render(context, AgendaStore.get(context));
  }

  /**
   * Request code 0 and an identical intent make every call resolve to the same PendingIntent. A
   * later set therefore replaces the earlier alarm, and cancel in onDisabled finds it.
   */
  private static PendingIntent nextDay(Context context) {
    return PendingIntent.getBroadcast(
        context,
        0,
        new Intent(context, AgendaWidget.class).setAction(MIDNIGHT),
        PendingIntent.FLAG_IMMUTABLE);
  }

  @Override
  public void onDisabled(Context context) {
    context.getSystemService(AlarmManager.class).cancel(nextDay(context));
  }

  /**
   * Returns whether any widget instance exists. Callers use this result to decide whether to sync.
   */
  static boolean render(Context context, AgendaStore store) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, AgendaWidget.class));
    if (ids.length == 0) return false;
    LocalDate today = Task.today();
    List<Task> visible = store.current() == null ? List.of() : store.current().on(today);
    for (int id : ids) {
      Bundle options = manager.getAppWidgetOptions(id);
      int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 190);
      // Portrait uses the max-height option and landscape uses the min height. A missing min
      // height defaults to 190 dp.
      int height =
          context.getResources().getConfiguration().orientation
                  == Configuration.ORIENTATION_PORTRAIT
              ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minHeight)
              : minHeight;
      manager.updateAppWidget(id, card(context, store, today, visible, height));
    }
    // Start of the next day in Task.MADRID, not in the device zone, so the day rolls over with the
    // agenda's own calendar.
    long midnight =
        today
            .plusDays(1)
            .atStartOfDay(Task.MADRID)
            .toInstant()
            .toEpochMilli();
    // RTC does not wake the device. A missed alarm fires once the device is next awake.
    context
        .getSystemService(AlarmManager.class)
        .set(AlarmManager.RTC, midnight, nextDay(context));
    return true;
  }

  /**
   * All links share request code 0. Their different data URIs still make them distinct
   * PendingIntents.
   */
  private static PendingIntent link(Context context, String session, String kind, String id) {
    Uri uri =
        new Uri.Builder()
            .scheme("inca")
            .authority("agenda")
            .appendPath(session)
            .appendPath(kind)
            .appendPath(id)
            .build();
    return PendingIntent.getActivity(
        context,
        0,
        new Intent(context, AgendaActivity.class).setData(uri),
        PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * This URI is compared exactly in AgendaRowAction, so the same session and date must be used on
   * both sides.
   */
  static Uri binding(String session, LocalDate today) {
    return new Uri.Builder()
        .scheme("inca")
        .authority("rows")
        .appendPath(session)
        .appendPath(today.toString())
        .build();
  }

  /**
   * Fills in the per-row extras that merge into the mutable template intent.
   */
  private static Intent action(Task task, String kind) {
    return new Intent()
        .putExtra("task", task.id())
        .putExtra("version", task.version())
        .putExtra("rowAction", kind);
  }

  /**
   * Estimates how many rows fit by dividing the space by a per-row height of at least 30, then
   * clamps the result to 1..12. For example, with 200 and a title of 16, the per-row value is
   * 16*1.35+7=28.6, raised to 30, which gives 6.67 and so 6 rows.
   */
  static int visibleRows(float availableSp, float titleSp) {
    int estimated = (int) (availableSp / Math.max(30f, titleSp * 1.35f + 7f));
    return Math.max(1, Math.min(12, estimated));
  }

  private static RemoteViews card(
      Context context, AgendaStore store, LocalDate today, List<Task> tasks, int height) {
    RemoteViews card = new RemoteViews(context.getPackageName(), R.layout.agenda_widget);
    String account = store.session();
    PendingIntent open = link(context, account, "today", "");
    card.setOnClickPendingIntent(android.R.id.background, open);
    card.setOnClickPendingIntent(R.id.today, open);
    card.setOnClickPendingIntent(R.id.progress, open);
    card.setOnClickPendingIntent(R.id.add_task, link(context, account, "add", ""));
    // Spanish month abbreviations can end with a period, which is removed here.
    String status =
        "Hoy · "
            + today
                .format(DateTimeFormatter.ofPattern("d MMM", ES))
                .replace(".", "");
    if (store.isDemo() && store.current() != null) {
      status += " · Demo";
    }
    // These checks run after the Demo suffix and replace the whole status. Priority goes to no
    // network, then missing service, then the count of unsent operations, which shows only when
    // the store is not locked.
    if (store.isOffline() || store.issue == ConnectionIssue.NETWORK) {
      status = "Hoy · Sin red";
    } else if (store.issue == ConnectionIssue.INSTALL || store.issue == ConnectionIssue.SERVICE) {
      status = "Hoy · Sin servicio";
    } else if (store.unsent() > 0 && !store.locked()) {
      status = "Hoy · " + store.unsent() + " por subir";
    }
    card.setTextViewText(R.id.today, status);
    int total = tasks.size();
    int done = 0;
    for (Task task : tasks) {
      if (task.done(today)) done++;
    }
    card.setViewVisibility(R.id.progress, total == 0 ? View.GONE : View.VISIBLE);
    card.setTextViewText(R.id.progress, done + " / " + total);
    card.setContentDescription(R.id.progress, done + " de " + total + " hechas");
    // With no rows, the message depends on state. A journal means an empty day. Otherwise a locked
    // store asks the user to check the account, and anything else asks for setup.
    card.setTextViewText(
        R.id.agenda_empty,
        total != 0
            ? ""
            : store.current() != null
                ? "Sin tareas para hoy"
                : store.locked() ? "Revisa tu cuenta" : "Configura tu agenda");
    card.setViewVisibility(R.id.agenda_empty, total == 0 ? View.VISIBLE : View.GONE);
    card.setViewVisibility(R.id.rows, total > 0 ? View.VISIBLE : View.GONE);
    card.setOnClickPendingIntent(R.id.agenda_empty, open);
    Intent rowIntent =
        new Intent(context, AgendaRowAction.class).setData(binding(account, today));
    // The template must be mutable so each row's fill-in extras can be merged into it. Its binding
    // data stays fixed.
    PendingIntent prototype =
        PendingIntent.getActivity(
            context,
            0,
            rowIntent,
            PendingIntent.FLAG_MUTABLE);
    card.setPendingIntentTemplate(R.id.rows, prototype);

    RemoteViews.RemoteCollectionItems.Builder builder =
        new RemoteViews.RemoteCollectionItems.Builder().setViewTypeCount(1).setHasStableIds(true);
    Resources resources = context.getResources();
    float density = resources.getDisplayMetrics().density;
    float headerHeight = resources.getDimension(R.dimen.agenda_header_height);
    float verticalPadding = resources.getDimension(R.dimen.agenda_padding_vertical) * 2;
    // height is in dp while the dimensions are in px, so they are divided by density. For example,
    // height 190 with 120 px of header and padding at density 2 gives 130 dp.
    float emptySpaceDp = height - (headerHeight + verticalPadding) / density;
    float titleDp = resources.getDimension(R.dimen.agenda_title_size) / density;
    // total 0 would give min 0, so the outer max keeps visible at 1 and idealDp never divides by
    // zero. For example, 130 dp and a 16 dp title give 4 rows, so ideal is 32.5 dp.
    int visible = Math.max(1, Math.min(total, visibleRows(emptySpaceDp, titleDp)));
    float idealDp = emptySpaceDp / visible;
    float heightDp = Math.max(30f, Math.min(44f, idealDp));
    // The floor is the title's px size times 1.35 plus 7 dp. With a 32 px title at density 2 that
    // is 57 px, and the 65 px from 32.5 dp wins.
    int rowHeightPx =
        Math.max(
            (int) (heightDp * density),
            (int) (resources.getDimension(R.dimen.agenda_title_size) * 1.35f + density * 7f));
    for (Task task : tasks) {
      boolean completed = task.done(today);
      RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.agenda_row);
      SpannableString title = new SpannableString(task.title());
      if (completed) {
        title.setSpan(new StrikethroughSpan(), 0, title.length(), 0);
      }
      row.setTextViewText(R.id.task_title, title);
      row.setTextColor(R.id.task_title, completed ? 0xFF66776E : 0xFF1B372F);
      row.setTextViewText(R.id.task_time, task.time());
      row.setViewVisibility(R.id.task_time, task.time().isEmpty() ? View.GONE : View.VISIBLE);
      row.setTextViewText(R.id.task_check, completed ? "✓" : "");
      row.setInt(
          R.id.task_check,
          "setBackgroundResource",
          completed ? R.drawable.agenda_done : R.drawable.agenda_unchecked);
      row.setContentDescription(
          R.id.check_target, (completed ? "Reabrir " : "Completar ") + task.title());
      row.setViewLayoutHeight(R.id.check_target, rowHeightPx, TypedValue.COMPLEX_UNIT_PX);
      row.setViewLayoutHeight(R.id.task_link, rowHeightPx, TypedValue.COMPLEX_UNIT_PX);
      // The check target asks for the opposite of the current state. AgendaRowAction ignores it if
      // the task already has that state.
      row.setOnClickFillInIntent(R.id.check_target, action(task, "check").putExtra("done", !completed));
      row.setContentDescription(R.id.task_link, "Editar " + task.title() + " " + task.time());
      row.setOnClickFillInIntent(R.id.task_link, action(task, "edit"));
      // A name-based UUID from the task id gives the same item id on every render.
      builder.addItem(
          UUID.nameUUIDFromBytes(task.id().getBytes(StandardCharsets.UTF_8))
              .getLeastSignificantBits(),
          row);
    }
    card.setRemoteAdapter(R.id.rows, builder.build());
    return card;
  }
}
