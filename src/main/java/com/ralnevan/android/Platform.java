/*
 * Keeps process-wide static settings for the SDK: whether it runs as the native SDK, its region,
 * and a DeviceInfo bound to an app Context. initialize replaces all three together. Until it runs,
 * the defaults answer as native, in neither region, with a DeviceInfo that has no Context. Other
 * code reads these values only through the static getters.
 */
package com.ralnevan.android;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * What the SDK runs as: the native SDK or not, and in which region. Until initialize is called it
 * is the native SDK in no region.
 */
public final class Platform
{
    public enum Region { PRIMARY, SECONDARY }

    private static final String SDK_NAME = "ralnevan-android";
    private static final String SDK_VERSION = "1.4.11";

    private static boolean nativeSdk = true;
    /**
     * A null region makes both isPrimaryRegion and isSecondaryRegion return false.
     */
    private static Region region = null;
    private static DeviceInfo deviceInfo = new DeviceInfo(null);

    public static void initialize(Context context, Region region, boolean nativeSdk)
    {
        Platform.region = region;
        Platform.nativeSdk = nativeSdk;
        // A fresh DeviceInfo replaces the Context-less default; passing a null context keeps every
        // device lookup falling back to empty values.
        Platform.deviceInfo = new DeviceInfo(context);
    }

    public static boolean isNativeSdk()
    {
        return nativeSdk;
    }

    public static boolean isPrimaryRegion()
    {
        return region == Region.PRIMARY;
    }

    public static boolean isSecondaryRegion()
    {
        return region == Region.SECONDARY;
    }

    public static String getSdkName()
    {
        return SDK_NAME;
    }

    public static String getSdkVersion()
    {
        return SDK_VERSION;
    }

    public static DeviceInfo getDeviceInfo()
    {
        return deviceInfo;
    }

    /**
     * Facts about the device read from the Context given to initialize.
     */
    public static final class DeviceInfo
    {
        private final Context context;

        private DeviceInfo(Context context)
        {
            this.context = context;
        }

        /**
         * The network operator's name, or "" when it is unknown.
         */
        public String getMobileCarrier()
        {
            // Each step guards against null, so a missing Context, a missing telephony service or
            // a missing operator name all give the empty string rather than null.
            TelephonyManager telephonyManager = (context == null) ? null
                    : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrier = (telephonyManager == null) ? null : telephonyManager.getNetworkOperatorName();
            return (carrier == null) ? "" : carrier;
        }
    }
}
