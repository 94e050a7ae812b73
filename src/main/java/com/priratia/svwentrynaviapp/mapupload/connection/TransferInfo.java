/*
 * Mutable holder for one transfer's region id, session id, position and file path, filled in by
 * MapUploadParams and handed to listener callbacks. Ints default to 0 and the path to null until
 * the setters are called.
 */
package com.priratia.svwentrynaviapp.mapupload.connection;

public class TransferInfo {
    private int regionId = 0;
    private int sessionId = 0;
    /**
     * Holds the filePosition from an event message, or 0 when it is built from a result message.
     */
    private int position = 0;
    private String filePath = null;

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
