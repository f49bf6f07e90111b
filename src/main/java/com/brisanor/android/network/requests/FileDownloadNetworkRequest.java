/*
 * Makes a GET request that streams its response body into the given file path.
 */
package com.brisanor.android.network.requests;

public class FileDownloadNetworkRequest extends NetworkRequest
{
	public FileDownloadNetworkRequest(String downloadURL, String downloadDestination)
	{
		super(downloadURL, NetworkRequest.NetworkRequestMethod.GET);
		
	    setDownloadDestination(downloadDestination);
	}
}
