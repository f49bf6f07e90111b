package com.brisanor.android.network.requests;

/**
 * Runs on the worker thread before completion is posted; getSerializedResponse is then read on the
 * creating thread.
 */
public interface NetworkRequestResponseSerializer
{
	/**
	 * @return an error from attempting to process the @serializedResponse; returns null for success
	 */
	public Error processResponse(String serializedResponse);
	
	public Object getSerializedResponse();
}
