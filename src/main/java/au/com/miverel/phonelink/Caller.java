package au.com.miverel.phonelink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telecom.TelecomManager;

// Ring a number for a few seconds then hang up: dials out a real call.
public class Caller {

  private final Context ctx;
  private final Handler handler;

  Caller(Context ctx, Handler handler) {
    this.ctx = ctx.getApplicationContext();
    this.handler = handler;
  }

  void ring(String number, int seconds, int subscription) {
    if (number == null || number.trim().isEmpty()) return;
    try {
      Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.trim()));
      in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Pass the requested subscription along with the call.
      if (subscription >= 0) in.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, subscription);
      ctx.startActivity(in);
      handler.postDelayed(this::hangUp, 1000L * Math.max(5, Math.min(60, seconds)));
    } catch (Exception ignored) {}
  }

  private void hangUp() {
    try {
      TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
      if (tm != null) tm.endCall();
    } catch (Exception ignored) {}
  }
}
