/*
 * Pairs a display label with a drawable resource id for one cell in the share grid. The fields are
 * public and also have accessors.
 */
package com.priratia.svwentrynaviapp.share.ui;

public class ShareItem {

    public String label;
    public int iconRes;

    public ShareItem() {

    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
