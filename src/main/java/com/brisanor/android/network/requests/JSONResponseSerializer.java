/*
 * Parses the response text into an org.json JSONObject that getSerializedResponse returns, and
 * reports null input or invalid JSON as a java.lang.Error.
 */
package com.brisanor.android.network.requests;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONResponseSerializer implements NetworkRequestResponseSerializer
{
	protected JSONObject responseJSON;
	
	@Override
	public Error processResponse(String serializedResponse)
	{
		Error error = null;
		
		// A request without a body (e.g. 204) hands over null, which is not JSON.
		if (serializedResponse == null)
		{
			return new Error("Failed to parse JSON from response string: " + serializedResponse);
		}
		
		try
		{
			// On a parse failure responseJSON keeps any earlier result, or null, so callers check
			// the returned error first.
			this.responseJSON = new JSONObject(serializedResponse);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			error = new Error("Failed to parse JSON from response string: " + serializedResponse);
		}
		
		return error;
	}

	@Override
	public Object getSerializedResponse()
	{
		return this.responseJSON;
	}
}
