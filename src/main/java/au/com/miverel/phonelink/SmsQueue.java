/*
 * Holds outbound SMS records in a JSON array, mirrors it to outbox.json after changes and sends
 * them through Phone.smsManager. enqueue appends a "queued" record and posts pump to the handler;
 * pump collects the due records and runs sendOne on each, which hands the text to the radio with
 * result PendingIntents. Carrier callbacks come back through result, which counts confirmations
 * and settles the status, and fail either reschedules a record as "waiting" with a growing delay
 * or marks it "failed". The synchronized methods share the one array.
 */
package au.com.miverel.phonelink;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable outbound SMS store with confirmed delivery. */
public class SmsQueue {

    /**
     * The application context is used so the queue does not hold on to an Activity.
     */
    private final Context ctx;
    /**
     * Every pump run, the first one and each retry, is posted to this handler.
     */
    private final Handler handler;
    private final File file;
    /**
     * Loaded once in the constructor and changed in place; save writes this same array back to
     * disk.
     */
    private final JSONArray queue;
    /**
     * True only while pump's send loop runs.
     */
    private boolean sending;

    /**
     * If readJson yields null or the object has no "q" array, the queue starts empty.
     */
    SmsQueue(Context ctx, Handler handler) {
        this.ctx = ctx.getApplicationContext();
        this.handler = handler;
        this.file = new File(this.ctx.getFilesDir(), "outbox.json");
        JSONObject o = Files.readJson(file);
        JSONArray a = o == null ? null : o.optJSONArray("q");
        this.queue = a == null ? new JSONArray() : a;
    }

    /** Start draining anything left over from before the last restart. */
    void start() { handler.post(this::pump); }

    void stop() { }

    /** Add a message. Returns its id. */
    synchronized String enqueue(String id, String[] to, String text, int subId) {
        try {
            JSONObject s = new JSONObject();
            s.put("id", id);
            JSONArray nums = new JSONArray();
            // Null and blank numbers are dropped and the rest trimmed, so [" 0400 ", "", null]
            // becomes ["0400"]. A null array throws here, is logged, and no record is added.
            for (String n : to) if (n != null && !n.trim().isEmpty()) nums.put(n.trim());
            s.put("to", nums);
            s.put("text", text == null ? "" : text);
            s.put("sub", subId);
            s.put("status", "queued");
            s.put("at", System.currentTimeMillis());
            s.put("tries", 0);
            queue.put(s);

            // keep the queue from growing without bound; drop the oldest entries
            while (queue.length() > 200) queue.remove(0);
            save();
        } catch (Exception e) {
            // Nothing is saved on failure, but pump is still posted and the id is returned.
            Log.w(LinkService.TAG, "enqueue: " + e);
        }
        // pump runs later on the handler thread, outside this lock.
        handler.post(this::pump);
        return id;
    }

