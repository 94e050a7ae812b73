/*
 * Holds a start location's details as strings, with setters for every field but getters only for
 * category and id. The two extra fields are filled by setExtra and setExtra2.
 */
package com.priratia.message;

public class StartInfo {
	private String name;

	private String address;

	private String phone;

	private String city;

	private String category;

	private String id;

	private String latitude;

	private String longitude;

	private String remark;

	private String extra;
	private String extra2;

	private String note;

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

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setExtra2(String extra) {
		this.extra2 = extra;
	}

	/**
	 * Returns the note field, which is the value passed to setNote; the class has no separate
	 * label field.
	 */
	public String getLabel() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
