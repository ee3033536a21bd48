/*
 * Sorts the ways a sync or exchange can fail into kinds, each with a Spanish message for the user.
 * from maps an exception to a kind and routes HTTP Failures through http by status code.
 * deniesAccess groups the kinds caused by a rejected account rather than by a connection or
 * install problem.
 */
package es.branelor.widgets.agenda;

import java.io.IOException;
import java.net.HttpURLConnection;

/** Classifies connection failures and carries their user messages. */
enum ConnectionIssue {
  NONE(""),
  INSTALL("Agenda no está instalada en Home Assistant. Hace falta instalar la integración inca_agenda. Otro token no lo resolverá."),
  AUTH("Home Assistant ha rechazado la autenticación. Revisa la vinculación utilizada."),
  FORBIDDEN("Esta cuenta no tiene acceso a Agenda. Revisa las cuentas autorizadas en Home Assistant."),
  NETWORK("Sin conexión con Home Assistant. Vuelve a intentarlo cuando tengas red."),
  SERVICE("El servicio de Agenda no está disponible. Vuelve a intentarlo más tarde."),
  FORMAT("Home Assistant no ha devuelto una agenda compatible. Revisa la instalación de inca_agenda."),
  ACCOUNT("La cuenta de Hogar Valle es distinta. Se conserva la agenda anterior. Para cambiar de cuenta, cierra primero su sesión."),
  LOCAL("No se pudo usar la vinculación guardada. Desbloquea el teléfono y vuelve a intentarlo.");

  final String message;

  ConnectionIssue(String message) {
    this.message = message;
  }

  boolean deniesAccess() {
    return this == AUTH || this == FORBIDDEN || this == ACCOUNT;
  }

  /**
   * 401 maps to AUTH, 403 to FORBIDDEN, and 404 or 410 to INSTALL. 200 appears only when
   * AgendaHttp rejects a reply that arrived, so it maps to FORMAT. Every other code maps to
   * SERVICE, including redirects, which the client does not follow.
   */
  static ConnectionIssue http(int code) {
    switch (code) {
      case HttpURLConnection.HTTP_UNAUTHORIZED:
        return AUTH;
      case HttpURLConnection.HTTP_FORBIDDEN:
        return FORBIDDEN;
      case HttpURLConnection.HTTP_GONE:
      case HttpURLConnection.HTTP_NOT_FOUND:
        return INSTALL;
      case HttpURLConnection.HTTP_OK:
        return FORMAT;
      default:
        return SERVICE;
    }
  }

  /**
   * Failure must be tested before IOException because it is one. A SecurityException becomes
   * ACCOUNT. Any other exception, including IllegalStateException, becomes LOCAL.
   */
  static ConnectionIssue from(Exception error) {
    if (error instanceof AgendaHttp.Failure) {
      return http(((AgendaHttp.Failure) error).code);
    }
    if (error instanceof IOException) {
      return NETWORK;
    }
    if (error instanceof SecurityException) {
      return ACCOUNT;
    }
    if (error instanceof IllegalArgumentException) {
      return FORMAT;
    }
    return LOCAL;
  }
}
