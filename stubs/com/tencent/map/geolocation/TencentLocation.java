// Stand-in for the Tencent location SDK's result (see README): the device's own fix. What only
// Tencent's servers know (address, POIs, codes, indoor) is null.
package com.tencent.map.geolocation;

import android.location.Location;

import java.util.List;

public class TencentLocation {
    public static final int ERROR_OK = 0;

    private final Location location;

    TencentLocation(Location location) {
        this.location = location;
    }

    public double getLatitude() { return location.getLatitude(); }

    public double getLongitude() { return location.getLongitude(); }

    public float getAccuracy() { return location.getAccuracy(); }

    public double getAltitude() { return location.getAltitude(); }

    /** The device's heading needs its compass: unknown here. */
    public double getDirection() { return Double.NaN; }

    public float getSpeed() { return location.getSpeed(); }

    public float getBearing() { return location.getBearing(); }

    public String getProvider() { return location.getProvider(); }

    public String getIndoorBuildingId() { return null; }

    public String getIndoorBuildingFloor() { return null; }

    public String getName() { return null; }

    public String getAddress() { return null; }

    public String getStreet() { return null; }

    public String getStreetNo() { return null; }

    public String getVillage() { return null; }

    public String getTown() { return null; }

    public String getDistrict() { return null; }

    public String getCity() { return null; }

    public String getProvince() { return null; }

    public String getNation() { return null; }

    public String getCityCode() { return null; }

    public String getCityPhoneCode() { return null; }

    public List<TencentPoi> getPoiList() { return null; }
}
