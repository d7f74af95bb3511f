// Stand-in for the Twitter API (plain): the OAuth request-token and access-token calls and
// statuses/update, as twitter4j calls them once its settings point at this machine (test
// twitter4j.properties). No signature is checked. GET /standin/twitter401?on=1|0 makes statuses/update
// answer 401 (an access token no longer valid, not logged) while on.
package standin;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import static java.nio.charset.StandardCharsets.UTF_8;

final class TwitterStandIn {

  private static final String FORM = "application/x-www-form-urlencoded";
  private static final String UPDATE = "/1.1/statuses/update.json";

  private static HttpContext unauthorized;

  static void register(HttpServer s) {
    StandInServer.on(s, "/oauth/request_token", FORM,
        (p, q, b) -> "oauth_token=request-token&oauth_token_secret=request-secret&oauth_callback_confirmed=true");
    StandInServer.on(s, "/oauth/access_token", FORM,
        (p, q, b) -> "oauth_token=access-token&oauth_token_secret=access-secret&user_id=1&screen_name=standin");
    // the posted text comes back as the status's text
    StandInServer.on(s, "/1.1/statuses/update", "application/json; charset=UTF-8", (p, q, b) -> {
      String text = StandInServer.parse(b).getOrDefault("status", "");
      return "{\"id\":1,\"created_at\":\"Thu Apr 01 00:00:00 +0000 2016\",\"text\":\""
          + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
          + "\",\"user\":{\"id\":1,\"screen_name\":\"standin\"}}";
    });
    // while on, a more specific context in front of the update call answers 401
    StandInServer.on(s, "/standin/twitter401", StandInServer.TEXT, (p, q, b) -> {
      synchronized (TwitterStandIn.class) {
        if (unauthorized != null) {
          s.removeContext(unauthorized);
          unauthorized = null;
        }
        if ("1".equals(q.get("on"))) {
          unauthorized = s.createContext(UPDATE, ex -> {
            byte[] error = "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}"
                .getBytes(UTF_8);
            ex.sendResponseHeaders(401, error.length);
            ex.getResponseBody().write(error);
            ex.close();
          });
        }
      }
      return "0";
    });
  }
}
