package com.meldalio.idm.sts.library;

/**
 * Use this class for checking version numbers.
 *
 */
public class VersionInfo {
	/**
	 * The library's version in the format: {@code <major>.<minor>.<micro>}
	 */
	public static final String VERSION = "2.3.0";
}
