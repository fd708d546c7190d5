package au.com.miverel.phonelink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

import java.util.LinkedHashMap;
import java.util.Map;

/** Catches inbound SMS, stores them in the inbox and makes sure the service is running. */
public class SmsReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context ctx, Intent intent) {
        if (intent == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()))
            return;
        final SmsMessage[] msgs;
        try {
            msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } catch (Exception e) {
            // A broadcast that can't be parsed is dropped.
            return;
        }
        if (msgs == null) return;

        // Subscription comes from the "subscription" extra, then EXTRA_SUBSCRIPTION_INDEX, else
        // INVALID_SUBSCRIPTION_ID.
        int subId = intent.getIntExtra("subscription",
                intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                        SubscriptionManager.INVALID_SUBSCRIPTION_ID));

        // A long message arrives as several PDUs. Group them by sender so each thread gets one
        // message instead of several fragments.
        Map<String, StringBuilder> bySender = new LinkedHashMap<>();
        // Every message from this broadcast shares one time: the last positive PDU timestamp, or
        // the receive time if none.
        long at = System.currentTimeMillis();
        for (SmsMessage m : msgs) {
            if (m == null) continue;
            String from = m.getDisplayOriginatingAddress();
            StringBuilder sb = bySender.get(from);
            if (sb == null) { sb = new StringBuilder(); bySender.put(from, sb); }
            String body = m.getDisplayMessageBody();
            // Bodies are joined in PDU order; a PDU without a body still creates an entry for its
            // sender.
            if (body != null) sb.append(body);
            if (m.getTimestampMillis() > 0) at = m.getTimestampMillis();
        }

        Inbox inbox = Inbox.get(ctx);
        for (Map.Entry<String, StringBuilder> e : bySender.entrySet()) {
            inbox.add(e.getKey(), e.getValue().toString(), at, subId);
        }

        // Start the service in case Android closed the process.
        LinkService.start(ctx.getApplicationContext());
    }
}
