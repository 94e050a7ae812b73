/*
 * Describes one route point: x, y and z coordinates plus place details. Most fields can only be
 * written, through setters; address, phone and remark also have getters, and remark is set through
 * setRemarkText.
 */
package com.priratia.message;

public class RoutePoint {
	/**
	 * The coordinates are kept as raw strings, and no setter parses or checks them.
	 */
	private String x;
	private String y;
	private String z;
	private String name;
	private String address;
	private String phone;
	private String city;
	private String district;
	private String category;
	private String distance;
	private String id;
	private String remark;

	public void setX(String x) {
		this.x = x;
	}

	public void setY(String y) {
		this.y = y;
	}

	public void setZ(String z) {
		this.z = z;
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

	public String getPhone() {
		return phone;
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

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemarkText(String remark) {
		this.remark = remark;
	}
}
