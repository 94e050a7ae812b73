/*
 * Groups a RouteResult, the RouteParams kept as executorInfo, and two PositionInfo values (auto
 * position and car position), with a getter and setter for each. RouteSegment carries one of these
 * as its detail.
 */
package com.priratia.message;

public class RouteBundle {
	private RouteResult result;

	private RouteParams executorInfo;

	private PositionInfo autoPosition;

	private PositionInfo carPosition;

	public RouteResult getResult() {
		return result;
	}

	public void setResult(RouteResult result) {
		this.result = result;
	}

	public RouteParams getExecutorInfo() {
		return executorInfo;
	}

	public void setExecutorInfo(RouteParams executorInfo) {
		this.executorInfo = executorInfo;
	}

	public PositionInfo getAutoPosition() {
		return autoPosition;
	}

	public void setAutoPosition(PositionInfo autoPosition) {
		this.autoPosition = autoPosition;
	}

	public PositionInfo getCarPosition() {
		return carPosition;
	}

	public void setCarPosition(PositionInfo carPosition) {
		this.carPosition = carPosition;
	}

}
