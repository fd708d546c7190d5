package au.com.miverel.phonelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import au.com.miverel.phonelink.standin.StandIn;
import au.com.miverel.phonelink.standin.Telecom;

import org.junit.Test;

public class AlertCallTest extends LinkRig {

  @Test
  public void sirenAndStrobeStopAfterTheirSeconds() throws Exception {
    start(TOKEN);
    post("/alert", "{\"kind\":\"siren\",\"seconds\":2}");
    post("/alert", "{\"kind\":\"strobe\",\"seconds\":2}");
    boolean lit = false;
    // Eight steps cover the 2 s of both alerts. Because lit ORs every sample, the torch needs to
    // be on at only one of them.
    for (int i = 0; i < 8; i++) {
      advance(250);
      lit |= torch();
    }
    assertTrue(lit);
    int played = tones();
    assertTrue(played >= 2);
    staysQuiet(played);
  }

  /**
   * Eight more steps, or 2 s, with the torch off at every sample and no new tone. Callers must
   * already be at or past the end of the alerts.
   */
  void staysQuiet(int played) throws Exception {
    for (int i = 0; i < 8; i++) {
      advance(250);
      assertFalse(torch());
    }
    assertEquals(played, tones());
  }

  @Test
  public void aRepeatedAlertReplacesTheEarlierOne() throws Exception {
    start(TOKEN);
    post("/alert", "{\"kind\":\"both\",\"seconds\":3}");
    advance(1500);
    int played = tones();
    post("/alert", "{\"kind\":\"both\",\"seconds\":2}");
    advance(1500);   // past the earlier request's 3 s
    // Trace: the 3 s alert starts at 0 and is replaced at 1.5 s by a 2 s one. The first would have
    // ended at 3 s, yet the torch is still expected lit between 3 s and 3.5 s.
    boolean lit = false;
    for (int i = 0; i < 2; i++) {
      advance(250);
      lit |= torch();
    }
    assertTrue(lit);
    assertEquals(played + 2, tones());   // once a second, from the new request alone
    staysQuiet(tones());
  }

  @Test
  public void anyOtherKindStopsBoth() throws Exception {
    start(TOKEN);
    post("/alert", "{\"kind\":\"both\",\"seconds\":60}");
    advance(250);
    assertTrue(torch());
    post("/alert", "{\"kind\":\"quiet\"}");
    staysQuiet(tones());
  }

  @Test
  public void aCallIsDialledAndEndedAfterItsSeconds() throws Exception {
    start(TOKEN);
    post("/call", "{\"number\":\" \",\"seconds\":5}");
    phone.step();
    assertNull(Telecom.call);
    post("/call", "{\"number\":\"0400111222\",\"seconds\":1,\"sub\":1}");
    phone.step();
    assertEquals("0400111222", Telecom.call);
    assertEquals(StandIn.SIM, Telecom.account);
    // Although this request asks for 1 s, the call is expected to be up after 4.75 s and ended by
    // the 5 s step.
    advance(4750);
    assertEquals("0400111222", Telecom.call);
    advance(250);
    assertNull(Telecom.call);
  }
}
