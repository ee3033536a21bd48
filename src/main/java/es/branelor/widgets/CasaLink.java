/*
 * Builds requests to a fixed agenda endpoint with the stored token as a bearer header, tied to the
 * current linked session. The constructor watches the "inca" preferences and runs the callback
 * when "session" changes or the preferences are cleared. linkedRequest checks the session
 * generation before and after opening the stored token.
 */
package es.branelor.widgets;

import android.content.Context;
import android.content.SharedPreferences;

import es.branelor.widgets.agenda.AgendaKey;

import okhttp3.Request;
import okhttp3.RequestBody;

/** Prepara las peticiones a la agenda con el acceso enlazado sin exponer el token. */
public final class CasaLink {
  private static final String AGENDA = "https://homeassistant.branelor.example/api/inca_agenda/v1";
  private final Session session;
  private final SharedPreferences prefs;
  /**
   * Kept in a field because SharedPreferences holds its listeners only weakly.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener observer;

  public CasaLink(Context context, Runnable changed) {
    session = new Session(context);
    prefs = context.getSharedPreferences("inca", Context.MODE_PRIVATE);
    observer = (values, key) -> {
      if (key == null || "session".equals(key)) changed.run();
    };
    prefs.registerOnSharedPreferenceChangeListener(observer);
  }

  public String generation() {
    // Empty means nothing is linked: demo mode, or no stored "auth" entry.
    return session.mode() == Session.Mode.DEMO || !prefs.contains("auth")
        ? "" : session.id();
  }

  /** Firma la petición solo si la generación de sesión no cambia mientras se abre el token. */
  public Request linkedRequest(String expectedGeneration, RequestBody body) throws Exception {
    if (expectedGeneration.isEmpty() || !expectedGeneration.equals(generation())) {
      throw new SecurityException();
    }
    Request agenda = agendaRequest(AgendaKey.open(prefs.getString("auth", "")), body);
    // A second check rejects the request if the session changed while the token was being opened.
    if (!expectedGeneration.equals(generation())) throw new SecurityException();
    return agenda;
  }

  public static Request agendaRequest(String token, RequestBody body) {
    // The "inca.origin" system property points the agenda at another Home Assistant.
    String origin = System.getProperty("inca.origin");
    Request.Builder request = new Request.Builder()
        .url(origin == null ? AGENDA : origin + "/api/inca_agenda/v1")
        .header("Authorization", "Bearer " + token)
        .header("Cache-Control", "no-store, no-cache");
    // Without a body, OkHttp sends a GET.
    if (body != null) request.post(body);
    return request.build();
  }
}
