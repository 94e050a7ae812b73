/*
 * Holds one location's details as strings (name, address, phone, city, district, category,
 * distance, latitude, longitude, id, extra and remark), each written through a setter prefixed
 * with End. It has no getters. RouteParams stores an instance as its start point.
 */
package com.priratia.message;

public class EndInfo {

	private String name;

	private String address;

	private String phone;

	private String city;

	private String district;

	private String category;

	private String distance;

	private String latitude;

	private String longitude;

	private String id;

	private String extra;
	private String remark;

	public void setEndName(String name) {
		this.name = name;
	}

	public void setEndAddress(String address) {
		this.address = address;
	}

	public void setEndPhone(String phone) {
		this.phone = phone;
	}

	public void setEndCity(String city) {
		this.city = city;
	}

	public void setEndDistrict(String district) {
		this.district = district;
	}

	public void setEndCategory(String category) {
		this.category = category;
	}

	public void setEndDistance(String distance) {
		this.distance = distance;
	}

	public void setEndLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setEndLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setEndId(String id) {
		this.id = id;
	}

	public void setEndExtra(String extra) {
		this.extra = extra;
	}

	public void setEndRemark(String remark) {
		this.remark = remark;
	}
}
