package com.utils;

public class Validate {
	/** True when the text holds both letters and digits and nothing else. */
	public static boolean isNumAndChar(String s) {
		return s != null && s.matches("[A-Za-z0-9]*") && s.matches(".*[A-Za-z].*") && s.matches(".*[0-9].*");
	}
}
