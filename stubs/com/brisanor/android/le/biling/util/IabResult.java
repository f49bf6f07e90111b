/*
 * Stand-in for the Google Play in-app billing helper's IabResult: a response code of the store
 * (0 = OK) and a message.
 */
package com.brisanor.android.le.biling.util;

public class IabResult {
	private final int response;
	private final String message;

	IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
