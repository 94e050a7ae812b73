/*
 * Plain holder for one map update entry: type, name, version name, file path, UR id and update
 * source, each with a getter and a setter. Until set, type is 1, urId is 0 and every string is
 * null, so callers should expect null strings on a fresh object.
 */
package com.priratia.svwentrynaviapp.mapupload.token;

public class MapUpdateInfo {
    private int type = 1;
    private String name = null;
    private String versionName = null;
    private String path = null;
    private int urId = 0;

    private String updateSource = null;

    public String getUpdateSource() {
        return updateSource;
    }

    public void setUpdateSource(String updateSource) {
        this.updateSource = updateSource;
    }

    public int getUrId() {
        return urId;
    }

    public void setUrId(int urId) {
        this.urId = urId;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
