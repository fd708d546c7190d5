/*
 * Serves a small JSON API over HTTP on one port, using a single daemon thread that accepts and
 * handles connections one after another. Each request's line, headers and size-capped body are
 * parsed by hand, and the X-Token header is compared with the service's stored token. Only then
 * does route dispatch to the service's SMS queue, inbox, alerts or caller, and every response
 * closes the connection. start must come before stop; stop closes the listening socket, which
 * breaks the blocking accept so the loop can end.
 */
package au.com.miverel.phonelink;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// The API: a tiny HTTP/1.1 server on a local port. One request per connection,
// JSON in, JSON out.
public class HttpApi {

  private final LinkService svc;
  private final int port;

  private ServerSocket server;
  private Thread acceptThread;
  /**
   * Volatile because stop runs on a different thread from the accept loop.
   */
  private volatile boolean up;

  HttpApi(LinkService svc, int port) {
    this.svc = svc;
    this.port = port;
  }

  void start() {
    up = true;
    acceptThread = new Thread(this::run, "link-http");
    acceptThread.setDaemon(true);
    acceptThread.start();
  }

  void stop() {
    up = false;
    // Closing the socket makes accept throw, and because up is already false that exception isn't
    // logged.
    try { if (server != null) server.close(); } catch (Exception ignored) {}
  }

  private void run() {
    try {
      // Listens on all interfaces; every request must carry the token.
      server = new ServerSocket(port, 50, InetAddress.getByName("0.0.0.0"));
    } catch (Exception e) {
      Log.e(LinkService.TAG, "can't open local port " + port + ": " + e);
      // If the port can't be opened the thread ends, and the API stays down until start is called
      // again.
      return;
    }
    while (up) {
      try {
        // Requests are handled serially on this thread, so a slow client holds the next one back
        // for up to the 5 s read timeout.
        handle(server.accept());
      } catch (Exception e) {
        if (up) Log.w(LinkService.TAG, "accept: " + e);
      }
    }
  }

  private void handle(Socket sock) {
    try {
      // Applies to every read below: a client that goes silent makes the read throw, which is
      // answered with a 500.
      sock.setSoTimeout(5000);
      InputStream raw = sock.getInputStream();
      BufferedReader r = new BufferedReader(new InputStreamReader(raw, StandardCharsets.UTF_8));

      String first = r.readLine();
      if (first == null) return;
      // Example: "POST /sms?x=1 HTTP/1.1" gives method POST and target /sms?x=1, and the protocol
      // part is ignored.
      String[] parts = first.split(" ");
      if (parts.length < 2) { write(sock, 400, err("Bad request")); return; }
      String method = parts[0];
      String target = parts[1];

      int contentLength = 0;
      String token = null;
      String line;
      // Headers end at the blank line or at end of stream; names are matched case-insensitively
      // and lines without a colon are skipped.
      while ((line = r.readLine()) != null && !line.isEmpty()) {
        int colon = line.indexOf(':');
        if (colon < 0) continue;
        String name = line.substring(0, colon).trim().toLowerCase();
        String value = line.substring(colon + 1).trim();
        if (name.equals("content-length")) {
          // An unparsable length counts as 0, meaning no body.
          try { contentLength = Integer.parseInt(value); } catch (Exception ignored) { contentLength = 0; }
        } else if (name.equals("x-token")) {
          token = value;
        }
      }

      // Bound the body read: a confused caller must not make us allocate wildly.
      int want = Math.max(0, Math.min(contentLength, 65536));
      // Content-Length counts UTF-8 bytes: 1 to 3 a character, 2 for each half of a surrogate pair.
      char[] buf = new char[want];
      int got = 0, bytes = 0;
      while (bytes < want) {
        int c = r.read();
        if (c < 0) break;
        buf[got++] = (char) c;
        // Example: "é" counts 2 bytes, "€" counts 3 and an emoji's surrogate pair counts 4, so the
        // loop stops where the byte count says the body ends.
        bytes += c < 0x80 ? 1 : c < 0x800 || Character.isSurrogate((char) c) ? 2 : 3;
      }
      String body = new String(buf, 0, got);

      // Every call carries the token. Until the service holds one there's
      // deliberately nothing usable - better silent than open.
      String mine = svc.token();
      // Checked only after the body is consumed. A missing header leaves token null, which never
      // matches.
      if (mine == null || !mine.equals(token)) {
        write(sock, 401, err("Bad or missing token"));
        return;
      }

      // route's own error objects still go out with status 200; only thrown exceptions become a
      // 500.
      write(sock, 200, route(method, target, body));
    } catch (Exception e) {
      // Covers malformed JSON bodies, timeouts and failures in the services. The inner try allows
      // for a connection that is already broken.
      try { write(sock, 500, err(String.valueOf(e.getMessage()))); } catch (Exception ignored) {}
    } finally {
      try { sock.close(); } catch (Exception ignored) {}
    }
  }

