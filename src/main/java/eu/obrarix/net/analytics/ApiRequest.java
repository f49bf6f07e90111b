/*
 * Fixes only the endpoint to "api"; getMethod stays Request's default, so a request sent as is
 * ends in onError.
 */
package eu.obrarix.net.analytics;

import eu.obrarix.net.Request;

/**
 * A request to the server's "api" endpoint.
 */
public class ApiRequest extends Request {

	public ApiRequest(Request.RequestHandler handler, Request.ChangeHandler changeHandler) {
		super(handler, changeHandler);
	}

	@Override
	protected String getEndpoint() throws UnsupportedOperationException {
		return "api";
	}
}
