/*
 * Plain holder for one map download record, mirroring the columns of the mapconfig table that
 * MapConfigDao reads and writes; all fields start at 0 or null.
 */
package com.priratia.svwentrynaviapp.mapupload.config;

public class MapConfig {
    private int position=0;
    private String name=null;
    private int version=0;
    private String versionName=null;
    /**
     * Byte count of a verified download; 0 means no complete map is recorded, and MapUpdateManager
     * treats any value above 0 as a finished map.
     */
    private int versionSize = 0;

    /**
     * Set only after a download passes the length check, and cleared to null together with
     * versionSize by MapConfigDao.clearChecksum.
     */
    private String md5Code=null;
    private String url=null;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getMd5Code() {
        return md5Code;
    }

    public void setMd5Code(String md5Code) {
        this.md5Code = md5Code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getVersionSize() {
        return versionSize;
    }

    public void setVersionSize(int versionSize) {
        this.versionSize = versionSize;
    }

}
