/*
 * Holds two region code strings, cn and us, as shared static values.
 */
package com.basic;

/**
 * 地区信息
 * 
 */
public class Local {

	public static String CN = "cn";
	public static String US = "us";

}
