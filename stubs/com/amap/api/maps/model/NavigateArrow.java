// Stand-in for AMap's com.amap.api.maps.model.NavigateArrow (AMap 3D map SDK): an arrow kept in
// the map's list.
package com.amap.api.maps.model;

import java.util.List;

public final class NavigateArrow {
    private final List<NavigateArrow> owner;

    /**
     * The options are dropped; the SDK's arrow draws them.
     */
    public NavigateArrow(List<NavigateArrow> owner, NavigateArrowOptions options) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
