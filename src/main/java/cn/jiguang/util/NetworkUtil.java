/*
 * Maps a TelephonyManager network-type constant to a generation label: "2G", "3G", "4G", "5G" or
 * "unknown".
 */
package cn.jiguang.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class NetworkUtil {

    /** The generation of a TelephonyManager network type. */
    public static String getNetworkTypeCode(Context context, int networkType) {
        // Only the constant decides the result. E.g. NETWORK_TYPE_LTE gives "4G", while
        // NETWORK_TYPE_UNKNOWN or any value not listed gives "unknown", never an exception.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is labelled "4G" together with LTE.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            // NR is the only type labelled "5G". A newer constant not listed here falls through to
            // "unknown".
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "unknown";
        }
    }
}
