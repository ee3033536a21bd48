/*
 * The agenda screen that the widget opens. Its inca://agenda/<session>/<kind>/<id> URI picks what
 * shows first: today's list, the editor for a new task ("add") or for one task ("edit"). A URI
 * drawn for another session only opens today's list. The screen lists one day's tasks (null is
 * "Sin fecha"), with a check toggle and an edit tap on each, the store's status and a sync action,
 * the plan import and, for a foreign account, a way to close the old agenda. It also holds the
 * small view helpers that TaskEditor builds its form with.
 */
package es.branelor.widgets.agenda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Pantalla de la agenda: un día, sus tareas y el editor. */
public final class AgendaActivity extends Activity {
  AgendaStore store;
  /** The day shown; null shows the undated tasks. */
  private LocalDate day = Task.today();
  private LinearLayout page;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    store = AgendaStore.get(this);
    page = column();
    page.setPadding(dp(12), dp(12), dp(12), dp(12));
    ScrollView scroll = new ScrollView(this);
    scroll.addView(page);
    setContentView(scroll);
    draw();
    Journal journal = store.current();
    Uri uri = getIntent().getData();
    List<String> path = uri == null ? List.of() : uri.getPathSegments();
    // Only a URI drawn for the current session may open the editor.
    if (journal != null && path.size() >= 2 && path.get(0).equals(store.session())) {
      if ("add".equals(path.get(1))) {
        new TaskEditor(this, null, day).open();
      } else if ("edit".equals(path.get(1)) && path.size() == 3) {
        Task task = journal.tasks().get(path.get(2));
        if (task != null) new TaskEditor(this, task, day).open();
      }
    }
    sync();
  }

  /** Syncs, and redraws on the main thread once the sync is done. */
  private void sync() {
    store.sync(() -> runOnUiThread(this::draw));
  }

  private void draw() {
    page.removeAllViews();
    LinearLayout days = row();
    add(page, days, -1, 44, 0);
    add(days, button("‹", false, () -> move(-1)), 44, -1, 0);
    String title = day == null ? "Sin fecha" : day.equals(Task.today()) ? "Hoy"
        : day.format(DateTimeFormatter.ofPattern("EEEE d MMM yyyy", AgendaWidget.ES));
    TextView label = label(title, 18, 0xFF1B372F, true);
    label.setGravity(Gravity.CENTER);
    add(days, label, 0, -1, 4);
    add(days, button("›", false, () -> move(1)), 44, -1, 4);
    LinearLayout jumps = row();
    add(page, jumps, -1, 44, 6);
    add(jumps, button("Hoy", day != null && day.equals(Task.today()), () -> saved(Task.today())), 0, -1, 0);
    add(jumps, button("Sin fecha", day == null, () -> saved(null)), 0, -1, 4);
    add(jumps, button("+ Añadir", false, () -> {
      if (store.current() != null) new TaskEditor(this, null, day).open();
    }), 0, -1, 4);

    if (store.issue != ConnectionIssue.NONE) {
      add(page, label(store.issue.message, 14, 0xFFA02F26, false), -1, -2, 8);
    }
    if (store.issue == ConnectionIssue.ACCOUNT) {
      add(page, button("Cerrar la sesión anterior", false, () -> {
        store.forget();
        sync();
        draw();
      }), -1, 44, 6);
    }
    if (store.unsent() > 0) {
      add(page, label(store.unsent() + " cambios por subir", 14, 0xFF526B61, false), -1, -2, 8);
    }
    LinearLayout actions = row();
    add(page, actions, -1, 44, 8);
    add(actions, button("Sincronizar", false, this::sync), 0, -1, 0);
    add(actions, button("Importar plan", false, this::importPlan), 0, -1, 4);

    Journal journal = store.current();
    if (journal == null) {
      add(page, label("Configura tu agenda", 16, 0xFF526B61, false), -1, -2, 16);
      return;
    }
    List<Task> tasks = journal.on(day);
    if (tasks.isEmpty()) {
      add(page, label(day == null ? "Sin tareas sin fecha" : "Sin tareas para este día", 16, 0xFF526B61, false), -1, -2, 16);
    }
    for (Task task : tasks) {
      boolean done = task.done(day);
      LinearLayout line = row();
      add(page, line, -1, 48, 6);
      TextView check = button(done ? "✓" : "", done, () -> {
        store.queue(store.session(), List.of(task.check(day, !done)));
        draw();
      });
      check.setContentDescription((done ? "Reabrir " : "Completar ") + task.title());
      add(line, check, 44, -1, 0);
      TextView name = button(task.title() + (task.time().isEmpty() ? "" : "  " + task.time()), false,
          () -> new TaskEditor(this, task, day).open());
      name.setGravity(Gravity.CENTER_VERTICAL);
      add(line, name, 0, -1, 6);
    }
  }

  private void move(int days) {
    saved((day == null ? Task.today() : day).plusDays(days));
  }

  /** The demo's plan, or one pasted as JSON once linked, staged and then queued as undated tasks. */
  private void importPlan() {
    if (store.current() == null) return;
    if (store.isDemo()) {
      preview(Demo.PLAN);
      return;
    }
    EditText text = new EditText(this);
    text.setHint("Plan en JSON");
    show(new AlertDialog.Builder(this).setTitle("Importar plan").setView(text)
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Continuar", (view, button) -> preview(text.getText().toString()))
        .create());
  }

  private void preview(String plan) {
    Journal journal = store.current();
    String bound = store.session();
    List<Task> staged;
    try {
      staged = PlanImport.preview(Json.parse(plan), journal.account, journal.tasks().values());
    } catch (IllegalArgumentException invalid) {
      toast("El plan no es válido");
      return;
    }
    if (staged.isEmpty()) {
      toast("No hay pasos nuevos en el plan");
      return;
    }
    StringBuilder titles = new StringBuilder();
    List<JSONObject> commands = new ArrayList<>();
    for (Task task : staged) {
      titles.append("• ").append(task.title()).append('\n');
      commands.add(task.put(task.title(), "", "", "once", 0));
    }
    show(new AlertDialog.Builder(this).setTitle("Añadir " + staged.size() + " tareas sin fecha")
        .setMessage(titles.toString().trim())
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Añadir", (view, button) -> {
          store.queue(bound, commands);
          saved(null);
        })
        .create());
  }

  LinearLayout column() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  LinearLayout row() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    return layout;
  }

  int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private int size(int value) {
    return value < 0 ? value : dp(value);
  }

  /**
   * Sizes are -1 for match parent, -2 for wrap, 0 for a weight of 1 and dp otherwise; the margin,
   * in dp, goes before the child along the parent's direction.
   */
  void add(LinearLayout parent, View child, int width, int height, int margin) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        size(width), size(height), width == 0 || height == 0 ? 1f : 0f);
    if (parent.getOrientation() == LinearLayout.HORIZONTAL) params.setMarginStart(dp(margin));
    else params.topMargin = dp(margin);
    parent.addView(child, params);
  }

  TextView button(String text, boolean checked, Runnable click) {
    TextView button = label(text, 15, checked ? 0xFFFFFFFF : 0xFF1B372F, checked);
    button.setGravity(Gravity.CENTER);
    button.setPadding(dp(6), 0, dp(6), 0);
    button.setBackgroundColor(checked ? 0xFF2E7D32 : 0xFFDDE5E1);
    button.setOnClickListener(view -> click.run());
    return button;
  }

  TextView label(String text, int sp, int color, boolean bold) {
    TextView label = new TextView(this);
    label.setText(text);
    label.setTextSize(sp);
    label.setTextColor(color);
    if (bold) label.setTypeface(label.getTypeface(), android.graphics.Typeface.BOLD);
    return label;
  }

  void pickDate(LocalDate start, Consumer<LocalDate> picked) {
    new DatePickerDialog(this, (view, year, month, dayOfMonth) ->
        picked.accept(LocalDate.of(year, month + 1, dayOfMonth)),
        start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth()).show();
  }

  void show(AlertDialog dialog) {
    dialog.show();
  }

  void toast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  /** Shows the day of a saved task and redraws. */
  void saved(LocalDate day) {
    this.day = day;
    draw();
  }
}
