// Stand-in for the old Tencent LBS search API (com.tencent.lbssearch), never published on Maven; the
// served map SDK has a different API under these names. Routes are computed locally, see TencentSearch.
package com.tencent.lbssearch.object;

public class Location {
    public float lat;
    public float lng;

    public Location(float lat, float lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
