/*
 * Keeps the raw reply text as the serialized response and treats only a reply of KO as failure.
 */
package com.brisanor.android.le.network;

import com.brisanor.android.network.requests.NetworkRequestResponseSerializer;

/**
 * Serializer for requests returning just text
 */
public class CoverpageStringResponseSerializer implements NetworkRequestResponseSerializer
{
    /**
     * Serialized response
     */
    protected String responseString;

    @Override
    public Error processResponse(String response)
    {
        this.responseString = response;

        // The check ignores case, so ko also fails; any other text returns null.
        return (response.equalsIgnoreCase("KO")) ? new Error("Server failed response.") : null;
    }

    @Override
    public Object getSerializedResponse()
    {
        return responseString;
    }
}
