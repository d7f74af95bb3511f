// Stand-in for the app's coupon API server (and, through GeoStandIn, the geocoder): a JDK HttpServer that
// answers the app's API calls from the data files in stubs/server/data (-Dstandin.data=<folder> overrides it),
// logs every request, and offers test helpers: GET /standin/log, /standin/reset, /standin/fail?on=1|0.
// Start: StandInServer.ensureStarted() in-process, or `java -cp target/test-classes standin.StandInServer [port]`.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {

  static final String DATA = System.getProperty("standin.data", "stubs/server/data");
  static final String XML = "text/xml; charset=UTF-8";
  static final String TEXT = "text/plain; charset=UTF-8";

  private static final List<String> LOG = new ArrayList<>();
  private static volatile boolean failing;
  private static HttpServer server;

  /** One API: works out the answer (a String or byte[]; null gives 404) from path, query and body. */
  interface Answer {
    Object answer(String path, Map<String, String> query, String body) throws Exception;
  }

  /** Starts the server once on -Dstandin.port (80); a port already bound means another copy serves it. */
  public static synchronized void ensureStarted() {
    if (server != null) {
      return;
    }
    try {
      HttpServer s = HttpServer.create(new InetSocketAddress(Integer.getInteger("standin.port", 80)), 0);
      s.setExecutor(Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
      }));
      register(s);
      // the dispatcher thread takes its daemon flag from the thread that starts the server
      Thread starter = new Thread(s::start);
      starter.setDaemon(true);
      starter.start();
      starter.join();
      server = s;
    } catch (BindException e) {
      // another classloader's copy already runs on this port
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public static void main(String[] args) throws InterruptedException {
    if (args.length > 0) {
      System.setProperty("standin.port", args[0]);
    }
    ensureStarted();
    System.out.println("stand-in on port " + Integer.getInteger("standin.port", 80) + ", data " + DATA);
    Thread.currentThread().join();
  }

  /** The one place where contexts are registered. */
  private static void register(HttpServer s) {
    CouponApi.load();
    on(s, "/api/coupon", XML, CouponApi::coupons);
    on(s, "/api/couponRegist", TEXT, CouponApi::regist);
    on(s, "/api/shopLog", TEXT, (p, q, b) -> "0");
    on(s, "/api/area", XML, CouponApi::areas);
    on(s, "/api/category", XML, CouponApi::categories);
    on(s, "/api/registDevice", TEXT, (p, q, b) -> "0");
    on(s, "/hcs/api/questionnaireRegist", TEXT, (p, q, b) -> "0");
    TwitterStandIn.register(s);
    on(s, "/maps/geo", "application/json; charset=UTF-8", GeoStandIn::geocode);
    on(s, "/img/", "image/png", (p, q, b) -> {
      Path file = Path.of(DATA, "img", Path.of(p).getFileName().toString());
      return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    });
    on(s, "/standin/log", TEXT, (p, q, b) -> {
      synchronized (LOG) {
        return LOG.isEmpty() ? "" : String.join("\n", LOG) + "\n";
      }
    });
    on(s, "/standin/reset", TEXT, (p, q, b) -> {
      CouponApi.load();
      synchronized (LOG) {
        LOG.clear();
      }
      return "0";
    });
    on(s, "/standin/fail", TEXT, (p, q, b) -> {
      failing = "1".equals(q.get("on"));
      return "0";
    });
  }

  /**
   * Adds a context. Except under /standin/, the request is logged ("METHOD path?query[ body]") and,
   * while failing, answered with 500.
   */
  static void on(HttpServer s, String path, String type, Answer answer) {
    s.createContext(path, ex -> {
      try (ex) {
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        boolean api = !path.startsWith("/standin/");
        if (api) {
          synchronized (LOG) {
            LOG.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
                + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body.replace('\n', ' ')));
          }
        }
        int code = 500;
        Object out = "";
        if (!(api && failing)) {
          try {
            out = answer.answer(ex.getRequestURI().getPath(), parse(query), body);
            code = out == null ? 404 : 200;
          } catch (Exception e) {
            out = e.toString();
          }
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : String.valueOf(out == null ? "" : out).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
      }
    });
  }

  /** The pairs of a query string or a form body, decoded. */
  static Map<String, String> parse(String rawQuery) {
    Map<String, String> map = new HashMap<>();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      int i = pair.indexOf('=');
      if (i > 0) {
        map.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
      }
    }
    return map;
  }

  /** The lines of a data file, '#' comment lines left out. */
  private static List<String> lines(String file) {
    try {
      List<String> lines = new ArrayList<>(Files.readAllLines(Path.of(DATA, file), UTF_8));
      lines.removeIf(l -> l.startsWith("#"));
      return lines;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Rows of a tab-separated file whose first line names the columns. */
  static List<Map<String, String>> table(String file) {
    List<String> lines = lines(file);
    lines.removeIf(String::isBlank);
    String[] head = lines.get(0).split("\t");
    List<Map<String, String>> rows = new ArrayList<>();
    for (String line : lines.subList(1, lines.size())) {
      String[] cells = line.split("\t", -1);
      Map<String, String> row = new LinkedHashMap<>();
      for (int i = 0; i < head.length; i++) {
        row.put(head[i], cells[i]);
      }
      rows.add(row);
    }
    return rows;
  }

  /** Records of "field=value" lines, a blank line between records. */
  static List<Map<String, String>> records(String file) {
    List<Map<String, String>> records = new ArrayList<>();
    Map<String, String> record = new LinkedHashMap<>();
    for (String line : lines(file)) {
      int i = line.indexOf('=');
      if (i > 0) {
        record.put(line.substring(0, i), line.substring(i + 1));
      } else if (line.isBlank() && !record.isEmpty()) {
        records.add(record);
        record = new LinkedHashMap<>();
      }
    }
    if (!record.isEmpty()) {
      records.add(record);
    }
    return records;
  }

  /** The body ApiParser reads: one child of the root per item, one element per non-empty field. */
  static String xml(String root, String item, List<Map<String, String>> items) {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">\n");
    for (Map<String, String> fields : items) {
      sb.append('<').append(item).append('>');
      fields.forEach((k, v) -> {
        if (!v.isEmpty()) {
          sb.append('<').append(k).append('>')
              .append(v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
              .append("</").append(k).append('>');
        }
      });
      sb.append("</").append(item).append(">\n");
    }
    return sb.append("</").append(root).append(">\n").toString();
  }
}
