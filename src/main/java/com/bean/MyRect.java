package com.bean;

/** A span of the playback time line, in pixels. */
public class MyRect {
	private float left;
	private float right;

	public MyRect(float left, float right) {
		this.left = left;
		this.right = right;
	}

	public float getLeft() {
		return left;
	}

	public float getRight() {
		return right;
	}
}
