/*
 * Checks which drawable the home activity shows in the rssi view for hand-built signal readings.
 * It also checks the operator label when no SIM is present. Each reading is pushed through the
 * shadow TelephonyManager, and the resulting icon is read back. The activity must be started
 * first, because networkIconFor uses home.
 */
package com.norteza.ndicamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** SignalStrengthListener's bands for each radio, and the label without a SIM. */
public class SignalRulesTest extends AppTestBase {

    /** A reading as the radio reports it: GSM in ASU, or CDMA and EVDO in dBm. */
    static SignalStrength reading(boolean gsm, int gsmAsu, int cdmaDbm, int evdoDbm) {
        // The anonymous subclass returns fixed values from the four getters, so any mix of radio
        // type, ASU and dBm can be set directly.
        return new SignalStrength() {
            @Override public boolean isGsm() { return gsm; }
            @Override public int getGsmSignalStrength() { return gsmAsu; }
            @Override public int getCdmaDbm() { return cdmaDbm; }
            @Override public int getEvdoDbm() { return evdoDbm; }
        };
    }

    static SignalStrength gsm(int asu) {
        return reading(true, asu, 0, 0);
    }

    int networkIconFor(SignalStrength reading) {
        TelephonyManager telephony = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the shadow's signal strength notifies registered listeners, so the icon is read
        // back right after.
        shadowOf(telephony).setSignalStrength(reading);
        return image(R.id.rssi);
    }

    @Test
    public void gsmBandsByAsu() {
        start();
        // The boundaries traced here are: 3 ASU gives network0, 4 gives network1, 9 gives
        // network2, 10 gives network3, and 99 gives network4.
        assertEquals(R.drawable.network0, networkIconFor(gsm(3)));
        assertEquals(R.drawable.network1, networkIconFor(gsm(4)));
        assertEquals(R.drawable.network2, networkIconFor(gsm(9)));
        assertEquals(R.drawable.network3, networkIconFor(gsm(10)));
        assertEquals(R.drawable.network4, networkIconFor(gsm(99)));
    }

    @Test
    public void cdmaAndEvdoBandsByDbm() {
        start();
        // With CDMA at 5 dBm the icon is network4 even though EVDO is -120. With CDMA at -80 the
        // icon falls step by step as EVDO goes from -51 to -120.
        assertEquals(R.drawable.network4, networkIconFor(reading(false, 0, 5, -120)));
        assertEquals(R.drawable.network4, networkIconFor(reading(false, 0, -80, -51)));
        assertEquals(R.drawable.network3, networkIconFor(reading(false, 0, -80, -60)));
        assertEquals(R.drawable.network2, networkIconFor(reading(false, 0, -80, -80)));
        assertEquals(R.drawable.network1, networkIconFor(reading(false, 0, -80, -100)));
        assertEquals(R.drawable.network0, networkIconFor(reading(false, 0, -80, -120)));
    }

    @Test
    public void withoutSimOperatorIsNoServiceAndSignalIsIgnored() {
        // The operator name and SIM state are set on the application's service before start(), so
        // the activity sees them when it is created.
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("Carrier One");
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        start();
        assertEquals("No service", ((TextView) view(R.id.operator_name)).getText().toString());
        assertEquals(R.drawable.non, image(R.id.rssi));
        // A later reading of 11 ASU, which would show network3 in the GSM test, still leaves the
        // "non" icon.
        assertEquals(R.drawable.non, networkIconFor(gsm(11)));
    }
}
