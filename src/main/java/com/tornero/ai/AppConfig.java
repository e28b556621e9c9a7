/*
 * Compile-time build constants: version name and code, build type, flavor, package name, and a
 * debug switch.
 */
package com.tornero.ai;

public final class AppConfig {
	public static final String VERSION_NAME = "1.0.1";
	public static final int VERSION_CODE = 10010;
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "tuishiben";
	public static final String PACKAGE_NAME = "com.tornero.ai";
	public static final boolean DEBUG = false;
}
