/*
 * Holds a place's details as strings, including a postcode and a distance, and has setters only,
 * no getters. RouteResult stores one as its end through setEndInfo, so the route's end uses this
 * type while RouteParams keeps its start point as an EndInfo.
 */
package com.priratia.message;

public class PoiInfo {

	private String name;

	private String address;

	private String phone;

	private String city;

	private String district;

	private String postcode;

	private String category;

	private String latitude;

	private String longitude;

	private String distance;
	private String id;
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

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
