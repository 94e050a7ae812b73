package com.priratia.vwentrynaviapp.core.wlan;

/**
 * POI 和日程发送的 http 回调接口
 */
public interface PoiScheCallBack {
    /**
     * Callers treat responseCode 1 as success; POI completion reports (1, "ok").
     */
    public void PoiMessageResponse(int responseCode,String responseMessage);
}
