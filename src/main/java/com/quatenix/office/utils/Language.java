package com.quatenix.office.utils;

/**
 * Languages of the app, named as language tags with '_' between language and country.
 */
public enum Language {
	ko_KR, en_US, ja_JP, zh_CN, zh_TW, de_DE, UNKNOWN
}
