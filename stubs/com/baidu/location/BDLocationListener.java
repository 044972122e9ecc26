/* Stand-in for the Baidu location SDK's BDLocationListener: the callbacks LocationClient calls. */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    /**
     * LocationClient in this stub never calls this.
     */
    void onReceivePoi(BDLocation location);
}
