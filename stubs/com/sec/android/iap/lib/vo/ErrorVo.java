/*
 * Stand-in for the Samsung in-app purchase library's ErrorVo: the outcome of a store call
 * (0 = none, -1003 = already purchased) and its text.
 */
package com.sec.android.iap.lib.vo;

public class ErrorVo {
	private final int errorCode;
	private final String errorString;

	public ErrorVo(int errorCode, String errorString) {
		this.errorCode = errorCode;
		this.errorString = errorString;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorString() {
		return errorString;
	}
}
