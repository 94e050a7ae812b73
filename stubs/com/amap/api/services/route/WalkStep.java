// Stand-in for AMap's com.amap.api.services.route.WalkStep (AMap search SDK): one straight leg of
// a walking route computed by WalkPlanner.
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class WalkStep implements Parcelable {
    private final List<LatLonPoint> polyline;
    private final float distance;
    private final float duration;
    private final String road;
    private final String orientation;
    private final String action;
    private final String assistantAction;
    private final String instruction;

    WalkStep(List<LatLonPoint> polyline, float distance, float duration, String road, String orientation, String action,
             String assistantAction, String instruction) {
        this.polyline = polyline;
        this.distance = distance;
        this.duration = duration;
        this.road = road;
        this.orientation = orientation;
        this.action = action;
        this.assistantAction = assistantAction;
        this.instruction = instruction;
    }

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }

    public float getDistance() {
        return distance;
    }

    public float getDuration() {
        return duration;
    }

    public String getRoad() {
        return road;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getAction() {
        return action;
    }

    public String getAssistantAction() {
        return assistantAction;
    }

    public String getInstruction() {
        return instruction;
    }

    @Override
    public String toString() {
        return instruction;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(polyline);
        dest.writeFloat(distance);
        dest.writeFloat(duration);
        dest.writeString(road);
        dest.writeString(orientation);
        dest.writeString(action);
        dest.writeString(assistantAction);
        dest.writeString(instruction);
    }

    public static final Creator<WalkStep> CREATOR = new Creator<WalkStep>() {
        @Override
        public WalkStep createFromParcel(Parcel in) {
            List<LatLonPoint> points = new ArrayList<>();
            in.readTypedList(points, LatLonPoint.CREATOR);
            return new WalkStep(points, in.readFloat(), in.readFloat(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public WalkStep[] newArray(int size) {
            return new WalkStep[size];
        }
    };
}
