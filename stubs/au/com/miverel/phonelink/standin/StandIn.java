// Stand-in for what runs around the app on a real phone, none of which is rebuilt here: the kiosk
// app that hands over the token; Android, which creates the services that the app asks to start and
// delivers its broadcasts; and the phone: a ready SIM in service with one subscription, signal,
// battery, a camera with a torch, a speaker and calls. What a person would see or hear is printed.
package au.com.miverel.phonelink.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import au.com.miverel.phonelink.LinkService;

import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToneGenerator;

public class StandIn {

  public static final String CARRIER = "Stand-in Mobile";
  public static final String NUMBER = "+61400000000";
  public static final int SUB = 1;
  /** The SIM's phone account, which calls go out on. */
  public static final PhoneAccountHandle SIM = new PhoneAccountHandle(
      new ComponentName("com.android.phone", "TelephonyConnectionService"), String.valueOf(SUB));
  public static final String APP = "au.com.miverel.phonelink";
  static final String CAMERA = "0";

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private int startId;
  private int tones;
  private boolean torch;

  static void say(String line) {
    System.out.println(line);
  }

  /** The phone as the app finds it when it starts. */
  public StandIn() {
    shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    TelephonyManager tm = app.getSystemService(TelephonyManager.class);
    shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
    ServiceState state = new ServiceState();
    state.setState(ServiceState.STATE_IN_SERVICE);
    shadowOf(tm).setServiceState(state);
    shadowOf(tm).setNetworkOperatorName(CARRIER);
    shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
    shadowOf(tm).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
        new CellSignalStrengthGsm(), new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
        CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRssi(-70).build(),
        new CellSignalStrengthNr()));
    shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(List.of(
        ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(SUB).setSimSlotIndex(0)
            .setCarrierName(CARRIER).setNumber(NUMBER).buildSubscriptionInfo()));
    ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SUB);
    app.getSystemService(TelecomManager.class).registerPhoneAccount(PhoneAccount.builder(SIM, CARRIER)
        .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
        .setIsEnabled(true)
        .build());
    shadowOf(tm).setPhoneAccountHandleSubscriptionId(SIM, SUB);

    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));

    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
    CameraManager cameras = app.getSystemService(CameraManager.class);
    shadowOf(cameras).addCamera(CAMERA, back);
    try {
      cameras.setTorchMode(CAMERA, false);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The kiosk app hands over the token, as it does on the phone. */
  public void kiosk(String token) {
    app.startForegroundService(new Intent().setComponent(
        new ComponentName(APP, APP + ".KioskStartService")).putExtra("token", token));
  }

  /** Android's turn: deliver broadcasts, create or hand on each asked-for start; then the phone's. */
  public void step() throws Exception {
    ShadowLooper.idleMainLooper();
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) start(i);
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      // Only ACTION_CALL activities are acted on, and with no CALL_PHONE permission check, which
      // Android makes for ACTION_CALL. Every other started activity is dropped.
      if (Intent.ACTION_CALL.equals(i.getAction())) Telecom.dial(i.getData().getSchemeSpecificPart(),
          i.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle.class));
    }
    List<ShadowToneGenerator.Tone> played = ShadowToneGenerator.getPlayedTones();
    for (; tones < played.size(); tones++) say("speaker: tone " + played.get(tones).type());
    boolean on = shadowOf(app.getSystemService(CameraManager.class)).getTorchMode(CAMERA);
    if (on != torch) say("torch: " + ((torch = on) ? "on" : "off"));
  }

  private void start(Intent intent) throws Exception {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> c = services.get(name);
    if (c == null) {
      c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
      services.put(name, c);
    }
    c.withIntent(intent).startCommand(0, ++startId);
    // stopSelf is checked only right after each start command. A service that stops itself later,
    // from a handler or a thread, stays until stop(), whereas Android would destroy it when it
    // stops itself.
    if (shadowOf(c.get()).isStoppedBySelf()) services.remove(name).destroy();
  }

  /** True once the app's API takes connections on its port. */
  public static boolean listening(int port) throws InterruptedException {
    for (int i = 0; i < 250; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        return true;
      } catch (Exception e) {
        Thread.sleep(20);
      }
    }
    return false;
  }

  /** Android kills the link service and, as it is sticky, creates it again with no intent. */
  public void restart() {
    stop();
    // The service is recreated at once, whatever its onStartCommand returned. Android restarts a
    // killed service with a null intent only if it returned START_STICKY, and after a delay.
    ServiceController<LinkService> c = Robolectric.buildService(LinkService.class, null).create();
    services.put(LinkService.class.getName(), c);
    c.startCommand(0, ++startId);
  }

  /** Every running service is destroyed. */
  public void stop() {
    for (ServiceController<? extends Service> c : services.values()) c.destroy();
    services.clear();
  }
}
