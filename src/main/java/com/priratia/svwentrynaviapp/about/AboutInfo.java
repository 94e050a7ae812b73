/*
 * Plain mutable holder for a title and two integer values, type and level, accessed only through
 * its getters and setters.
 */
package com.priratia.svwentrynaviapp.about;

class AboutInfo {
	private String title;
	private int type;
	private int level;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

}
