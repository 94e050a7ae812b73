/*
 * Holds one step of a route: place details, an instruction, a distance and a duration, plus
 * latitude and longitude, all as strings. It has setters only, and RouteResult stores a single
 * instance through setRoute.
 */
package com.priratia.message;

public class RouteStep {
	private String name;
	private String address;
	private String phone;
	private String city;
	private String district;
	private String category;
	private String instruction;
	private String distance;
	private String duration;
	private String latitude;
	private String longitude;
	private String remark;

	public void setName(String name) {
		this.name = name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
