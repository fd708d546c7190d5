/*
 * Acts as a start point that another app can call with a token extra. It briefly runs in the
 * foreground, stores a token of 16..128 characters in the shared preferences, starts LinkService
 * and then stops itself. It uses notification id 2, apart from the link service's id 1, on the
 * same channel, which it creates if absent.
 */
package au.com.miverel.phonelink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

// Entry point used by KOTE Kiosk: hand over the token, have the link running.
public class KioskStartService extends Service {

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Foreground straight away - a service started in the foreground must call
    // startForeground promptly.
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null && nm.getNotificationChannel(LinkService.CHANNEL) == null) {
      NotificationChannel ch = new NotificationChannel(
          LinkService.CHANNEL, getString(R.string.channel), NotificationManager.IMPORTANCE_MIN);
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }
    Notification n = new Notification.Builder(this, LinkService.CHANNEL)
        .setSmallIcon(R.drawable.ic_link)
        .setContentTitle(getString(R.string.running))
        .build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(2, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(2, n);
    }

    // A missing intent or extra keeps the stored token unchanged, and a token whose length falls
    // outside 16..128 is ignored the same way.
    String token = intent == null ? null : intent.getStringExtra("token");
    if (token != null && token.length() >= 16 && token.length() <= 128) {
      // commit writes synchronously, so the token is saved before the link service is started.
      LinkService.prefs(this).edit().putString("token", token).commit();
    }
    Log.i(LinkService.TAG, "set up by KOTE Kiosk");
    LinkService.start(getApplicationContext());
    // The notification goes away with this service; the link service shows its own.
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
    // Not sticky: the system won't recreate this one-shot service after it ends.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }
}
