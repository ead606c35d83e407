/*
 * Gathers device facts for the SDK. Build fields are read once into static strings when the class
 * loads, and the getters only return them. Screen size and the phone or tablet choice come from
 * system display metrics, so no Context is needed. Language comes from the default locale. Network
 * type and the Wi-Fi IPv4 address use services reached through PluginInstance.getUnityActivity(),
 * so these calls need that activity to be set first.
 */
package com.daldara.sdk.core;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.daldara.sdk.main.PluginInstance;

import java.util.Locale;

public class DeviceInfo {

    /**
     * Read once at class load; the getters below return these cached strings.
     */
    static String myDeviceModel = android.os.Build.MODEL;
    static String myDeviceBrand = android.os.Build.BRAND;
    static String myDeviceOS = android.os.Build.VERSION.RELEASE;
    /**
     * The API level as text, for example "33", which getUserAgent prints after "SDK".
     */
    static String myDeviceAPI = String.valueOf(android.os.Build.VERSION.SDK_INT);
    static String myProduct = android.os.Build.PRODUCT;
    static String myDevice = android.os.Build.DEVICE;


    /**
     * Example output: "DaldaraSDK / 1.0.0; StandAloneInstall; (brand; model; SDK 33; Android 13)".
     * The SDK number is the API level and the Android number is the release string.
     */
    public static String getUserAgent() {
        String brand = getDeviceBrand();
        String model = getDeviceModel();
        String os = getDeviceOS();
        return String.format("%s / %s; %s; (%s; %s; SDK %s; Android %s)", "DaldaraSDK", "1.0.0", "StandAloneInstall", brand, model, getDeviceAPI(), os);
    }


    public static String getDeviceModel() {
        return DeviceInfo.myDeviceModel;
    }

    public static String getDeviceBrand() {
        return DeviceInfo.myDeviceBrand;
    }

    public static String getDeviceOS() {
        return DeviceInfo.myDeviceOS;
    }

    public static String getDeviceAPI() {
        return DeviceInfo.myDeviceAPI;
    }

    public static String getDevice() {
        return DeviceInfo.myDevice;
    }

    public static String getProduct() {
        return DeviceInfo.myProduct;
    }

    public static int getWidth() {
        // System resources describe the whole screen rather than one activity window.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getHeight() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static String getDeviceType() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Pixels are divided by density to get dp. For example, 1080 px at density 2.625 gives
        // about 411 dp, which is a Phone, and 1600 px at density 2.0 gives 800 dp, which is a
        // Tablet.
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        if (screenWidthDp >= 600) {
            return "Tablet";
        }
        return "Phone";
    }


    public static String getNetworkType() {
        Reachability reachability = new Reachability(PluginInstance.getUnityActivity());
        // Reachability's None and Unknown both fall through to "UNKNOWN".
        if (reachability.getConnection() == Reachability.Connection.Wifi) return "WIFI";
        if (reachability.getConnection() == Reachability.Connection.Cellular) return "MOBILE";
        return "UNKNOWN";
    }

    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // Returns only the language code, such as "fr", and drops any country part.
        return locale.getLanguage();
    }


    public static String getIpAddress() {
        WifiManager wifiManager = (WifiManager) PluginInstance.getUnityActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo packs the IPv4 address into an int with the first part in the lowest byte. The
        // shifts below print the bytes from low to high, so a value whose lowest byte is 0x0A
        // prints "10" first.
        int ip = wifiInfo.getIpAddress();

        return String.format(
                "%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));
    }
}
