/*
 * Sends an analytics request through ApiRequest, using the action name as its method. It turns the
 * JSON reply into at most one callback on the handler.
 */
package eu.obrarix.net.analytics;

import eu.obrarix.exceptions.PianoDataException;
import eu.obrarix.net.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsRequest extends ApiRequest {

	private static String action = "sendanalytics";

	@Override
	protected void onPostExecute(Object result) {
		handleResponse((JSONObject) result);
	}

	public AnalyticsRequest(Request.RequestHandler handler, Request.ChangeHandler changeHandler) {
		super(handler, changeHandler);
	}

	@Override
	protected void handleResponse(JSONObject result) {
		JSONException ex = null;
		if (result != null) {
			try {
				status = result.getString("status");
			} catch (JSONException e) {
				ex = e;
				status = null;
			}
		}
		// The checks run in order. OK reports the status string. FAIL wraps the server's error
		// text and code. A failed status read reports that exception. Otherwise any stored error
		// is reported, and if none applies, no callback runs.
		if (status!=null && status.equals("OK")) {
			handler.onResult(status, this);
		} else if (status!=null && status.equals("FAIL")) {
			try {
				handler.onError(new PianoDataException(result.getString("error"), result.getInt("code")), this);
			} catch (JSONException e) {
				handler.onError(e, this);
			} catch (NullPointerException e) {
				handler.onError(e, this);
			}
		} else if (ex != null) {
			handler.onError(ex, this);
		} else if (error != null) {
			handler.onError(error, this);
		}
	}

	@Override
	protected String getMethod() throws UnsupportedOperationException {
		return action;
	}
}
