/*
 * Handles connectivity-change broadcasts by logging whether the active network is connected or
 * disconnected, then starting a fresh reachability check in RGInternetConnectionUtil. The Context
 * from the latest broadcast is kept so that unregisterReceiver can detach the receiver later.
 */
package com.veldatro.plugins.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class RGNetworkChangeReceiver extends BroadcastReceiver{
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored for unregisterReceiver; before the first broadcast it is null, and unregistering
        // then does nothing.
        this.context = context;
        RGPluginsLog.importantLog("RG_Utils: ", "Network Change Receiver Called");
        if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if(networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
                RGPluginsLog.importantLog("RG_Utils: ", "Network Change, Network Available");
            }
            else if(networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED){
                RGPluginsLog.importantLog("RG_Utils: ", "No Network");
            }
        }

        // Runs for every broadcast, whatever its action or network state, and starts a background
        // probe.
        RGInternetConnectionUtil.checkInternetConnectivity();
    }

    public void unregisterReceiver(){
        if(context != null){
            context.unregisterReceiver(this);
        }
    }
}
