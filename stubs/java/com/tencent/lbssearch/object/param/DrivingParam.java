// Stand-in for the old Tencent LBS search API (com.tencent.lbssearch), never published on Maven; the
// served map SDK has a different API under these names. Routes are computed locally, see TencentSearch.
package com.tencent.lbssearch.object.param;

public class DrivingParam extends RoutePlanningParam {
}
