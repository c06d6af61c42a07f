// Stand-in for the old Tencent LBS search API (com.tencent.lbssearch), never published on Maven; the
// served map SDK has a different API under these names. Routes are computed locally, see TencentSearch.
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.object.Location;

import java.util.List;

public class WalkingResultObject extends BaseObject {
    public WalkingResult result;

    public static class WalkingResult {
        public List<Route> routes;
    }

    /** distance in metres, duration in minutes, polyline from start to end. */
    public static class Route {
        public float distance;
        public float duration;
        public List<Location> polyline;
    }
}
