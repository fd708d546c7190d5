/*
 * Checks the SMS queue behind /sms. A text goes out once per recipient through Radio and ends
 * delivered, a body is read by its byte length, texts left in outbox.json are sent on start, a
 * failed attempt counts as a try and is put off, and per-recipient results decide the final
 * status. The last test builds an SmsQueue directly on a prepared file, with no link running.
 */
package au.com.miverel.phonelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.com.miverel.phonelink.standin.Radio;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class SmsTest extends LinkRig {

  void outbox(String json) throws Exception {
    // This must run before start() or SmsQueue is built, so that the queue is loaded from this
    // file. The entries sit under "q".
    Files.writeJson(new File(app.getFilesDir(), "outbox.json"), new JSONObject(json));
  }

  @Test
  public void aTextGoesToEachRecipientAndEndsDelivered() throws Exception {
    start(TOKEN);
    JSONObject r = post("/sms", "{\"to\":[\"+61400000001\",\"0400000002\"],\"text\":\"two\",\"id\":\"m1\"}");
    assertEquals("{\"id\":\"m1\",\"queued\":true}", r.toString());
    // until() returns after 5 s even if the text was never delivered, so the next assert is what
    // catches a stuck text.
    until(() -> get("/sms?id=m1").optString("status").equals("delivered"));
    assertEquals(2, get("/sms?id=m1").getInt("delivered"));
    assertTrue(Radio.texts.contains("+61400000001: two"));
    assertTrue(Radio.texts.contains("0400000002: two"));
    // An empty recipient list is refused at once. A blank recipient, by contrast, is queued and
    // left waiting.
    assertEquals("No recipient", post("/sms", "{\"to\":[],\"text\":\"x\"}").getString("error"));
    assertEquals("Unknown id", get("/sms?id=m0").getString("error"));
  }

  @Test
  public void aBodyIsReadByItsBytes() throws Exception {
    start(TOKEN);
    // Content-Length gives 5 bytes for these 4 characters. The whole text comes back only if the
    // link reads the body by bytes.
    post("/sms", "{\"to\":[\"+61400000001\"],\"text\":\"café\",\"sub\":1,\"id\":\"c1\"}");
    assertEquals(200, code);
    assertEquals("café", get("/sms?id=c1").getString("text"));
  }

  @Test
  public void whatWasLeftInTheOutboxIsSentOnStart() throws Exception {
    outbox("{\"q\":[{\"id\":\"old\",\"to\":[\"+61400000003\"],\"text\":\"left over\","
        + "\"sub\":1,\"status\":\"queued\",\"tries\":0}]}");
    start(TOKEN);
    until(() -> get("/sms?id=old").optString("status").equals("delivered"));
    assertEquals("delivered", get("/sms?id=old").getString("status"));
    assertTrue(Radio.texts.contains("+61400000003: left over"));
  }

  @Test
  public void everyAttemptCountsAsATry() throws Exception {
    // b9 has no recipients and already 9 tries. One more attempt is expected to fail it for good,
    // with the error "No recipient.".
    outbox("{\"q\":[{\"id\":\"b9\",\"to\":[],\"text\":\"x\",\"status\":\"waiting\",\"tries\":9}]}");
    start(TOKEN);
    long before = System.currentTimeMillis();
    // A blank recipient is expected to fail its first attempt and leave b1 waiting, with tries 1.
    post("/sms", "{\"to\":[\" \"],\"text\":\"x\",\"id\":\"b1\"}");
    until(() -> get("/sms?id=b1").optInt("tries") > 0);
    JSONObject b1 = get("/sms?id=b1");
    assertEquals("waiting", b1.getString("status"));
    assertEquals(1, b1.getInt("tries"));
    // before is read ahead of the post, so this holds only if the retry is put off by at least 15
    // s.
    assertTrue(b1.getLong("nextTry") >= before + 15000);
    JSONObject b9 = get("/sms?id=b9");
    assertEquals("failed", b9.getString("status"));
    assertEquals("No recipient.", b9.getString("error"));
  }

  @Test
  public void resultsCountOncePerRecipient() throws Exception {
    outbox("{\"q\":[{\"id\":\"some\",\"status\":\"sending\",\"pending\":3,\"ok\":0},"
        + "{\"id\":\"none\",\"status\":\"sending\",\"pending\":2,\"ok\":0}]}");
    // This queue is built on the file alone, with null as the second argument. The calls pass
    // result() an id, a stage, a success flag and a code, which is -1 on success.
    SmsQueue q = new SmsQueue(app, null);
    // some waits on 3 results: success, failure, success. After two results it is still sending;
    // the third makes it sent despite the one failure.
    q.result("some", "sent", true, -1);
    q.result("some", "sent", false, 1);
    assertEquals("sending", q.status("some").getString("status"));
    q.result("some", "sent", true, -1);
    assertEquals("sent", q.status("some").getString("status"));
    // none waits on 2 results, and both fail. The delivered success that follows is expected not
    // to revive it. The error carries code 5, from the later failure.
    q.result("none", "sent", false, 1);
    q.result("none", "sent", false, 5);
    q.result("none", "delivered", true, -1);
    assertEquals("failed", q.status("none").getString("status"));
    assertEquals("Carrier rejected (code 5).", q.status("none").getString("error"));
  }
}
