/*
 * Drives the launcher screen the way a user would: it finds buttons by their text and the token
 * field among the page's direct children. It then checks three things. Control without a token
 * only shows a toast. Solo lectura with a typed token switches to READ, writes a new session id
 * and seals the token so AgendaKey.open returns it. Desvincular removes "auth" and falls back to
 * demo mode. Each widget check comes after settle, so the redraw queued on the work thread has
 * finished.
 */
package es.branelor.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.branelor.widgets.agenda.AgendaKey;
import es.branelor.widgets.stub.AndroidKeyStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Linking, the three modes and unlinking, from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {
  /**
   * Clicks the first direct child Button whose text matches exactly; nested buttons are not
   * searched, and a missing label fails the test with that label.
   */
  static void press(LinearLayout page, String text) {
    for (int i = 0; i < page.getChildCount(); i++) {
      if (page.getChildAt(i) instanceof Button button && text.contentEquals(button.getText())) {
        button.performClick();
        return;
      }
    }
    throw new AssertionError(text);
  }

  /**
   * Returns the first EditText child, which on this page is the token field.
   */
  static EditText token(LinearLayout page) {
    for (int i = 0; i < page.getChildCount(); i++) {
      if (page.getChildAt(i) instanceof EditText field) return field;
    }
    throw new AssertionError("token");
  }

  @Test public void modesNeedATokenAndUnlinkFallsBackToDemo() throws Exception {
    // The keystore stub is installed before the activity exists, so sealing and opening the token
    // later go through it.
    AndroidKeyStoreStub.install();
    System.setProperty("inca.origin", "http://127.0.0.1:9");
    CasaActivity activity = Robolectric.setupActivity(CasaActivity.class);
    GateJobsTest.settle();
    // The content view's first child is the page; its child 0 is the widget frame and child 1 the
    // title.
    LinearLayout page = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content))
        .getChildAt(0);
    // The preview shows the drawn gate widget with its title.
    assertTrue(((ViewGroup) page.getChildAt(0)).getChildCount() > 0);
    assertEquals(GateWidget.last.title(), ((TextView) page.getChildAt(1)).getText().toString());
    Session session = new Session(activity);
    SharedPreferences prefs = activity.getSharedPreferences("inca", 0);
    assertEquals(Session.Mode.DEMO, session.mode());

    press(page, "Control");
    assertEquals("Escribe el token de Home Assistant", ShadowToast.getTextOfLatestToast());
    // link returns before session.change when the token is empty, so the stored mode is still the
    // default.
    assertEquals(Session.Mode.DEMO, session.mode());

    String before = session.id();
    token(page).setText("secreto");
    press(page, "Solo lectura");
    assertEquals(Session.Mode.READ, session.mode());
    assertNotEquals(before, session.id());
    assertEquals("secreto", AgendaKey.open(prefs.getString("auth", "")));
    GateJobsTest.settle();
    // Linked, the widget reads Home Assistant (here a closed local port) and gives the time.
    assertEquals("Sin conexión", GateWidget.last.title());
    assertTrue(GateWidget.last.detail().contains("Consulta"));

    press(page, "Desvincular");
    // unlink clears every "inca" preference, so mode() falls back to its DEMO default.
    assertFalse(prefs.contains("auth"));
    assertEquals(Session.Mode.DEMO, session.mode());
    GateJobsTest.settle();
    assertFalse(GateWidget.last.detail().contains("Consulta"));
  }
}
