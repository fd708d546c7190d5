/*
 * Runs as a foreground service that builds and owns the parts of the link: one worker thread and
 * handler shared by the SMS queue, alerts and caller, the inbox singleton, and the HTTP API on
 * port 47123. onCreate wires these up in order and starts the API and queue, and onDestroy stops
 * them and quits the worker. The token for API calls lives in the "link" shared preferences and is
 * read afresh on each request, so a new token applies without a restart.
 */
package au.com.miverel.phonelink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

// The link service: owns the local HTTP API, the outbound SMS queue, the alerts
// and the received-SMS inbox.
public class LinkService extends Service {

  static final String TAG = "KotePhoneLink";
  static final int PORT = 47123;
  static final String CHANNEL = "link";

  // Non-null while the service is running.
  static volatile LinkService running;

  HandlerThread worker;
  Handler handler;

  long startedAt;
  Inbox inbox;
  SmsQueue sms;
  Alerts alerts;
  Caller caller;
  HttpApi api;

  static SharedPreferences prefs(Context ctx) {
    // The preferences file reuses the channel name "link".
    return ctx.getSharedPreferences(CHANNEL, MODE_PRIVATE);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    running = this;
    startedAt = System.currentTimeMillis();

    // Called before the slower setup, so startForeground follows startForegroundService promptly.
    goForeground();

    // Queue, alert and call work runs on this worker thread, off the main thread.
    worker = new HandlerThread("link-worker");
    worker.start();
    // The handler must exist before the queue, alerts and caller, which all post to it.
    handler = new Handler(worker.getLooper());

    // Inbox.get returns the process-wide instance, so messages added elsewhere appear here.
    inbox = Inbox.get(this);
    sms = new SmsQueue(this, handler);
    alerts = new Alerts(this, handler);
    caller = new Caller(this, handler);
    api = new HttpApi(this, PORT);

    api.start();
    sms.start();
    Log.i(TAG, "started");
  }

  // START_STICKY: the system recreates the service if it is killed.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String token = intent.getStringExtra("token");
      if (token != null && token.length() >= 16 && token.length() <= 128) {
        // apply saves asynchronously, but token() sees the in-memory value at once.
        prefs(this).edit().putString("token", token).apply();
      }
    }
    return START_STICKY;
  }

  String token() { return prefs(this).getString("token", null); }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onDestroy() {
    running = null;
    // The API goes first, so no request reaches parts being torn down, and the alerts are stopped
    // while the worker still runs.
    try { api.stop(); } catch (Exception ignored) {}
    try { alerts.stopAll(); } catch (Exception ignored) {}
    try { sms.stop(); } catch (Exception ignored) {}
    // quitSafely lets messages that are already due run, then drops any delayed ones.
    if (worker != null) worker.quitSafely();
    super.onDestroy();
  }

  private void goForeground() {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch = new NotificationChannel(
          CHANNEL, getString(R.string.channel), NotificationManager.IMPORTANCE_MIN);
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }
    Notification n = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_link)
        .setContentTitle(getString(R.string.running))
        .setOngoing(true)
        .build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(1, n);
    }
  }

  static void start(Context ctx) {
    try {
      // startForegroundService obliges the service to call startForeground soon, which
      // goForeground does in onCreate.
      ctx.startForegroundService(new Intent(ctx, LinkService.class));
    } catch (Exception e) {
      Log.w(TAG, "couldn't start: " + e);
    }
  }
}
