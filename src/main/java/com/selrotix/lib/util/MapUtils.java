/*
 * Converts two latitude/longitude pairs into the distance between them in meters, using the
 * Android location library.
 */
package com.selrotix.lib.util;

import android.location.Location;

public class MapUtils {

  public static float getDistanceBetweenInMeters(final double fromLatitude, final double fromLongitude, final double toLatitude, final double toLongitude) {

    float[] dist = new float[1];
    // The result is written into the first slot of the array; distance does not depend on which
    // point comes first.
    Location.distanceBetween(toLatitude, toLongitude, fromLatitude, fromLongitude, dist);

    return dist[0];
  }
}
