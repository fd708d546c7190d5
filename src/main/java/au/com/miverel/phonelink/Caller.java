/*
 * Places an outgoing call to a given number through the system call intent, optionally on a chosen
 * SIM subscription. It then schedules a hang-up on the shared handler after the requested time,
 * clamped to 5..60 seconds. Failures at any step are swallowed, so a request that can't be placed
 * simply does nothing.
 */
package au.com.miverel.phonelink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

// Ring a number for a few seconds then hang up: dials out a real call.
public class Caller {

  private final Context ctx;
  private final Handler handler;

  Caller(Context ctx, Handler handler) {
    this.ctx = ctx.getApplicationContext();
    this.handler = handler;
  }

  void ring(String number, int seconds, int subscription) {
    // A null or blank number returns before any intent or timer is made.
    if (number == null || number.trim().isEmpty()) return;
    try {
      Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.trim()));
      in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Pass the phone account of the requested subscription along with the call (API 30+ maps
      // one to the other). Without the right to read it, the call goes out on the default SIM.
      if (subscription >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        try {
          TelephonyManager tel = ctx.getSystemService(TelephonyManager.class);
          TelecomManager tm = ctx.getSystemService(TelecomManager.class);
          for (PhoneAccountHandle h : tm.getCallCapablePhoneAccounts()) {
            // Every account whose subscription id matches overwrites the extra, so the last match
            // wins, and no match leaves the default SIM.
            if (tel.getSubscriptionId(h) == subscription) in.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, h);
          }
        } catch (SecurityException ignored) {}
      }
      ctx.startActivity(in);
      // Example: seconds 2 hangs up after 5 s and 90 after 60 s. The hang-up timer has no token,
      // so each ring keeps its own.
      handler.postDelayed(this::hangUp, 1000L * Math.max(5, Math.min(60, seconds)));
    } catch (Exception ignored) {}
  }

  private void hangUp() {
    try {
      TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
      // endCall ends whichever call is current at that moment.
      if (tm != null) tm.endCall();
    } catch (Exception ignored) {}
  }
}
