package com.quatenix.office.utils;

/**
 * Answers for the build: its flavour and its build type, held here as a build config holds them.
 */
public class ConfigUtil {
	static final String FLAVOR = "works";
	static final String BUILD_TYPE = "release";

	public static boolean isNaver() {
		return "naver".equals(FLAVOR);
	}

	public static boolean isWorks() {
		return "works".equals(FLAVOR);
	}

	public static boolean isNCS() {
		return "ncs".equals(FLAVOR);
	}

	public static boolean isNaverOrWorksOrNCS() {
		return isNaver() || isWorks() || isNCS();
	}

	public static boolean isQuatenixAll() {
		return "quatenixAll".equals(FLAVOR);
	}

	public static boolean isDebug() {
		return "debug".equals(BUILD_TYPE);
	}

	public static boolean isPreview() {
		return "preview".equals(BUILD_TYPE);
	}

	public static boolean isRelease() {
		return "release".equals(BUILD_TYPE);
	}
}
