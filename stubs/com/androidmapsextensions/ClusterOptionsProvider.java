// Stand-in for the Android Maps Extensions layer (not available off-device): the app's hook for cluster icons.
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {

    ClusterOptions getClusterOptions(List<Marker> markers);
}
