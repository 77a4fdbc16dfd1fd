/*
 * Reports whether the device has a connected Wi-Fi or mobile network.
 */
package com.cyralio.ewms.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UtilitySystemFunction {
    /**
     * Checks the internet connection
     * @param contextObject Context object
     * @return boolean value if the internet is available or not
     */
    public boolean haveNetworkConnection(Context contextObject) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        final ConnectivityManager connectivityManager = (ConnectivityManager) contextObject.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
        // Every network is scanned, and either type being connected is enough. Type names are
        // matched ignoring case, and networks of any other type, such as Ethernet, never count.
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }
}
