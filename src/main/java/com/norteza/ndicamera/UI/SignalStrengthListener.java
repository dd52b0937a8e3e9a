/*
 * Keeps two status icons current: Wi-Fi from the connected network's RSSI, and mobile signal from
 * telephony callbacks. The constructor registers this listener for signal-strength changes, so
 * onSignalStrengthsChanged runs on each update, and it asks for a Wi-Fi scan. updateWifiIcon and
 * getOperatorLabel are not tied to any callback here and run only when called. GSM readings are
 * grouped on the ASU scale, while CDMA and EVDO readings are compared in dBm against fixed
 * threshold arrays. The latest raw value is stored in the static lastSignal.
 */
package com.norteza.ndicamera.UI;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;

import com.norteza.ndicamera.R;

public class SignalStrengthListener extends  PhoneStateListener {

    private TelephonyManager telephony;
    private WifiManager wifiManager;
    private Context context;
    static int lastSignal;
    /**
     * Descending dBm limits for four, three, two and one bars, with anything lower showing none.
     * For example, -90 is below -85 but at least -95, so it shows network2.
     */
    private int[] cdmaThresholds = {-75, -85, -95, -100};
    /**
     * EVDO limits used the same way: -80 is below -75 but at least -91, so it shows network2.
     */
    private int[] evdoThresholds = {-51, -75, -91, -113};
    private ImageView wifiIcon, networkIcon;

    public SignalStrengthListener(Context context, ImageView wifiIcon, ImageView networkIcon) {
        this.context = context;
        this.wifiIcon = wifiIcon;
        this.networkIcon = networkIcon;
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
    }

    public void updateWifiIcon() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int wifi = wifiInfo.getRssi();
        // calculateSignalLevel maps the RSSI onto 0..2. Level 2 shows wifi2, level 1 shows wifi1,
        // and anything else shows wifi0.
        int level = WifiManager.calculateSignalLevel(wifi, 3);
        if (level == 2)
            wifiIcon.setImageResource(R.drawable.wifi2);
        else if (level == 1)
            wifiIcon.setImageResource(R.drawable.wifi1);
        else
            wifiIcon.setImageResource(R.drawable.wifi0);
    }

    public String getOperatorLabel() {
        String operator = telephony.getNetworkOperatorName();
        telephony.getSimOperatorName();
        // no sim card or unknown sim state
        if (telephony.getSimState() == TelephonyManager.SIM_STATE_ABSENT
                || telephony.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN) {
            // Getting the label also sets the network icon to the no-service image when there is
            // no usable SIM.
            networkIcon.setImageResource(R.drawable.non);
            operator = "No service";
        }

        return operator;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // skip when there is no sim card or the sim state is unknown
        if (telephony.getSimState() != TelephonyManager.SIM_STATE_ABSENT
                && telephony.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN) {
            try {
                // GSM strength is in ASU, in steps of three: 0-3, 4-6, 7-9 and 10-12 map to
                // network0..network3. Any value outside 0..12, such as 13 or 99, falls through to
                // network4.
                if (signalStrength.isGsm()) {
                    lastSignal = signalStrength.getGsmSignalStrength();
                    if (lastSignal >= 0 && lastSignal <= 3)
                        networkIcon.setImageResource(R.drawable.network0);
                    else if (lastSignal > 3 && lastSignal <= 6)
                        networkIcon.setImageResource(R.drawable.network1);
                    else if (lastSignal > 6 && lastSignal <= 9)
                        networkIcon.setImageResource(R.drawable.network2);
                    else if (lastSignal > 9 && lastSignal <= 12)
                        networkIcon.setImageResource(R.drawable.network3);
                    else
                        networkIcon.setImageResource(R.drawable.network4);
                } else if (signalStrength.getCdmaDbm() > 0) {
                    lastSignal = signalStrength.getCdmaDbm();
                    if (lastSignal >= cdmaThresholds[0]) {
                        networkIcon.setImageResource(R.drawable.network4);
                    } else if (lastSignal >= cdmaThresholds[1] && lastSignal < cdmaThresholds[0]) {
                        networkIcon.setImageResource(R.drawable.network3);
                    } else if (lastSignal >= cdmaThresholds[2] && lastSignal < cdmaThresholds[1]) {
                        networkIcon.setImageResource(R.drawable.network2);
                    } else if (lastSignal >= cdmaThresholds[3] && lastSignal < cdmaThresholds[2]) {
                        networkIcon.setImageResource(R.drawable.network1);
                    } else {
                        networkIcon.setImageResource(R.drawable.network0);
                    }
                } else {
                    lastSignal = signalStrength.getEvdoDbm();
                    if (lastSignal >= evdoThresholds[0]) {
                        networkIcon.setImageResource(R.drawable.network4);
                    } else if (lastSignal >= evdoThresholds[1] && lastSignal < evdoThresholds[0]) {
                        networkIcon.setImageResource(R.drawable.network3);
                    } else if (lastSignal >= evdoThresholds[2] && lastSignal < evdoThresholds[1]) {
                        networkIcon.setImageResource(R.drawable.network2);
                    } else if (lastSignal >= evdoThresholds[3] && lastSignal < evdoThresholds[2]) {
                        networkIcon.setImageResource(R.drawable.network1);
                    } else {
                        networkIcon.setImageResource(R.drawable.network0);
                    }
                }
            } catch (Exception e) {
                // Any exception while reading strengths or setting icons is logged, and the icon
                // keeps its previous image.
                Log.e("Network Vlaue", "Cann't change the network icon");
            }

        }
    }
}
