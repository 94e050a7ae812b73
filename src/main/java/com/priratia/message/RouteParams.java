/*
 * Holds the names of the start, end and via points, plus a start point typed EndInfo and an end
 * point typed RoutePoint; only the end point has a getter.
 */
package com.priratia.message;

public class RouteParams {
	private String startName;
	private String endName;
	private String viaName;

	private EndInfo startPoint;
	private RoutePoint endPoint;

	public void setStartName(String startName) {
		this.startName = startName;
	}

	public void setStartPoint(EndInfo startPoint) {
		this.startPoint = startPoint;
	}

	public RoutePoint getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(RoutePoint endPoint) {
		this.endPoint = endPoint;
	}

	public void setEndName(String endName) {
		this.endName = endName;
	}

	public void setViaName(String viaName) {
		this.viaName = viaName;
	}

}