    synchronized JSONObject status(String id) {
        // The search runs from the newest end, so when ids repeat, the latest record wins; the
        // live object is returned, not a copy.
        for (int i = queue.length() - 1; i >= 0; i--) {
            JSONObject o = queue.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) return o;
        }
        return null;
    }

    /**
     * Returns the live array itself, so callers see later changes.
     */
    synchronized JSONArray all() { return queue; }

    private synchronized ArrayList<JSONObject> due() {
        ArrayList<JSONObject> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject o = queue.optJSONObject(i);
            if (o == null) continue;
            String st = o.optString("status");
            if ("queued".equals(st)) out.add(o);
            else if ("waiting".equals(st) && now - o.optLong("nextTry", 0) >= 0) out.add(o);
        }
        return out;
    }

    private synchronized void pump() {
        if (sending) return;
        // hasService answers true when it can't tell, so pump goes on to try sending.
        if (!Phone.hasService(ctx)) {
            // No service: check again in 15 s while anything is due.
            if (!due().isEmpty()) handler.postDelayed(this::pump, 15000);
            return;
        }
        ArrayList<JSONObject> due = due();
        if (due.isEmpty()) return;
        // Cleared in finally, so an exception from sendOne can't leave later pumps returning early
        // forever.
        sending = true;
        try {
            for (JSONObject m : due) sendOne(m);
        } finally {
            sending = false;
        }
        // One save covers the status changes the loop made.
        save();
    }

    private void sendOne(JSONObject m) {
        String id = m.optString("id");
        // A missing sub reads as -1, which selects the default SIM.
        int subId = m.optInt("sub", -1);
        // Every attempt counts as a try, one that fails before reaching the radio too.
        try { m.put("tries", m.optInt("tries") + 1); } catch (Exception ignored) { }
        SmsManager mgr = Phone.smsManager(ctx, subId);
        if (mgr == null) { fail(m, "No SIM to send from."); return; }
        String text = m.optString("text");
        JSONArray to = m.optJSONArray("to");
        // Because tries was already counted, a record with no recipients retries nine times and is
        // marked failed on its tenth attempt.
        if (to == null || to.length() == 0) { fail(m, "No recipient."); return; }

        try {
            m.put("status", "sending");
            // pending counts recipients, not parts, because only each message's last part carries
            // a result intent; result takes one off per "sent" callback.
            m.put("pending", to.length());
            m.put("ok", 0);
            for (int i = 0; i < to.length(); i++) {
                String dest = to.getString(i);
                ArrayList<String> parts = mgr.divideMessage(text);
                ArrayList<PendingIntent> sent = new ArrayList<>();
                ArrayList<PendingIntent> delivered = new ArrayList<>();
                for (int p = 0; p < parts.size(); p++) {
                    boolean last = p == parts.size() - 1;
                    // Earlier parts get no-op intents, so a 3-part text to two numbers yields
                    // exactly two "sent" callbacks, matching pending = 2.
                    sent.add(last ? resultIntent(id, "sent", dest) : noop());
                    delivered.add(last ? resultIntent(id, "delivered", dest) : noop());
                }
                // Sending is asynchronous; the status stays "sending" until the result callbacks
                // arrive.
                mgr.sendMultipartTextMessage(dest, null, parts, sent, delivered);
            }
        } catch (Exception e) {
            // A throw on a later recipient goes to fail even if earlier recipients were already
            // handed to the radio, and a retry sends to every number again.
            fail(m, e.getMessage());
        }
    }

    private int noopSeq;
    private PendingIntent noop() {
        // A fresh action string per call stops Android from matching this PendingIntent with an
        // earlier one.
        Intent i = new Intent(ctx, SmsResultReceiver.class).setAction("noop" + (noopSeq++));
        return PendingIntent.getBroadcast(ctx, noopSeq, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private int reqSeq;

    private PendingIntent resultIntent(String id, String kind, String dest) {
        // The action embeds id, kind, destination and counter so that each intent is distinct; the
        // extras carry the fields SmsResultReceiver reads.
        Intent i = new Intent(ctx, SmsResultReceiver.class)
                .setAction("r." + id + "." + kind + "." + dest + "." + reqSeq)
                .putExtra("id", id).putExtra("kind", kind).putExtra("dest", dest);
        return PendingIntent.getBroadcast(ctx, ++reqSeq, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Callback from the carrier: one part got sent or was delivered. */
    synchronized void result(String id, String kind, boolean ok, int code) {
        JSONObject m = status(id);
        // Ids that are unknown or were evicted by the 200-record limit are ignored.
        if (m == null) return;
        try {
            if ("sent".equals(kind)) {
                // Two recipients, first ok and second failing: pending goes 2→1 with ok=1, then
                // 1→0, and good=1 gives "sent". "failed" is set only when no recipient succeeds,
                // and a missing pending reads as 1.
                int pending = m.optInt("pending", 1) - 1;
                m.put("pending", Math.max(0, pending));
                if (ok) m.put("ok", m.optInt("ok") + 1);
                if (pending <= 0) {
                    int good = m.optInt("ok");
                    m.put("status", good > 0 ? "sent" : "failed");
                    if (good == 0) m.put("error", "Carrier rejected (code " + code + ").");
                }
            } else if ("delivered".equals(kind) && ok) {
                m.put("delivered", m.optInt("delivered") + 1);
                // Each delivery report raises the count and moves status to "delivered" unless it
                // is already "failed".
                if (!"failed".equals(m.optString("status"))) m.put("status", "delivered");
            }
            save();
        } catch (Exception ignored) { }
    }

    private void fail(JSONObject m, String error) {
        try {
            int tries = m.optInt("tries");
            // Backoff is 15 s times tries, so tries 1 waits 15 s and tries 9 waits 135 s. Errors
            // that mention permission fail at once.
            if (tries < 10 && (error == null || !error.toLowerCase().contains("permission"))) {
                m.put("status", "waiting");
                long now = System.currentTimeMillis();
                long backoff = Math.min(300_000L, 15_000L * tries);
                m.put("nextTry", now + backoff);
                // Both nextTry and a delayed pump are set, so the retry happens even if nothing
                // else is enqueued.
                handler.postDelayed(this::pump, backoff);
            } else {
                m.put("status", "failed");
                m.put("error", error == null ? "Couldn't send." : error);
            }
            save();
        } catch (Exception ignored) { }
    }

    private void save() {
        // Rewrites the whole queue each time; a write error is swallowed and the in-memory queue
        // carries on.
        try {
            JSONObject o = new JSONObject();
            o.put("q", queue);
            Files.writeJson(file, o);
        } catch (Exception ignored) { }
    }
}