  private JSONObject route(String method, String target, String body) throws Exception {
    String path = target;
    String query = "";
    int q = target.indexOf('?');
    if (q >= 0) { path = target.substring(0, q); query = target.substring(q + 1); }

    // An empty body is read as an empty object, so the opt lookups fall back to their defaults.
    JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);

    // /health answers any method.
    if (path.equals("/health")) return health();

    if (path.equals("/sms") && method.equals("POST")) {
      JSONArray to = in.optJSONArray("to");
      if (to == null || to.length() == 0) return err("No recipient");
      String[] numbers = new String[to.length()];
      for (int i = 0; i < to.length(); i++) numbers[i] = to.getString(i);
      // Without an id, a random 8-character one is made; "text" defaults to empty and "sub" to -1.
      String id = in.optString("id", UUID.randomUUID().toString().substring(0, 8));
      svc.sms.enqueue(id, numbers, in.optString("text"), in.optInt("sub", -1));
      JSONObject out = new JSONObject();
      out.put("id", id);
      out.put("queued", true);
      return out;
    }
    if (path.equals("/sms") && method.equals("GET")) {
      String id = param(query, "id");
      JSONObject st = id == null ? null : svc.sms.status(id);
      // A missing id parameter and an id the queue doesn't know give the same error.
      return st != null ? st : err("Unknown id");
    }

    if (path.equals("/inbox")) {
      long after = 0;
      // A missing or non-numeric "after" becomes 0, which returns every stored message.
      try { after = Long.parseLong(param(query, "after")); } catch (Exception ignored) {}
      return svc.inbox.after(after);
    }

    if (path.equals("/alert") && method.equals("POST")) {
      String kind = in.optString("kind");
      // Any kind other than siren, strobe or both, including none at all, stops every alert.
      int secs = in.optInt("seconds", 20);
      if (kind.equals("siren"))       svc.alerts.siren(secs);
      else if (kind.equals("strobe")) svc.alerts.strobe(secs);
      else if (kind.equals("both"))  { svc.alerts.siren(secs); svc.alerts.strobe(secs); }
      else                            svc.alerts.stopAll();
      return ok();
    }

    if (path.equals("/call") && method.equals("POST")) {
      svc.caller.ring(in.optString("number"), in.optInt("seconds", 20), in.optInt("sub", -1));
      return ok();
    }

    // Also reached for a known path called with the wrong method.
    return err("Unknown path " + path);
  }

  private JSONObject health() throws Exception {
    // Phone state comes from Phone; /health adds the service's own figures.
    JSONObject h = Phone.sims(svc);
    Phone.health(svc, h);

    h.put("app", "kote-phonelink");
    h.put("version", BuildInfo.VERSION);
    h.put("uptimeMs", System.currentTimeMillis() - svc.startedAt);
    // Asking for items after Long.MAX_VALUE - 1 returns none, so this reads only the inbox's last
    // sequence number.
    h.put("inbox", svc.inbox.after(Long.MAX_VALUE - 1).optLong("last"));

    JSONArray q = svc.sms.all();
    int queued = 0, waiting = 0, failed = 0;
    // Only the three listed statuses are counted; entries with any other status are left out of
    // the tally.
    for (int i = 0; i < q.length(); i++) {
      String st = q.getJSONObject(i).optString("status");
      if (st.equals("queued")) queued++;
      else if (st.equals("waiting")) waiting++;
      else if (st.equals("failed")) failed++;
    }
    JSONObject queue = new JSONObject();
    queue.put("queued", queued);
    queue.put("waiting", waiting);
    queue.put("failed", failed);
    h.put("queue", queue);
    h.put("ok", true);
    return h;
  }

  private static String param(String query, String name) {
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      // Values are taken as written, without URL decoding. The first matching pair wins, and pairs
      // with an empty name are skipped.
      if (eq > 0 && pair.substring(0, eq).equals(name)) return pair.substring(eq + 1);
    }
    return null;
  }

  private static JSONObject ok() {
    try { return new JSONObject().put("ok", true); } catch (Exception e) { return new JSONObject(); }
  }
  private static JSONObject err(String m) {
    try { return new JSONObject().put("ok", false).put("error", m); } catch (Exception e) { return new JSONObject(); }
  }

  private void write(Socket s, int code, JSONObject body) throws Exception {
    byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
    OutputStream o = s.getOutputStream();
    // The status line has an empty reason phrase, and Connection: close tells the client the
    // socket ends after this body.
    o.write(("HTTP/1.1 " + code + " \r\n"
        + "Content-Type: application/json\r\n"
        + "Content-Length: " + b.length + "\r\n"
        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    o.write(b);
    o.flush();
  }
}
