// Stand-in for AMap's com.amap.api.services.geocoder.GeocodeResult (AMap search SDK). The project
// only receives it in an empty callback; the stand-in never sends one.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
