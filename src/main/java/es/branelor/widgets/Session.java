/*
 * The link state kept in the "inca" preferences: the mode, the sealed token ("auth") and the
 * session id, which is written afresh on every link or mode change. It also hands out the
 * single-use tap permits: a permit needs the current id and ticket, no cooling time and, outside
 * demo mode, an unlocked phone; consuming it starts the cooling time and rotates the ticket.
 */
package es.branelor.widgets;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import es.branelor.widgets.agenda.AgendaKey;
import es.branelor.widgets.gate.Gate;
import es.branelor.widgets.gate.HomeAssistant;
import es.branelor.widgets.gate.Simulator;

import java.util.UUID;

/** Estado de la vinculación y permisos de un solo uso para actuar sobre la barrera. */
public final class Session {
  public enum Mode { CONTROL, READ, DEMO }

  /** The demo gate, shared by the whole process. */
  static final Simulator SIMULATOR = new Simulator(SystemClock::elapsedRealtime);
  /**
   * The tap ticket and the time of the last consumed permit are process-wide, because every
   * caller builds its own Session.
   */
  private static String ticket = UUID.randomUUID().toString();
  private static long consumed = Long.MIN_VALUE / 2;

  private final Context context;
  private final SharedPreferences prefs;

  public Session(Context context) {
    this.context = context;
    prefs = context.getSharedPreferences("inca", Context.MODE_PRIVATE);
  }

  public Mode mode() {
    return Mode.valueOf(prefs.getString("mode", Mode.DEMO.name()));
  }

  public String id() {
    String id = prefs.getString("session", "");
    if (id.isEmpty()) {
      id = UUID.randomUUID().toString();
      prefs.edit().putString("session", id).commit();
    }
    return id;
  }

  public String ticket() {
    synchronized (Session.class) { return ticket; }
  }

  public boolean unlocked() {
    return !context.getSystemService(KeyguardManager.class).isDeviceLocked();
  }

  public boolean cooling() {
    synchronized (Session.class) {
      return SystemClock.elapsedRealtime() - consumed < Gate.DEBOUNCE_MS;
    }
  }

  /** Changes the mode; a non-null token is sealed into "auth". Every change gets a new id. */
  void change(Mode mode, String token) throws Exception {
    SharedPreferences.Editor edit = prefs.edit();
    if (token != null) edit.putString("auth", AgendaKey.seal(token));
    edit.putString("mode", mode.name()).putString("session", UUID.randomUUID().toString()).commit();
  }

  /** Clears the link and its key, which falls back to demo mode. */
  void unlink() throws Exception {
    prefs.edit().clear().commit();
    AgendaKey.remove();
  }

  public Gate.Permit reserve(String id, String ticket) {
    synchronized (Session.class) {
      if (!id.equals(id()) || !ticket.equals(Session.ticket) || cooling()
          || mode() != Mode.DEMO && !unlocked()) {
        return null;
      }
    }
    return new Gate.Permit() {
      private boolean used;

      @Override public long elapsed() { return SystemClock.elapsedRealtime(); }

      @Override public boolean consume() {
        synchronized (Session.class) {
          // A second permit for the same ticket fails once the first one has rotated it.
          if (used || !ticket.equals(Session.ticket)) return false;
          used = true;
          consumed = SystemClock.elapsedRealtime();
          Session.ticket = UUID.randomUUID().toString();
          return true;
        }
      }
    };
  }

  public Gate.Source source() throws Exception {
    if (mode() == Mode.DEMO) return SIMULATOR;
    return new HomeAssistant(AgendaKey.open(prefs.getString("auth", "")),
        SystemClock::elapsedRealtime, () -> mode() == Mode.CONTROL && unlocked());
  }
}
