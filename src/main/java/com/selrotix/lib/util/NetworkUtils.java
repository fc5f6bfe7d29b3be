/*
 * Reports whether the device's active network is connected or connecting, asking the system
 * connectivity service once for each call.
 */
package com.selrotix.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
  
  public static boolean isOnline(Context context) {
    
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
    
    // The active network info is null when no default network exists, which counts as offline.
    if(netInfo != null && netInfo.isConnectedOrConnecting()) {
      return true;
    }
    else {
      return false;
    }

  }
  
}
