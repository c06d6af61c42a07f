// Stand-in for the old Tencent LBS search API (com.tencent.lbssearch), never published on Maven; the
// served map SDK has a different API under these names. Routes are computed locally, see TencentSearch.
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.object.Location;

import java.util.List;

public class DrivingResultObject extends BaseObject {
    public DrivingResult result;

    public static class DrivingResult {
        public List<Route> routes;
    }

    /** distance in metres, duration in minutes, polyline from start to end. */
    public static class Route {
        public float distance;
        public float duration;
        public List<Location> polyline;
    }
}
