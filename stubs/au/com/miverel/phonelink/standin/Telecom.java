// Stand-in for the phone's call service, which is not rebuilt here: a Robolectric shadow of
// TelecomManager whose endCall() hangs up the call that StandIn dialled.
package au.com.miverel.phonelink.standin;

import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

@Implements(TelecomManager.class)
public class Telecom extends ShadowTelecomManager {

  /** The number in a call, or null. */
  public static volatile String call;

  /** The phone account that the call asked for, or null for the default one. */
  public static volatile PhoneAccountHandle account;

  static void dial(String number, PhoneAccountHandle on) {
    call = number;
    account = on;
    StandIn.say("call: dialling " + number + (on == null ? "" : " on account " + on.getId()));
  }

  @Implementation
  @Override
  public boolean endCall() {
    String ended = call;
    call = null;
    if (ended != null) StandIn.say("call: ended " + ended);
    return ended != null;
  }
}
