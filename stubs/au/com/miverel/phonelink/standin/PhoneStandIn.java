// Stand-in start for the app on a phone (run with JUnitCore; surefire's name patterns skip it):
// the kiosk hands over -Dtoken, the app runs under Robolectric with its API on port 47123, and the
// simulated clock follows real time. Standard input, a line each: "sms <from> <text>" delivers a
// text; "restart" kills and recreates the link service; "quit", or the end of input, stops it.
package au.com.miverel.phonelink.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radio.class, Telecom.class})
public class PhoneStandIn {

  @Test
  public void run() throws Exception {
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(
          new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) lines.add(line);
      } catch (Exception ignored) { }
      lines.add("quit");
    });
    reader.setDaemon(true);
    reader.start();

    String token = System.getProperty("token", "");
    StandIn phone = new StandIn();
    phone.kiosk(token);
    phone.step();
    if (StandIn.listening(47123)) {
      StandIn.say("api: listening on 127.0.0.1:47123, X-Token "
          + token.substring(0, Math.min(4, token.length())) + "...");
    }
    long last = System.nanoTime();
    for (String line = ""; !line.equals("quit"); ) {
      line = lines.poll(20, TimeUnit.MILLISECONDS);
      line = line == null ? "" : line.trim();
      String[] words = line.split(" ", 3);
      if (words[0].equals("sms") && words.length == 3) {
        Radio.deliver(RuntimeEnvironment.getApplication(), words[1], words[2], StandIn.SUB);
      } else if (line.equals("restart")) {
        phone.restart();
      }
      long now = System.nanoTime();
      // The simulated clock stands still between turns and then jumps by the real time since the
      // last turn. So timers fire at the next turn rather than on time, as they would on a phone.
      ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
      last = now;
      phone.step();
    }
    phone.stop();
  }
}
