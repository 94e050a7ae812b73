// Stand-in for AMap's com.amap.api.navi.model.NaviInfo (AMap navigation SDK): one progress report
// of the AMapNavi stand-in.
package com.amap.api.navi.model;

public class NaviInfo {
    private final int pathRetainTime;
    private final int pathRetainDistance;
    private final int curStepRetainDistance;
    private final String currentRoadName;
    private final String nextRoadName;
    private final int iconType;

    public NaviInfo(int pathRetainTime, int pathRetainDistance, int curStepRetainDistance, String currentRoadName, String nextRoadName,
                    int iconType) {
        this.pathRetainTime = pathRetainTime;
        this.pathRetainDistance = pathRetainDistance;
        this.curStepRetainDistance = curStepRetainDistance;
        this.currentRoadName = currentRoadName;
        this.nextRoadName = nextRoadName;
        this.iconType = iconType;
    }

    /** Seconds left. */
    public int getPathRetainTime() {
        return pathRetainTime;
    }

    /** Metres left. */
    public int getPathRetainDistance() {
        return pathRetainDistance;
    }

    /** Metres left on the current step. */
    public int getCurStepRetainDistance() {
        return curStepRetainDistance;
    }

    public String getCurrentRoadName() {
        return currentRoadName;
    }

    public String getNextRoadName() {
        return nextRoadName;
    }

    /** The turn at the end of the step: 2 left, 3 right, 9 straight on, 15 destination. */
    public int getIconType() {
        return iconType;
    }
}
