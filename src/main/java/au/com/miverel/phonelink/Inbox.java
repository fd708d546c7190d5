/*
 * Keeps received text messages in a process-wide singleton backed by inbox.json in the app's files
 * directory. Each add stamps the next sequence number, trims the list to the newest 100 and
 * rewrites the file, so numbering survives restarts. Pollers pass back the "last" value from after
 * to fetch only newer messages. Both methods are synchronized on the single instance.
 */
package au.com.miverel.phonelink;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

// Received SMS, kept and served until collected; callers poll by sequence number.
public class Inbox {

  private static Inbox instance;

  static synchronized Inbox get(Context ctx) {
    // The application context is kept, so the singleton holds on to no activity or service.
    if (instance == null) instance = new Inbox(ctx.getApplicationContext());
    return instance;
  }

  private final File file;
  private final JSONArray items;
  private long seq;

  private Inbox(Context ctx) {
    file = new File(ctx.getFilesDir(), "inbox.json");
    JSONObject o = Files.readJson(file);
    JSONArray a = o == null ? null : o.optJSONArray("items");
    items = a != null ? a : new JSONArray();
    // A missing or unreadable file starts an empty inbox at sequence 0.
    seq = o != null ? o.optLong("seq", 0) : 0;
  }

  synchronized void add(String from, String text, long at, int sub) {
    try {
      JSONObject in = new JSONObject();
      in.put("seq", ++seq);
      in.put("from", from == null ? "" : from);
      // A null sender or text is stored as an empty string, and text is cut to its first 2000
      // characters.
      in.put("text", text == null ? "" : text.length() > 2000 ? text.substring(0, 2000) : text);
      in.put("at", at);
      in.put("sub", sub);
      items.put(in);
      while (items.length() > 100) items.remove(0);
      save();
    } catch (Exception ignored) {}
  }

  // Everything after the given sequence number.
  synchronized JSONObject after(long since) {
    JSONObject out = new JSONObject();
    try {
      JSONArray a = new JSONArray();
      for (int i = 0; i < items.length(); i++) {
        JSONObject in = items.getJSONObject(i);
        // Entries at or below since are skipped, and an empty result still carries last.
        if (in.optLong("seq") > since) a.put(in);
      }
      out.put("items", a);
      out.put("last", seq);
    } catch (Exception ignored) {}
    return out;
  }

  private void save() {
    try {
      JSONObject o = new JSONObject();
      o.put("seq", seq);
      o.put("items", items);
      Files.writeJson(file, o);
    } catch (Exception ignored) {}
  }
}
