/*
 * Data holder for one image folder: its path, a cover image path, a display name derived from the
 * path, and an image count. setPath is the only place the name is set.
 */
package com.priratia.svwentrynaviapp.about.userfeedback;

/**
 * 自定义图片文件夹对象
 * 
 */
public class ImageFolder {
	// 文件夹的路径
	private String path;
	// 文件夹第一张图片的路径
	private String coverPath;
	// 文件夹名
	private String dirName;
	// 文件夹图片数量
	private int imageCount;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;

		// The name keeps the leading slash, e.g. "/sdcard/DCIM" gives "/DCIM". A path with no
		// slash makes lastIndexOf -1, and substring then throws. A null path also throws.
		int lastIndexOf = this.path.lastIndexOf("/");
		this.dirName = this.path.substring(lastIndexOf);
	}

	public String getCoverPath() {
		return coverPath;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public String getDirName() {
		return dirName;
	}

	public void setImageCount(int count) {
		this.imageCount = count;
	}

}
