/*
 * Holds shared playback settings in one lazily created, process-wide instance: display metrics,
 * storage paths (database, pictures, videos, covers, thumbnails, JNI), video width, height and
 * rate, and a list of DirInfo entries. Callers get the instance through getInstance and fill each
 * value with its setter before reading it. Until set, every reference field reads as null and
 * every int as zero. The fields are plain and unsynchronized, so only the creation of the instance
 * is guarded.
 */
package com.views.playback;

import android.util.DisplayMetrics;

import com.bean.DirInfo;

import java.util.List;

public class Common {

	/**
	 * Volatile, so a thread that sees a non-null value in the unlocked check in getInstance also
	 * sees a fully built object.
	 */
	private static volatile Common sharedCommon = null;

	private DisplayMetrics displayMetrics = null;
	private String DBPath = null;
	private String picturePath = null;
	private String videoPath = null;
	private String jniPath = null;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int videoRate = 0;
	private String coverPath = null;
	private String thumbnailsPath = null;
	private List<DirInfo> dirList = null;

	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private Common() {
	}

	/**
	 * The first null check skips the lock once the instance exists. The second check, inside the
	 * lock, stops two threads that both saw null from each creating an instance.
	 */
	public static Common getInstance() {
		if (sharedCommon == null) {
			synchronized (Common.class) {
				if (sharedCommon == null) {
					sharedCommon = new Common();
				}
			}
		}
		return sharedCommon;
	}

	public DisplayMetrics getDisplayMetrics() {
		return displayMetrics;
	}

	public void setDisplayMetrics(DisplayMetrics displayMetrics) {
		this.displayMetrics = displayMetrics;
	}

	public String getDBPath() {
		return DBPath;
	}

	public void setDBPath(String dBPath) {
		DBPath = dBPath;
	}

	public String getPicturePath() {
		return picturePath;
	}

	public String getCoverPath() {
		return coverPath;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public void setPicturePath(String picturePath) {
		this.picturePath = picturePath;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getJNIPath() {
		return jniPath;
	}

	public void setJNIPath(String jniPath) {
		this.jniPath = jniPath;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public int getVideoRate() {
		return videoRate;
	}

	public void setVideoRate(int videoRate) {
		this.videoRate = videoRate;
	}

	public String getThumbnailsPath() {
		return thumbnailsPath;
	}

	public void setThumbnailsPath(String thumbnailsPath) {
		this.thumbnailsPath = thumbnailsPath;
	}

	public List<DirInfo> getDirList() {
		return dirList;
	}

	/**
	 * Stores the given list reference itself, so later changes the caller makes to that list show
	 * through getDirList.
	 */
	public void setDirList(List<DirInfo> dirList) {
		this.dirList = dirList;
	}

}
