/*
 * GETs library changes made after a given date and exposes the reply as a JSON object.
 */
package com.brisanor.android.le.network;

import com.brisanor.android.network.requests.JSONResponseSerializer;

import java.util.Date;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * Request for getting new library updates
 */
public class SyncNetworkRequest extends CoverpageNetworkRequest
{
    public SyncNetworkRequest(Date latestModificationDate)
    {
        super(NetworkRequestMethod.GET, "Sync");
        this.setResponseSerializer(new JSONResponseSerializer());

        // Sent in whole seconds; integer division drops the milliseconds, so 1234567 ms becomes
        // 1234.
        this.setRequestParameter("date", Long.valueOf(latestModificationDate.getTime() / 1000).toString());
    }


    @Override
    protected HttpUriRequest constructRequest()
    {
        HttpUriRequest request = super.constructRequest();
        // Sets the accept header on each constructed request to ask the server for JSON, which the
        // JSON serializer set above parses.
        request.setHeader("accept", "application/json");

        return request;
    }



    public JSONObject getJSONResponse()
    {
        return (JSONObject) this.getResponseSerializer().getSerializedResponse();
    }
}
