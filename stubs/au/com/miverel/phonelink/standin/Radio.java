// Stand-in for the phone's radio and its network, which are not rebuilt here. As a Robolectric
// shadow of SmsManager it takes every text handed to any SmsManager (the default one included) and
// reports each part's "sent" and "delivered" results through the app's PendingIntents; deliver()
// brings a received text in as the network does: 3GPP SMS-DELIVER PDUs in one SMS_RECEIVED broadcast.
package au.com.miverel.phonelink.standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(SmsManager.class)
public class Radio extends ShadowSmsManager {

  private static int ref;

  /** Every text the radio took, as "number: text". */
  public static final List<String> texts = new CopyOnWriteArrayList<>();

  @RealObject private SmsManager real;

  /** The default manager sends on the phone's default SMS subscription. */
  @Implementation
  protected int getSubscriptionId() {
    int sub = ReflectionHelpers.getField(real, "mSubId");
    return sub == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID
        ? SubscriptionManager.getDefaultSmsSubscriptionId() : sub;
  }

  /**
   * Every text is taken, and each sent and delivered PendingIntent fires RESULT_OK at once, inside
   * this call; sc is ignored. The real SmsManager hands the parts to the radio, uses sc as the
   * service centre, and reports each result later, with an error code when sending fails.
   */
  @Implementation
  @Override
  protected void sendMultipartTextMessage(String dest, String sc, ArrayList<String> parts,
      ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
    String text = String.join("", parts);
    texts.add(dest + ": " + text);
    StandIn.say("radio: text to " + dest + ": " + text);
    report(sent);
    report(delivered);
  }

  private static void report(List<PendingIntent> intents) {
    Context ctx = RuntimeEnvironment.getApplication();
    for (PendingIntent pi : intents) {
      try {
        if (pi != null) pi.send(ctx, Activity.RESULT_OK, null);
      } catch (PendingIntent.CanceledException ignored) { }
    }
  }

  /** A text from a number arrives on the given subscription, split as the network splits it. */
  public static void deliver(Context ctx, String from, String text, int sub) {
    // UCS2: 70 characters fit one PDU; split, each part carries a 6-byte concatenation header.
    int per = text.length() <= 70 ? 70 : 67;
    int count = Math.max(1, (text.length() + per - 1) / per);
    Object[] pdus = new Object[count];
    ref++;
    for (int i = 0; i < count; i++) {
      String part = text.substring(i * per, Math.min(text.length(), (i + 1) * per));
      pdus[i] = pdu(from, part, ref, count, i + 1);
    }
    ctx.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        .putExtra("pdus", pdus).putExtra("format", "3gpp")
        .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, sub));
  }

  private static byte[] pdu(String from, String part, int ref, int count, int seq) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(0);                                   // no service centre address
    b.write(count > 1 ? 0x44 : 0x04);             // SMS-DELIVER, no more waiting; 0x40: has a header
    String digits = from.replaceAll("[^0-9]", "");
    b.write(digits.length());
    b.write(from.startsWith("+") ? 0x91 : 0x81);  // international or unknown numbering
    for (int i = 0; i < digits.length(); i += 2) {
      int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
      b.write(hi << 4 | (digits.charAt(i) - '0'));
    }
    b.write(0);                                   // protocol id
    b.write(8);                                   // data coding: UCS2
    ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC);
    for (int v : new int[] {t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(),
        t.getHour(), t.getMinute(), t.getSecond(), 0}) {
      b.write((v % 10) << 4 | v / 10);            // time stamp, swapped semi-octets, UTC
    }
    byte[] ud = part.getBytes(StandardCharsets.UTF_16BE);
    byte[] udh = count > 1 ? new byte[] {5, 0, 3, (byte) ref, (byte) count, (byte) seq}
        : new byte[0];
    b.write(udh.length + ud.length);
    b.write(udh, 0, udh.length);
    b.write(ud, 0, ud.length);
    return b.toByteArray();
  }
}
