package au.com.miverel.phonelink;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results of the PendingIntents handed to
 * SmsManager.sendMultipartTextMessage(): "sent" (radio accepted the message) and "delivered"
 * (carrier confirmed), and passes them to the running service's outbound queue.
 */
public class SmsResultReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        String id = intent.getStringExtra("id");
        String kind = intent.getStringExtra("kind");
        // Intents without id and kind extras, such as the per-part noop ones, are ignored.
        if (id == null || kind == null) return;
        LinkService live = LinkService.running;
        // If the service isn't running the result is discarded, and nothing here replays it.
        if (live == null || live.sms == null) return;

        // Only RESULT_OK counts as success; the raw code is passed along for the error text.
        boolean ok = getResultCode() == Activity.RESULT_OK;
        live.sms.result(id, kind, ok, getResultCode());
    }
}
