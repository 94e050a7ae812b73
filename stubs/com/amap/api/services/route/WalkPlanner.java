// Part of the AMap SDK stand-in: it stands in for the walking-route planning of AMap's servers
// (used by RouteSearch and by the AMapNavi stand-in). The route walks east or west first, then
// north or south, one step per leg, with the road of the nearest place of the places data file,
// the turn between legs and the distances and durations of each leg.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceStore;

import java.util.ArrayList;
import java.util.List;

public final class WalkPlanner {
    /**
     * Walking speed in metres per second used for durations.
     */
    public static final double WALK_SPEED = 1.2;
    /**
     * Longest walk planned, in metres.
     */
    private static final double MAX_WALK = 100000;
    private static final double POINT_SPACING = 50;
    private static final double ROAD_METRES = 300;

    private WalkPlanner() {
    }

    public static boolean tooFar(LatLonPoint from, LatLonPoint to) {
        return distance(from, to) > MAX_WALK;
    }

    public static WalkPath plan(LatLonPoint from, LatLonPoint to) {
        List<LatLonPoint[]> legs = new ArrayList<>();
        LatLonPoint corner = new LatLonPoint(from.getLatitude(), to.getLongitude());
        if (distance(from, corner) >= 1) {
            legs.add(new LatLonPoint[]{from, corner});
        }
        if (distance(corner, to) >= 1) {
            legs.add(new LatLonPoint[]{legs.isEmpty() ? from : corner, to});
        }
        if (legs.isEmpty()) {
            legs.add(new LatLonPoint[]{from, to});
        }
        List<WalkStep> steps = new ArrayList<>();
        float total = 0;
        for (int i = 0; i < legs.size(); i++) {
            LatLonPoint a = legs.get(i)[0];
            LatLonPoint b = legs.get(i)[1];
            float length = (float) distance(a, b);
            String orientation = orientation(a, b);
            String road = roadNear((a.getLatitude() + b.getLatitude()) / 2, (a.getLongitude() + b.getLongitude()) / 2);
            boolean last = i == legs.size() - 1;
            String action = last ? "" : turn(a, b, legs.get(i + 1)[1]);
            String instruction = (road.length() > 0 ? "沿" + road : "") + "向" + orientation + "步行" + Math.round(length) + "米" + action;
            steps.add(new WalkStep(points(a, b, length), length, (float) Math.round(length / WALK_SPEED), road, orientation, action,
                    last ? "到达目的地" : "", instruction));
            total += length;
        }
        return new WalkPath(steps, total, Math.round(total / WALK_SPEED));
    }

    private static List<LatLonPoint> points(LatLonPoint a, LatLonPoint b, float length) {
        List<LatLonPoint> points = new ArrayList<>();
        int parts = Math.max(1, (int) Math.ceil(length / POINT_SPACING));
        for (int k = 0; k <= parts; k++) {
            double f = (double) k / parts;
            points.add(new LatLonPoint(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * f,
                    a.getLongitude() + (b.getLongitude() - a.getLongitude()) * f));
        }
        return points;
    }

    private static String orientation(LatLonPoint a, LatLonPoint b) {
        double north = b.getLatitude() - a.getLatitude();
        double east = (b.getLongitude() - a.getLongitude()) * Math.cos(Math.toRadians(a.getLatitude()));
        if (Math.abs(east) >= Math.abs(north)) {
            return east >= 0 ? "东" : "西";
        }
        return north >= 0 ? "北" : "南";
    }

    /**
     * The turn from leg a-b onto leg b-c: left when c lies to the left of the walking direction.
     */
    private static String turn(LatLonPoint a, LatLonPoint b, LatLonPoint c) {
        double cos = Math.cos(Math.toRadians(b.getLatitude()));
        double x1 = (b.getLongitude() - a.getLongitude()) * cos;
        double y1 = b.getLatitude() - a.getLatitude();
        double x2 = (c.getLongitude() - b.getLongitude()) * cos;
        double y2 = c.getLatitude() - b.getLatitude();
        double cross = x1 * y2 - y1 * x2;
        if (Math.abs(cross) < 1e-12) {
            return "直行";
        }
        return cross > 0 ? "左转" : "右转";
    }

    private static String roadNear(double latitude, double longitude) {
        PlaceStore.Place place = PlaceStore.nearest(latitude, longitude, ROAD_METRES);
        return place == null ? "" : place.road;
    }

    private static double distance(LatLonPoint a, LatLonPoint b) {
        return PlaceStore.distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }
}
