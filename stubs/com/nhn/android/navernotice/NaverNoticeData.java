/*
 * Stand-in for the notice library's notice data (com.nhn.android.navernotice): here, the saved
 * update info.
 */
package com.nhn.android.navernotice;

public class NaverNoticeData {

	private final String updateVersionName;

	NaverNoticeData(String updateVersionName) {
		this.updateVersionName = updateVersionName;
	}

	public String getUpdateVersionName() {
		return updateVersionName;
	}
}
