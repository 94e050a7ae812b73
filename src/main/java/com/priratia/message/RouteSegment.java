/*
 * Pairs a label string with a RouteBundle as its detail, each with a getter and a setter.
 */
package com.priratia.message;

public class RouteSegment {
	private String label;
	private RouteBundle detail;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDetail(RouteBundle detail) {
		this.detail = detail;
	}

	public RouteBundle getDetail() {
		return detail;
	}
}
