// Stand-in for the old Tencent LBS search API (com.tencent.lbssearch), never published on Maven; the
// served map SDK has a different API under these names. Routes are computed locally, see TencentSearch.
package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.DrivingParam;
import com.tencent.lbssearch.object.param.RoutePlanningParam;
import com.tencent.lbssearch.object.result.DrivingResultObject;
import com.tencent.lbssearch.object.result.WalkingResultObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plans a route between the two ends of a param, locally: one route along the straight line, its length
 * the great-circle distance, its time from an average speed (30 km/h driving, 5 km/h walking). The
 * listener is called on the main thread.
 */
public class TencentSearch {
    private static final double EARTH_RADIUS_M = 6371000;
    private static final double DRIVING_M_PER_MIN = 30000 / 60.0;
    private static final double WALKING_M_PER_MIN = 5000 / 60.0;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public TencentSearch(Context context) {
    }

    public void getDirection(RoutePlanningParam param, final HttpResponseListener listener) {
        final Location from = param.getFrom();
        final Location to = param.getTo();
        if (from == null || to == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String message = "from and to are required";
                    listener.onFailure(-1, message, new IllegalArgumentException(message));
                }
            });
            return;
        }
        float distance = (float) distance(from, to);
        List<Location> polyline = new ArrayList<>();
        polyline.add(from);
        polyline.add(to);
        final BaseObject result;
        if (param instanceof DrivingParam) {
            DrivingResultObject.Route route = new DrivingResultObject.Route();
            route.distance = distance;
            route.duration = (float) Math.ceil(distance / DRIVING_M_PER_MIN);
            route.polyline = polyline;
            DrivingResultObject driving = new DrivingResultObject();
            driving.result = new DrivingResultObject.DrivingResult();
            driving.result.routes = Collections.singletonList(route);
            result = driving;
        } else {
            WalkingResultObject.Route route = new WalkingResultObject.Route();
            route.distance = distance;
            route.duration = (float) Math.ceil(distance / WALKING_M_PER_MIN);
            route.polyline = polyline;
            WalkingResultObject walking = new WalkingResultObject();
            walking.result = new WalkingResultObject.WalkingResult();
            walking.result.routes = Collections.singletonList(route);
            result = walking;
        }
        result.message = "query ok";
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(0, result);
            }
        });
    }

    /** Haversine distance in metres. */
    private static double distance(Location from, Location to) {
        double lat1 = Math.toRadians(from.lat);
        double lat2 = Math.toRadians(to.lat);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.lng - from.lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }
}
