/*
 * Logs wifi connectivity broadcasts. When the NetworkInfo extra reports a connection, it reads the
 * current SSID from WifiManager. A missing extra or a disconnected state is logged as closed. The
 * messages reach the log file only when logging is enabled.
 */
package com.mirotra.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mirotra.model.util.Logger;

public class WifiStateWatcher extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (ni != null && ni.isConnected()) {
            // The system service is fetched from the application context rather than the
            // receiver's context.
            WifiManager manager = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (manager == null) {
                Logger.logMessage("Wifi opened, unk sid");
            } else{
                WifiInfo info = manager.getConnectionInfo();
                String name = info.getSSID();
                Logger.logMessage("Wifi opened ssid - " + name);
            }
        } else {
            Logger.logMessage("Wifi closed");
        }
    }
}
