/*
 * Holds the agenda of the active link and keeps it in step with its server. In demo mode the
 * server is a Demo kept beside its journal in the "agenda.active.v1" preferences; once linked it is
 * the Home Assistant agenda endpoint, reached through CasaLink, and the journal is kept under
 * "linked". Commands queue in the journal's outbox and leave it only when a server document
 * answers them. Every change redraws the widget, and a session change through CasaLink reloads.
 */
package es.branelor.widgets.agenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import es.branelor.widgets.CasaLink;
import es.branelor.widgets.Session;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Estado de la agenda activa, su bandeja de cambios y su sincronización. */
final class AgendaStore {
  private static AgendaStore instance;
  /** One thread, so syncs never overlap. */
  private static final ExecutorService SYNC = Executors.newSingleThreadExecutor();

  private final Context context;
  private final SharedPreferences prefs;
  private final Session link;
  private final CasaLink casa;
  /** The session the journal was loaded for, and its preference key. */
  private String bound;
  private String key;
  private Journal journal;
  volatile ConnectionIssue issue = ConnectionIssue.NONE;

  private AgendaStore(Context context) {
    this.context = context;
    prefs = context.getSharedPreferences("agenda.active.v1", Context.MODE_PRIVATE);
    link = new Session(context);
    casa = new CasaLink(context, () -> {
      reload();
      AgendaWidget.render(context, this);
      sync(() -> {});
    });
    reload();
  }

  static synchronized AgendaStore get(Context context) {
    if (instance == null) instance = new AgendaStore(context.getApplicationContext());
    return instance;
  }

  private synchronized void reload() {
    bound = link.id();
    key = isDemo() ? "demo.journal" : "linked";
    String saved = prefs.getString(key, "");
    journal = saved.isEmpty() ? null : Journal.load(saved);
    issue = ConnectionIssue.NONE;
  }

  synchronized Journal current() {
    return journal;
  }

  synchronized String session() {
    return bound;
  }

  boolean isDemo() {
    return link.mode() == Session.Mode.DEMO;
  }

  boolean isOffline() {
    return context.getSystemService(ConnectivityManager.class).getActiveNetwork() == null;
  }

  synchronized int unsent() {
    return journal == null ? 0 : journal.count();
  }

  boolean locked() {
    return issue.deniesAccess();
  }

  void queue(String session, List<JSONObject> commands) {
    synchronized (this) {
      if (!session.equals(bound) || journal == null) return;
      for (JSONObject command : commands) journal.add(command);
      save();
    }
    AgendaWidget.render(context, this);
    sync(() -> {});
  }

  /** Drops the saved linked agenda, so that another account can take its place. */
  void forget() {
    synchronized (this) {
      prefs.edit().remove("linked").commit();
      if ("linked".equals(key)) journal = null;
      issue = ConnectionIssue.NONE;
    }
    AgendaWidget.render(context, this);
  }

  void sync(Runnable done) {
    SYNC.execute(() -> {
      try {
        exchange();
        AgendaWidget.render(context, this);
      } finally {
        done.run();
      }
    });
  }

  private void exchange() {
    String session;
    Journal base;
    List<JSONObject> sent;
    synchronized (this) {
      session = bound;
      base = journal;
      // Commands the server would reject are dropped before anything is sent.
      if (base != null) {
        for (String id = base.conflict(); !id.isEmpty(); id = base.conflict()) base.discardEdits(id);
        save();
      }
      sent = base == null ? List.of() : base.batch();
    }
    try {
      JSONObject document;
      if (isDemo()) {
        Demo demo = new Demo(prefs.getString("demo", ""));
        try {
          document = demo.exchange(Demo.A, sent);
        } finally {
          // Operations applied before a failure keep their receipts.
          prefs.edit().putString("demo", demo.save()).commit();
        }
      } else {
        String generation = casa.generation();
        document = AgendaHttp.exchange(body -> casa.linkedRequest(generation, body), sent);
      }
      synchronized (this) {
        // A reload while the request was out makes its answer belong to another session.
        if (!session.equals(bound) || journal != base) return;
        if (journal == null) {
          journal = new Journal(document);
        } else if (!journal.account.equals(document.optString("account"))) {
          issue = ConnectionIssue.ACCOUNT;
          return;
        } else {
          journal.accept(document, sent);
        }
        issue = ConnectionIssue.NONE;
        save();
      }
    } catch (Exception error) {
      issue = ConnectionIssue.from(error);
    }
  }

  private void save() {
    if (journal != null) prefs.edit().putString(key, journal.save()).commit();
  }
}
