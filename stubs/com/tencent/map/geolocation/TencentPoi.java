// Stand-in for the Tencent location SDK's point of interest (see README). Only Tencent's servers
// know POIs, so the stand-in never makes one.
package com.tencent.map.geolocation;

public interface TencentPoi {
    String getName();

    String getAddress();

    String getCatalog();

    String getDirection();

    double getDistance();

    double getLatitude();

    double getLongitude();

    String getUid();
}
