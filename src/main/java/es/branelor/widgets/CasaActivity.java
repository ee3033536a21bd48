/*
 * The launcher screen. It shows the drawn gate widget through GateWidget.preview and last, and
 * asks for a fresh read on open. A token field and three modes link Home Assistant: Control and
 * Solo lectura seal the token into "auth", Simulación needs none, and each change writes a new
 * session id through Session.change. In Simulación the simulator's offline switch and its order
 * count are shown. Unlink clears the link and its key. Every change redraws both widgets.
 */
package es.branelor.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.branelor.widgets.agenda.AgendaWidget;

/** Pantalla principal: vinculación, modo y vista previa de la barrera. */
public final class CasaActivity extends Activity {
  private Session session;
  private FrameLayout widget;
  private TextView title, detail, mode, orders;
  private CheckBox offline;
  private EditText token;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    session = new Session(this);
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(32, 32, 32, 32);
    widget = new FrameLayout(this);
    page.addView(widget, new LinearLayout.LayoutParams(-1, 400));
    title = new TextView(this);
    title.setTextSize(20);
    page.addView(title);
    detail = new TextView(this);
    page.addView(detail);
    mode = new TextView(this);
    mode.setPadding(0, 24, 0, 0);
    page.addView(mode);
    token = new EditText(this);
    token.setHint("Token de Home Assistant");
    token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    page.addView(token);
    page.addView(button("Control", () -> link(Session.Mode.CONTROL)));
    page.addView(button("Solo lectura", () -> link(Session.Mode.READ)));
    page.addView(button("Simulación", () -> link(Session.Mode.DEMO)));
    offline = new CheckBox(this);
    offline.setText("Simular sin conexión");
    offline.setOnCheckedChangeListener((view, checked) -> {
      Session.SIMULATOR.offline(checked);
      redraw();
    });
    page.addView(offline);
    orders = new TextView(this);
    page.addView(orders);
    page.addView(button("Desvincular", this::unlink));
    setContentView(page);
    GateWidget.preview = this::show;
    if (GateWidget.last != null) show(GateWidget.last);
    state();
    redraw();
  }

  @Override public void onDestroy() {
    GateWidget.preview = null;
    super.onDestroy();
  }

  private Button button(String text, Runnable click) {
    Button button = new Button(this);
    button.setText(text);
    button.setOnClickListener(view -> click.run());
    return button;
  }

  private void show(GateWidget.Panel panel) {
    widget.removeAllViews();
    widget.addView(panel.widget().apply(this, widget));
    title.setText(panel.title());
    detail.setText(panel.detail());
    state();
  }

  private void state() {
    boolean demo = session.mode() == Session.Mode.DEMO;
    mode.setText("Modo: " + switch (session.mode()) {
      case CONTROL -> "Control";
      case READ -> "Solo lectura";
      case DEMO -> "Simulación";
    });
    offline.setChecked(Session.SIMULATOR.offline());
    offline.setVisibility(demo ? View.VISIBLE : View.GONE);
    orders.setText("Órdenes simuladas: " + Session.SIMULATOR.orders());
    orders.setVisibility(demo ? View.VISIBLE : View.GONE);
  }

  private void link(Session.Mode chosen) {
    String typed = token.getText().toString().trim();
    if (chosen != Session.Mode.DEMO && typed.isEmpty()) {
      toast("Escribe el token de Home Assistant");
      return;
    }
    try {
      session.change(chosen, chosen == Session.Mode.DEMO ? null : typed);
    } catch (Exception failed) {
      toast("No se pudo guardar la vinculación. Desbloquea el teléfono y vuelve a intentarlo.");
      return;
    }
    token.setText("");
    state();
    redraw();
  }

  private void unlink() {
    try {
      session.unlink();
    } catch (Exception failed) {
      toast("No se pudo borrar la clave guardada");
    }
    state();
    redraw();
  }

  /** Redraws the gate widget, which also feeds the preview, and asks the agenda widget to update. */
  private void redraw() {
    GateWidget.WORK.execute(() -> GateWidget.passive(getApplicationContext()));
    int[] ids = AppWidgetManager.getInstance(this)
        .getAppWidgetIds(new ComponentName(this, AgendaWidget.class));
    sendBroadcast(new Intent(this, AgendaWidget.class)
        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
  }

  private void toast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }
}
