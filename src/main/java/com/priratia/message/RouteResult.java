/*
 * Holds a route's title, summary and detail text, a start as StartInfo, an end as PoiInfo and a
 * single RouteStep; only the start has a getter, and it is set through setStartInfo.
 */
package com.priratia.message;

public class RouteResult {
	private String title;
	private String summary;
	private String detail;
	private StartInfo start;
	private PoiInfo end;
	private RouteStep route;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public StartInfo getStart() {
		return start;
	}

	public void setStartInfo(StartInfo start) {
		this.start = start;
	}

	public void setEndInfo(PoiInfo end) {
		this.end = end;
	}

	public void setRoute(RouteStep route) {
		this.route = route;
	}

}
