/*
 * Drives two timed alarms on the shared handler: a siren that replays an alarm-stream tone every
 * second, and a torch strobe that toggles a flash-equipped camera's torch every 250 ms. Starting
 * either alarm first stops the same kind, then schedules its own stop after the requested time
 * clamped to 1..300 seconds. Every pending callback is posted with that alarm's token object, so
 * one stop removes both the repeat and the cutoff. The public methods are synchronized on the
 * instance, while the repeating steps run on the handler's thread.
 */
package au.com.miverel.phonelink;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.SystemClock;

// Siren and torch strobe. Each one cuts itself off after a set time so it can
// never run on.
public class Alerts {

  private final Context ctx;
  private final Handler handler;

  // Each alert's pending timers carry its token, so a stop or a new request drops them all.
  private final Object sirenTimers = new Object();
  private final Object strobeTimers = new Object();

  private ToneGenerator tone;
  private boolean sirenOn;

  private boolean strobeOn;
  private String cameraId;

  Alerts(Context ctx, Handler handler) {
    this.ctx = ctx.getApplicationContext();
    this.handler = handler;
  }

  // ---- siren -----------------------------------------------------------------

  synchronized void siren(int seconds) {
    // Stopping first releases any earlier ToneGenerator and drops its beats and cutoff, so two
    // requests never leave two tones running.
    stopSiren();
    try {
      // Alarm stream, full volume.
      tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
      sirenOn = true;
      beat();
      // Example: siren(0) stops after 1 s and siren(900) after 300 s. If the generator can't be
      // created, the exception is swallowed and sirenOn stays false, so nothing repeats.
      handler.postAtTime(this::stopSiren, sirenTimers,
          SystemClock.uptimeMillis() + 1000L * Math.max(1, Math.min(300, seconds)));
    } catch (Exception ignored) {}
  }

  private void beat() {
    // A false flag or a released generator ends the chain without reposting.
    if (!sirenOn || tone == null) return;
    try {
      // Each tone lasts 700 ms of the 1000 ms beat, leaving a 300 ms gap.
      tone.startTone(ToneGenerator.TONE_CDMA_HIGH_L, 700);
    } catch (Exception ignored) {}
    handler.postAtTime(this::beat, sirenTimers, SystemClock.uptimeMillis() + 1000L);   // sound roughly once a second
  }

  synchronized void stopSiren() {
    sirenOn = false;
    // Removing by token cancels both the next beat and the pending cutoff.
    handler.removeCallbacksAndMessages(sirenTimers);
    if (tone != null) {
      try { tone.stopTone(); tone.release(); } catch (Exception ignored) {}
      tone = null;
    }
  }

  // ---- strobe - a flashing torch ---------------------------------------------

  synchronized void strobe(int seconds) {
    stopStrobe();
    CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
    if (cm == null) return;
    try {
      // Find a camera with a flash unit.
      for (String id : cm.getCameraIdList()) {
        CameraCharacteristics c = cm.getCameraCharacteristics(id);
        Boolean hasFlash = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (Boolean.TRUE.equals(hasFlash)) { cameraId = id; break; }
      }
    } catch (Exception e) { return; }
    if (cameraId == null) return;      // no torch - fail quiet

    strobeOn = true;
    // Starting with off means the torch first lights after 250 ms, and one on-plus-off cycle takes
    // 500 ms.
    blink(false);
    handler.postAtTime(this::stopStrobe, strobeTimers,
        SystemClock.uptimeMillis() + 1000L * Math.max(1, Math.min(300, seconds)));
  }

  // Alternate the torch at ~2 flashes a second.
  private void blink(boolean on) {
    if (!strobeOn) return;
    CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
    if (cm != null) {
      try {
        if (cameraId != null) cm.setTorchMode(cameraId, on);
      } catch (Exception ignored) {}
    }
    // Each call schedules its opposite, so the chain keeps alternating until stopStrobe removes it
    // by token.
    handler.postAtTime(() -> blink(!on), strobeTimers, SystemClock.uptimeMillis() + 250L);
  }

  synchronized void stopStrobe() {
    strobeOn = false;
    handler.removeCallbacksAndMessages(strobeTimers);
    CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
    if (cm != null) {
      try {
        // The torch is switched off explicitly, because removing the callbacks can leave it lit
        // mid-cycle.
        if (cameraId != null) cm.setTorchMode(cameraId, false);
      } catch (Exception ignored) {}
    }
  }

  /**
   * Used by /alert for unknown kinds and by service shutdown.
   */
  synchronized void stopAll() { stopSiren(); stopStrobe(); }
}
