/*
 * Passes the response text through unchanged; processResponse never fails, and a null body yields
 * a null response.
 */
package com.brisanor.android.network.requests;

public class StringResponseSerializer implements NetworkRequestResponseSerializer
{
	String responseString;
	
	@Override
	public Error processResponse(String serializedResponse)
	{
		responseString = serializedResponse;
		
		return null;
	}

	@Override
	public Object getSerializedResponse()
	{
		return responseString;
	}
}
