package au.com.miverel.phonelink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.camera2.CameraManager;

import au.com.miverel.phonelink.standin.Radio;
import au.com.miverel.phonelink.standin.StandIn;
import au.com.miverel.phonelink.standin.Telecom;

import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToneGenerator;

// The app on the phone stand-in, driven over its real socket as the kiosk app drives it.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radio.class, Telecom.class})
public abstract class LinkRig {

  static final String TOKEN = "kiosk-token-0123456789";

  final Application app = RuntimeEnvironment.getApplication();
  StandIn phone;
  // This is the status of the last reply that raw() read. Each request overwrites it.
  int code;

  @Before
  public void phone() throws Exception {
    // Inbox keeps a static instance that would otherwise carry over from the previous test.
    forgetInbox();
    phone = new StandIn();
  }

  @After
  public void stop() {
    phone.stop();
  }

  /** Android closes the app's process: the inbox is read again from its file. */
  static void forgetInbox() throws Exception {
    // A null target in set() addresses a static field. getDeclaredField throws
    // NoSuchFieldException if Inbox has no field by this name.
    Field instance = Inbox.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  /** The kiosk app hands over the token; Android starts what the app asks for. */
  void start(String token) throws Exception {
    phone.kiosk(token);
    phone.step();
    // Fails the test if nothing takes the port within the 5 s that listening() polls.
    assertTrue(StandIn.listening(LinkService.PORT));
  }

  JSONObject get(String path) throws Exception {
    return http("GET", path, "", TOKEN);
  }

  JSONObject post(String path, String body) throws Exception {
    return http("POST", path, body, TOKEN);
  }

  JSONObject http(String method, String path, String body, String token) throws Exception {
    // Content-Length counts UTF-8 bytes, not chars: "café" is 4 chars but 5 bytes.
    return raw(method + " " + path + " HTTP/1.1\r\n"
        + (token == null ? "" : "X-Token: " + token + "\r\n")
        + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body);
  }

  JSONObject raw(String request) throws Exception {
    try (Socket s = new Socket("127.0.0.1", LinkService.PORT)) {
      // readAllBytes returns only when the link closes the connection. The 10 s timeout keeps a
      // reply that never ends from blocking the test for good.
      s.setSoTimeout(10000);
      s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
      String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // The status is the second word of the status line, so "HTTP/1.1 401 ..." gives 401. The
      // body is everything after the first blank line, and it must be a JSON object.
      code = Integer.parseInt(reply.split(" ")[1]);
      return new JSONObject(reply.substring(reply.indexOf("\r\n\r\n") + 4));
    }
  }

  /** Lets Android and the phone run until done holds, for five seconds at most. */
  void until(Callable<Boolean> done) throws Exception {
    // 250 rounds of 20 ms give the 5 s. When time runs out, until() returns quietly, so the
    // caller's own asserts must catch a condition that never held.
    for (int i = 0; i < 250 && !done.call(); i++) {
      phone.step();
      Thread.sleep(20);
    }
  }

  /** Moves the clock on, a quarter second at a time, letting the link's worker catch up. */
  void advance(long ms) throws Exception {
    // A time that is not a multiple of 250 rounds up: 100 moves the clock 250 ms.
    for (long t = 0; t < ms; t += 250) {
      ShadowSystemClock.advanceBy(Duration.ofMillis(250));
      CountDownLatch caughtUp = new CountDownLatch(1);
      // The latch is counted down on the link's handler, after any messages already due there. The
      // 5 s wait fails the test if that handler is stuck. LinkService.running must be set, so a
      // link must have been started first.
      LinkService.running.handler.post(caughtUp::countDown);
      assertTrue(caughtUp.await(5, TimeUnit.SECONDS));
      phone.step();
    }
  }

  int tones() {
    return ShadowToneGenerator.getPlayedTones().size();
  }

  boolean torch() {
    // Reads camera "0", the one with a flash that StandIn adds.
    return shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0");
  }
}
