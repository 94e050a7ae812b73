/*
 * Holds the single PositionPoi of one position message; the poi stays null until setPoi is called.
 */
package com.priratia.message;

/**
 * A last-mile position (the destination on foot or the parked car) as the car sends it: one poi.
 */
public class PositionInfo {
	private PositionPoi poi;

	public PositionPoi getPoi() {
		return poi;
	}

	public void setPoi(PositionPoi poi) {
		this.poi = poi;
	}
}
