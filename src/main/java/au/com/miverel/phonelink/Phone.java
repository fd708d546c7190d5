/*
 * Wraps Android telephony, battery and power queries in static helpers that choose an API path by
 * SDK level and swallow failures. smsManager resolves an SmsManager for a subscription id or for
 * the default SIM, and hasService checks whether sending can go ahead from SIM readiness and
 * service state. health and sims fill JSON objects for status reports; sims reuses hasService and
 * health reuses networkName. No state is kept between calls, and each method reads the system
 * services afresh from the Context it is given.
 */
package au.com.miverel.phonelink;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Android telephony shims that differ across versions / SIM slots / OEMs. */
final class Phone {
    /**
     * The private constructor means the class is only ever used through its static methods.
     */
    private Phone() {}

    /** SmsManager bound to a specific SIM. subId < 0 falls back to the system default SIM. */
    static SmsManager smsManager(Context ctx, int subId) {
        try {
            // From API 31 (S) a per-subscription manager is derived from the system service with
            // createForSubscriptionId, while older levels use the static lookup below. Null comes
            // back when the service is missing or any call throws, and callers treat that as
            // having no SIM to send from.
            if (subId >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SmsManager base = ctx.getSystemService(SmsManager.class);
                return base == null ? null : base.createForSubscriptionId(subId);
            }
            if (subId >= 0) return SmsManager.getSmsManagerForSubscriptionId(subId);
            // A negative subId selects the default manager: the system service on S and later,
            // SmsManager.getDefault before that.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? ctx.getSystemService(SmsManager.class)
                    : SmsManager.getDefault();
        } catch (Exception e) {
            return null;
        }
    }

    /** Does the default data/SMS SIM have an active network? */
    static boolean hasService(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return false;
            // Any SIM state other than READY, such as absent, locked or unknown, counts as no
            // service.
            if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) return false;
            // A null ServiceState is treated as in service, so only an explicit state other than
            // IN_SERVICE blocks sending.
            return tm.getServiceState() == null
                    || tm.getServiceState().getState() == ServiceState.STATE_IN_SERVICE;
        } catch (Exception e) {
            return true;   // if we can't tell, don't hold the queue forever
        }
    }

    /** Fill in the signal / battery / network fields of a health report. */
    static void health(Context ctx, JSONObject status) {
        // Each reading sits in its own try so that one failing field does not drop the others; a
        // field that can't be read is simply absent from status.
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // String.valueOf turns a null operator name into the text "null" rather than
                // leaving the key out.
                try { status.put("carrier", String.valueOf(tm.getNetworkOperatorName())); } catch (Exception ignored) {}
                // getSignalStrength needs API 28 (P) and getCellSignalStrengths needs API 29 (Q),
                // hence the nested version checks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        SignalStrength ss = tm.getSignalStrength();
                        if (ss != null) {
                            status.put("signal", ss.getLevel()); // 0..4
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                for (CellSignalStrength c : ss.getCellSignalStrengths()) {
                                    int dbm = c.getDbm();
                                    // Store the first real reading only; skip "unknown" sentinels
                                    // (Integer.MAX_VALUE from the API, the bogus 0 some radios report).
                                    if (dbm == Integer.MAX_VALUE || dbm >= 0) continue;
                                    // For cell readings [MAX_VALUE, 0, -97, -105], the first two
                                    // are skipped and -97 is stored; if every reading is skipped,
                                    // no dbm key is written.
                                    status.put("dbm", dbm);
                                    break;
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
                // Only SecurityException, which is thrown when phone-state permission is missing,
                // is caught here; any other exception falls to the outer catch and skips nothing
                // else, because this is the last telephony field.
                try { status.put("network", networkName(tm.getDataNetworkType())); } catch (SecurityException ignored) {}
            }
        } catch (Exception ignored) {}

        try {
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns its last
            // broadcast without subscribing, so nothing has to be unregistered.
            Intent b = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (b != null) {
                int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Level 45 on scale 50 gives round(90.0) = 90; a missing level (-1) or a scale of
                // zero or less leaves battery unset.
                if (level >= 0 && scale > 0) status.put("battery", Math.round(100f * level / scale));
                int tempTenths = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
                // The temperature extra is in tenths of a degree Celsius, so 315 becomes 31.5; the
                // MIN_VALUE default marks the extra as absent.
                if (tempTenths != Integer.MIN_VALUE) status.put("batteryTemp", tempTenths / 10.0);
                int plugged = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                // EXTRA_PLUGGED is 0 on battery and a nonzero power-source value otherwise; a
                // missing extra reads as not charging.
                status.put("charging", plugged != 0);
            }
        } catch (Exception ignored) {}

        try {
            // Thermal status (API 29+): 0 (none) … 6 (shutdown).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                if (pm != null) status.put("thermal", pm.getCurrentThermalStatus());
            }
        } catch (Exception ignored) {}
        try {
            // elapsedRealtime() counts through deep sleep, so it's a true "powered on" measure.
            status.put("phoneUptimeMs", SystemClock.elapsedRealtime());
        } catch (Exception ignored) {}
    }

    /**
     * Maps a TelephonyManager network type to a generation label: NETWORK_TYPE_UNKNOWN gives an
     * empty string, and any type not listed gives "other".
     */
    static String networkName(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_LTE: return "4G";
            case TelephonyManager.NETWORK_TYPE_NR: return "5G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "3G";
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS: return "2G";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: return "";
            default: return "other";
        }
    }

    /** SIM state, service state and the active subscriptions. */
    static JSONObject sims(Context ctx) {
        // The result is never null; if something throws partway through, it keeps the keys that
        // were set before the failure.
        JSONObject out = new JSONObject();
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager reports SIM_STATE_UNKNOWN instead of failing.
            out.put("simState", tm == null ? TelephonyManager.SIM_STATE_UNKNOWN : tm.getSimState());
            out.put("inService", hasService(ctx));
            JSONArray arr = new JSONArray();
            SubscriptionManager sm = (SubscriptionManager) ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subs = null;
            // Without permission the subscription query throws SecurityException; that is
            // swallowed, and "sims" is written as an empty array.
            try { if (sm != null) subs = sm.getActiveSubscriptionInfoList(); } catch (SecurityException ignored) {}
            if (subs != null) {
                for (SubscriptionInfo s : subs) {
                    JSONObject o = new JSONObject();
                    o.put("sub", s.getSubscriptionId());
                    o.put("slot", s.getSimSlotIndex());
                    o.put("carrier", String.valueOf(s.getCarrierName()));
                    // String.valueOf turns a null number into the text "null".
                    o.put("number", String.valueOf(s.getNumber()));
                    arr.put(o);
                }
            }
            out.put("sims", arr);
        } catch (Exception ignored) {}
        return out;
    }
}
