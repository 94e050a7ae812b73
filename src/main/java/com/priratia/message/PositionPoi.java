/*
 * Plain bean with name, address and location strings, each held exactly as given, with no parsing
 * or checking.
 */
package com.priratia.message;

/**
 * The place of a PositionInfo; location is the String "lat,lng" as the car sends it.
 */
public class PositionPoi {
	private String name;
	private String address;
	/**
	 * Kept as raw text: nothing here checks the comma or the numbers, so callers split and parse
	 * it themselves.
	 */
	private String location;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
