// Stand-in for the old Tencent LBS search API (com.tencent.lbssearch), never published on Maven; the
// served map SDK has a different API under these names. Routes are computed locally, see TencentSearch.
package com.tencent.lbssearch.object.param;

import com.tencent.lbssearch.object.Location;

/** The two ends of a route to plan. */
public abstract class RoutePlanningParam {
    private Location from;
    private Location to;

    public RoutePlanningParam from(Location from) {
        this.from = from;
        return this;
    }

    public RoutePlanningParam to(Location to) {
        this.to = to;
        return this;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }
}
