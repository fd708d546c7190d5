/*
 * Checks the inbox that the link builds from SMS_RECEIVED broadcasts. The parts of one text are
 * joined into one item, items are numbered so that /inbox?after=n lists only later ones, and the
 * inbox is kept across a process restart. Radio.deliver sends the broadcasts, and step() lets the
 * main looper deliver them.
 */
package au.com.miverel.phonelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.com.miverel.phonelink.standin.Radio;
import au.com.miverel.phonelink.standin.StandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class InboxTest extends LinkRig {

  /**
   * The text is 108 characters, more than the 70 that one UCS2 PDU holds, so deliver() sends two
   * parts: 67 characters, then 41.
   */
  static final String LONG = "A long text that no single PDU holds, so the network splits it "
      + "and the receiver has to join the parts again.";

  @Test
  public void partsFromOneSenderMakeOneMessageAndAfterListsLaterOnes() throws Exception {
    start(TOKEN);
    Radio.deliver(app, "+61411000001", LONG, StandIn.SUB);
    Radio.deliver(app, "+61411000002", "short", StandIn.SUB);
    phone.step();
    // Items are expected to be numbered 1 and 2 in arrival order. So after=1 leaves only the
    // second one, and last reports 2.
    JSONArray all = get("/inbox?after=0").getJSONArray("items");
    assertEquals(2, all.length());
    assertEquals("+61411000001", all.getJSONObject(0).getString("from"));
    assertEquals(LONG, all.getJSONObject(0).getString("text"));
    JSONObject later = get("/inbox?after=1");
    assertEquals(1, later.getJSONArray("items").length());
    assertEquals("short", later.getJSONArray("items").getJSONObject(0).getString("text"));
    assertEquals(2, later.getLong("last"));
  }

  @Test
  public void theInboxSurvivesARestartAndAReceivedTextStartsTheLink() throws Exception {
    start(TOKEN);
    Radio.deliver(app, "+61411000001", "before", StandIn.SUB);
    phone.step();
    // stop() destroys the service and forgetInbox() drops the cached Inbox. The first text can
    // then come back only from the inbox file.
    phone.stop();
    forgetInbox();
    // No service is running here, so this broadcast is expected to start the link. listening()
    // waits up to 5 s for the port.
    Radio.deliver(app, "+61411000002", "after", StandIn.SUB);
    phone.step();
    assertTrue(StandIn.listening(LinkService.PORT));
    JSONArray items = get("/inbox?after=0").getJSONArray("items");
    assertEquals(2, items.length());
    assertEquals("before", items.getJSONObject(0).getString("text"));
    assertEquals("after", items.getJSONObject(1).getString("text"));
  }
}
