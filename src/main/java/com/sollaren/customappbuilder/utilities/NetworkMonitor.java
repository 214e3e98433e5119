/*
 * Reports SIM carrier details, the active connection's type and identifiers, signal strength and
 * whether data is available, using Android's telephony, connectivity and Wi-Fi system services.
 * One lazily created instance holds those three services and a Context, and init fills them in.
 * The query methods use those fields directly, so init must run before any of them or they throw
 * NullPointerException. getNetworkInfo and getRssi follow the same branch rule. On Wi-Fi they read
 * WifiInfo. Otherwise they walk the registered cells from getAllCellInfo, but only when
 * PermissionManager reports ACCESS_FINE_LOCATION as granted.
 */
package com.sollaren.customappbuilder.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.CarrierInfo;
import com.sollaren.customappbuilder.models.CustomDateTime;

import java.util.List;
import java.util.Locale;

public class NetworkMonitor {

    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static NetworkMonitor instance;

    /**
     * Context from the last init that fetched services; a later init with an equal context skips
     * the refetch.
     */
    private Context context;
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;

    /**
     * Synchronized, so two threads making the first call at the same time still get one shared
     * instance.
     */
    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    private NetworkMonitor() {
    }

    /**
     * Returns the RSSI in dBm of the current Wi-Fi connection, or 0 when getConnectionInfo returns
     * null. Called only from getRssi after it confirms the active network is Wi-Fi.
     */
    private int getWifiRssi() {
        int retVal = 0;
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            retVal = info.getRssi();
        }
        return retVal;
    }

    /**
     * Builds a CarrierInfo stamped with the current UTC time. Empty strings from TelephonyManager
     * become null, so consumers only test for null.
     */
    public CarrierInfo getCarrierInfo() {
        CarrierInfo retVal = new CarrierInfo();
        retVal.setUtcTimeTag(CustomDateTime.nowUtc());
        retVal.setName(telephonyManager.getSimOperatorName());
        if (TextUtils.isEmpty(retVal.getName())) {
            retVal.setName(null);
        }
        retVal.setISOCountryCode(telephonyManager.getSimCountryIso());
        if (TextUtils.isEmpty(retVal.getISOCountryCode())) {
            retVal.setISOCountryCode(null);
        }
        String MCC = null;
        String MNC = null;
        // The SIM operator code is MCC followed by MNC; the first three digits are the MCC and the
        // rest the MNC, so "12345" gives MCC "123" and MNC "45".
        String simOpCode = telephonyManager.getSimOperator();
        if (!TextUtils.isEmpty(simOpCode)) {
            MCC = simOpCode.substring(0, 3);
            MNC = simOpCode.substring(3);
            retVal.setWifiOnlyDevice(false);
        } else {
            retVal.setWifiOnlyDevice(true);
        }
        retVal.setMCC(MCC);
        retVal.setMNC(MNC);
        return retVal;
    }

    /**
     * Builds a slash-separated description of the connection. It holds one WIFI SSID/BSSID entry,
     * or one entry per registered GSM, CDMA or LTE cell ("Unknown" for other cell types), or a
     * permission-denied note.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getNetworkInfo() {
        StringBuffer retVal = new StringBuffer();
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network (null) also takes the cell branch, not only mobile connections.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                // getSSID can return the name wrapped in double quotes, so quotes are stripped:
                // "\"Office\"" becomes Office.
                retVal.append(String.format(Locale.US,"WIFI SSID:%s;BSSID:%s/", info.getSSID().replace("\"", ""), info.getBSSID()));
            }
        } else {
            if (PermissionManager.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
                if (cellInfo != null) {
                    for (CellInfo cInfo : cellInfo) {
                        // Unregistered neighbouring cells are skipped; only cells the device is
                        // registered on are described.
                        if (cInfo.isRegistered()) {
                            if (cInfo instanceof CellInfoGsm) {
                                CellIdentityGsm cIdentity = ((CellInfoGsm) cInfo).getCellIdentity();
                                retVal.append(String.format(Locale.US,"GSM CID:%d;LAC:%d;MCC:%d;MNC:%d/", cIdentity.getCid(), cIdentity.getLac(),
                                        cIdentity.getMcc(), cIdentity.getMnc()));
                            } else if (cInfo instanceof CellInfoCdma) {
                                CellIdentityCdma cIdentity = ((CellInfoCdma) cInfo).getCellIdentity();
                                retVal.append(String.format(Locale.US,"CDMA BSID:%d;LAT%d;LON:%d;NID:%d;SID:%d/", cIdentity.getBasestationId(),
                                        cIdentity.getLatitude(), cIdentity.getLongitude(), cIdentity.getNetworkId(), cIdentity.getSystemId()));
                            } else if (cInfo instanceof CellInfoLte) {
                                CellIdentityLte cIdentity = ((CellInfoLte) cInfo).getCellIdentity();
                                retVal.append(String.format(Locale.US,"LTE CI:%d;MCC:%d;MNC:%d;PCI:%d;TAC:%d/", cIdentity.getCi(), cIdentity.getMcc(),
                                        cIdentity.getMnc(), cIdentity.getPci(), cIdentity.getTac()));
                            } else {
                                retVal.append("Unknown/");
                            }
                        }
                    }
                }
            } else {
                retVal.append("Fine location permission denied/");
            }
        }
        // Every entry ends in '/', so the last character is dropped: "GSM
        // CID:1;LAC:2;MCC:3;MNC:4/" ends at "MNC:4". With nothing appended, an empty string is
        // returned.
        if (retVal.length() > 0) {
            retVal.setLength(retVal.length() - 1);
        }
        return retVal.toString();
    }

    /**
     * Returns "WIFI" only when the active network is Wi-Fi; any other type, and no active network,
     * both give "CARRIER".
     */
    @SuppressLint("MissingPermission")
    public String getNetworkTypeName() {
        String retVal = "CARRIER";
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = (info != null);
        if (isConnected) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                retVal = "WIFI";
            }
        }
        return retVal;
    }

    /**
     * Signal strength in dBm, or 0 with no active network, no fine location permission, no
     * registered cell or an unmatched cell type. The loop does not stop at a match, so with
     * several registered cells the last one's value is returned.
     */
    @SuppressLint("MissingPermission")
    public int getRssi() {
        int retVal = 0;
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                retVal = getWifiRssi();
            } else {
                if (PermissionManager.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                    List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
                    if (cellInfo != null) {
                        for (CellInfo cInfo : cellInfo) {
                            if (cInfo.isRegistered()) {
                                // From API 30 the base CellInfo exposes getCellSignalStrength;
                                // older levels need a cast per subtype. CellInfoTdscdma exists
                                // only from API 29, hence its own version check.
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    retVal = cInfo.getCellSignalStrength().getDbm();
                                } else {
                                    if (cInfo instanceof CellInfoLte) {
                                        retVal = ((CellInfoLte) cInfo).getCellSignalStrength().getDbm();
                                    } else if (cInfo instanceof CellInfoGsm) {
                                        retVal = ((CellInfoGsm) cInfo).getCellSignalStrength().getDbm();
                                    } else if (cInfo instanceof CellInfoCdma) {
                                        retVal = ((CellInfoCdma) cInfo).getCellSignalStrength().getDbm();
                                    } else if (cInfo instanceof CellInfoWcdma) {
                                        retVal = ((CellInfoWcdma) cInfo).getCellSignalStrength().getDbm();
                                    } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        if (cInfo instanceof CellInfoTdscdma) {
                                            retVal = ((CellInfoTdscdma) cInfo).getCellSignalStrength().getDbm();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Fetches the three system services into the fields. Calling again with an equal context does
     * nothing; a different context replaces the context and all three services.
     */
    public void init(Context context) {
        boolean doInit = true;
        if (this.context != null) {
            if (this.context.equals(context)) {
                doInit = false;
            }
        }
        if (doInit) {
            this.context = context;
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
    }

    /**
     * True when the active network is connected or connecting; false when there is no active
     * network.
     */
    public boolean isNetworkDataAvailable() {
        boolean retVal = false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            retVal = networkInfo.isConnectedOrConnecting();
        }
        return retVal;
    }

}
