/*
 * Reports the device's connection kind by scanning every network ConnectivityManager lists.
 * networkReachable is true unless the result is None.
 */
package com.daldara.sdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Reachability {

    public enum Connection {
        Wifi,
        Cellular,
        Unknown,
        None
    };

    private Context context;

    public Reachability(Context context) {
        this.context = context;
    }

    public boolean networkReachable() {
        return getConnection() != Connection.None;
    }

    public Connection getConnection() {
        Connection result = Connection.None;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            // With no connectivity service there is nothing to scan, so the result counts as no
            // connection.
            return Connection.None;
        }

        NetworkInfo[] allNetworks = connectivityManager.getAllNetworkInfo();
        // Only connected networks count. Wi-Fi beats cellular, and cellular beats any other type,
        // whatever the list order, so mobile followed by Wi-Fi still yields Wifi.
        for (NetworkInfo netInfo : allNetworks) {
            if ("WIFI".equalsIgnoreCase(netInfo.getTypeName())) {
                if (netInfo.isConnected()) {
                    result = Connection.Wifi;
                }
            } else if ("MOBILE".equalsIgnoreCase(netInfo.getTypeName())) {
                if (netInfo.isConnected() && (result == Connection.None || result == Connection.Unknown)) {
                    result = Connection.Cellular;
                }
            }
            else {
                if (netInfo.isConnected() && result == Connection.None) {
                    result = Connection.Unknown;
                }
            }
        }
        return result;
    }
}
