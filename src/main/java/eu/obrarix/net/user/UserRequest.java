/*
 * Requests the current user from the user endpoint, sending the unique id and visit key when they
 * are set, and reports the user's status string to the handler. processResponse pulls out user and
 * userStatus before the superclass handles the response, so notifyResult can check them.
 */
package eu.obrarix.net.user;

import eu.obrarix.Piano;
import eu.obrarix.exceptions.PianoDataException;
import eu.obrarix.net.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRequest extends Request {

	protected JSONObject user;
	protected String userStatus;

	public UserRequest(RequestHandler handler, ChangeHandler changeHandler) {
		super(handler, changeHandler);
	}

	@Override
	protected JSONObject processResponse(JSONObject response) {
		try {
			user = response.getJSONObject("data").getJSONObject("user");
			userStatus = user.getString("status");
		} catch (JSONException e) {
			// A missing data, user or status field is kept in error rather than thrown, and
			// processing still continues.
			error = e;
		}

		return super.processResponse(response);
	}



	@Override
	protected void notifyResult(JSONObject result) {
		// An absent or empty status is reported as code 5000.
		if (userStatus == null || userStatus.length() == 0) {
			handler.onError(new PianoDataException("User status does not exist", 5000), this);
		} else {
			deliverStatus();
		}
	}



	protected void deliverStatus() {
		handler.onResult(userStatus, this);
	}

	@Override
	protected String getEndpoint() throws UnsupportedOperationException {
		return "user";
	}

	@Override
	protected void initParams() {
		super.initParams();
		if (Piano.getInstance().getUniqueId() != null && Piano.getInstance().getUniqueId().length() != 0){
			params.addParam("unique_id", Piano.getInstance().getUniqueId());
		}
		if (Piano.getInstance().getPianoVisitKey() != null && Piano.getInstance().getPianoVisitKey().length() != 0){
			params.addParam("piano_visit_key", Piano.getInstance().getPianoVisitKey());
		}
	}
}
