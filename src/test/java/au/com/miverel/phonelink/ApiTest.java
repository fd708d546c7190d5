package au.com.miverel.phonelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.com.miverel.phonelink.standin.Radio;
import au.com.miverel.phonelink.standin.StandIn;

import org.json.JSONObject;
import org.junit.Test;

public class ApiTest extends LinkRig {

  @Test
  public void guardAnswersEachFaultWithItsCode() throws Exception {
    start(TOKEN);
    assertEquals("{\"ok\":false,\"error\":\"Bad or missing token\"}",
        http("GET", "/health", "", "wrong-token-0123456789").toString());
    assertEquals(401, code);
    // The request line has no path or version, and there are no headers.
    assertEquals("Bad request", raw("NONSENSE\r\n\r\n").getString("error"));
    assertEquals(400, code);
    // A good token with JSON that does not parse is expected to give 500 with ok false, not 400.
    JSONObject broken = post("/sms", "{nope");
    assertEquals(500, code);
    assertFalse(broken.getBoolean("ok"));
    assertEquals("Unknown path /nowhere", get("/nowhere").getString("error"));
  }

  @Test
  public void healthReportsThePhoneTheQueueAndTheInbox() throws Exception {
    start(TOKEN);
    // One received text and one text queued for a blank recipient should make inbox 1 and queue
    // waiting 1. until() waits for the waiting status before /health is read.
    Radio.deliver(app, "+61411000001", "hello", StandIn.SUB);
    phone.step();
    post("/sms", "{\"to\":[\" \"],\"text\":\"x\",\"id\":\"h1\"}");
    until(() -> get("/sms?id=h1").optString("status").equals("waiting"));
    JSONObject h = get("/health");
    // 5 is TelephonyManager.SIM_STATE_READY, which StandIn sets.
    assertEquals(5, h.getInt("simState"));
    assertTrue(h.getBoolean("inService"));
    assertEquals(StandIn.SUB, h.getJSONArray("sims").getJSONObject(0).getInt("sub"));
    assertEquals(StandIn.CARRIER, h.getString("carrier"));
    // Signal 3 and -95 dBm are expected from the LTE strength with RSRP -95 that StandIn sets, and
    // "4G" from NETWORK_TYPE_LTE.
    assertEquals(3, h.getInt("signal"));
    assertEquals(-95, h.getInt("dbm"));
    assertEquals("4G", h.getString("network"));
    // Level 80 of scale 100, plugged in by USB, comes from StandIn's sticky battery broadcast.
    assertEquals(80, h.getInt("battery"));
    assertTrue(h.getBoolean("charging"));
    assertEquals(1, h.getLong("inbox"));
    assertEquals(1, h.getJSONObject("queue").getInt("waiting"));
  }
}
