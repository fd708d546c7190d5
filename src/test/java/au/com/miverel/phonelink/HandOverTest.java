/*
 * Checks the token hand-over. The kiosk start carries a token that the link then requires in
 * X-Token, a 15-character token is not kept, and a start of LinkService itself can carry the token
 * instead. It also reads the name of the link's notification channel.
 */
package au.com.miverel.phonelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

public class HandOverTest extends LinkRig {

  @Test
  public void kioskHandsOverTheTokenAndTheLinkAnswersWithIt() throws Exception {
    start(TOKEN);
    JSONObject health = get("/health");
    assertEquals(200, code);
    assertTrue(health.getBoolean("ok"));
    assertEquals("1.2.0", health.getString("version"));
    // A null token leaves out the X-Token header altogether.
    http("GET", "/health", "", null);
    assertEquals(401, code);
    assertEquals("Phone link service", app.getSystemService(NotificationManager.class)
        .getNotificationChannel(LinkService.CHANNEL).getName());
  }

  @Test
  public void aTokenOutsideItsLengthIsNotStoredAndTheLinksOwnStartMayCarryOne() throws Exception {
    // The port still listens, so start() passes, but this token is expected to be refused.
    start("fifteen-chars!!");
    http("GET", "/health", "", "fifteen-chars!!");
    assertEquals(401, code);
    app.startForegroundService(new Intent(app, LinkService.class).putExtra("token", TOKEN));
    phone.step();
    get("/health");
    assertEquals(200, code);
  }
}
