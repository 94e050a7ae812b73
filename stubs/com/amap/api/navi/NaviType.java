// Stand-in for AMap's com.amap.api.navi.enums.NaviType constants (AMap navigation SDK).
package com.amap.api.navi;

public final class NaviType {
    public static final int GPS = 1;
    public static final int EMULATOR = 2;

    private NaviType() {
    }
}
