/*
 * Sends a batch of operations to the server in one call and returns the reply as validated JSON.
 * exchange puts the operations in a JSON object under the operations key. It then asks the Access
 * for a request that carries the current grant. A non-200 status, a missing body, unparseable
 * text, or a reply lacking schema 1, a tasks array, a users object or a non-empty account each
 * becomes a Failure that holds the HTTP code. Failure extends IOException, so code that classifies
 * errors must test for it before testing for IOException.
 */
package es.branelor.widgets.agenda;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class AgendaHttp {
  static final class Failure extends IOException {
    final int code;

    Failure(int code) {
      this.code = code;
    }
  }

  interface Access {
    /** Returns a request carrying the current access grant. */
    Request prepare(RequestBody body) throws Exception;
  }

  /**
   * There is no cache, no automatic retry and no redirect following, so a redirect status arrives
   * as a non-200 code and becomes a Failure. Each call is capped at five seconds overall.
   */
  private static final OkHttpClient CLIENT =
      new OkHttpClient.Builder()
          .cache(null)
          .retryOnConnectionFailure(false)
          .followRedirects(false)
          .followSslRedirects(false)
          .callTimeout(5, TimeUnit.SECONDS)
          .build();

  static JSONObject exchange(Access access, List<JSONObject> operations) throws Exception {
    // An empty list passes a null body to prepare. A non-empty list is sent as JSON.
    RequestBody body =
        operations.isEmpty()
            ? null
            : RequestBody.create(
                Json.obj("operations", new JSONArray(operations)).toString(),
                MediaType.get("application/json"));
    try (Response response = CLIENT.newCall(access.prepare(body)).execute()) {
      if (response.code() != 200 || response.body() == null) {
        throw new Failure(response.code());
      }
      try {
        JSONObject value = Json.parse(response.body().string());
        // Validate the root and canonical sections.
        if (value.optInt("schema") != 1
            || value.optJSONArray("tasks") == null
            || value.optJSONObject("users") == null
            || value.optString("account").isEmpty()) {
          // Failure(200) marks a reply that arrived but cannot be used. ConnectionIssue.http maps
          // code 200 to FORMAT.
          throw new Failure(200);
        }
        return value;
      } catch (IllegalArgumentException unusable) {
        throw new Failure(200);
      }
    }
  }
}
