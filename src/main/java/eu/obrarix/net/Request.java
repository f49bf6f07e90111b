package eu.obrarix.net;

import android.os.AsyncTask;

import eu.obrarix.Piano;
import eu.obrarix.exceptions.PianoDataException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A request to the Piano server: the params are POSTed as a UTF-8 form to
 * [production URL]/[endpoint]/[method] on a background thread, and the JSON answer is handled on
 * the thread that sent it. Every answer carries "status" ("OK" or "FAIL", then with "error" and
 * "code") and may carry a new "piano_visit_key".
 */
public abstract class Request extends AsyncTask<Void, Void, Object> {

	public interface RequestHandler {
		void onResult(Object data, Request req);

		void onError(Exception er, Request req);
	}

	public interface ChangeHandler {
		void onChange(String pianoVisitKey);
	}

	/**
	 * Insertion-ordered, so form fields go out in the order added. Adding a key again replaces its
	 * value but keeps its place.
	 */
	public static class Params extends LinkedHashMap<String, String> {
		public void addParam(String key, String value) {
			put(key, value);
		}
	}

	/**
	 * Base URL of the server, set through Piano.setBasePath from the configuration's login service
	 * URL.
	 */
	private static String productionUrl;

	public static void setProductionUrl(String url) {
		// One base URL for all requests. If it isn't set before the first send, the URL starts
		// with "null".
		productionUrl = url;
	}

	protected RequestHandler handler;
	protected ChangeHandler changeHandler;
	protected Params params = new Params();
	protected Exception error;
	protected String status;

	public Request(RequestHandler handler, ChangeHandler changeHandler) {
		this.handler = handler;
		this.changeHandler = changeHandler;
	}

	public Params getParams() {
		return params;
	}

	/**
	 * The params are completed here, on the calling thread, so they carry the state of the moment
	 * the request is sent.
	 */
	public void send() {
		initParams();
		// An AsyncTask runs only once, so each Request object can be sent only once; a second
		// execute throws IllegalStateException.
		execute();
	}

	protected void initParams() {
		Piano piano = Piano.getInstance();
		if (piano.getClientId() != null) {
			params.addParam("client_id", piano.getClientId());
		}
		if (piano.getSecret() != null) {
			params.addParam("client_secret", piano.getSecret());
		}
		if (piano.getPackageName() != null) {
			params.addParam("package_name", piano.getPackageName());
		}
		// Params added through getParams before send come first. A same-named key added here
		// replaces the caller's value.
		params.addParam("version", Piano.VERSION);
	}

	protected String getEndpoint() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	protected String getMethod() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the parsed answer, or null with the failure kept in error.
	 */
	@Override
	protected Object doInBackground(Void... nothing) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Keys and values are percent-encoded, e.g. "a b&c" becomes "a+b%26c". A null
				// value throws and ends up in error like any failure.
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(productionUrl + "/" + getEndpoint() + "/" + getMethod()).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			int code = connection.getResponseCode();
			// Only 2xx bodies are parsed. Any other status becomes an IOException naming the code,
			// e.g. "HTTP status 503".
			if (code < 200 || code > 299) {
				throw new IOException("HTTP status " + code);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			// The body must be a JSON object. An empty body or an array throws JSONException,
			// which is kept as the error.
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			// Failures are kept for onPostExecute instead of being thrown on the background
			// thread.
			error = e;
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// A null result skips processResponse, so the error from doInBackground reaches
		// handleResponse unchanged.
		handleResponse(result != null ? processResponse((JSONObject) result) : null);
	}

	/**
	 * Reads the status and the visit key; an answer that is not OK becomes the error, replacing a
	 * parsing error a subclass stored before.
	 */
	protected JSONObject processResponse(JSONObject response) {
		// A missing status gives null, which counts as not OK.
		status = response.optString("status", null);
		if (!"OK".equals(status)) {
			// Defaults "Request failed" and code 5001 apply when the answer lacks them.
			error = new PianoDataException(response.optString("error", "Request failed"), response.optInt("code", 5001));
		}
		String visitKey = response.optString("piano_visit_key", null);
		// The visit key is passed on even with a failed status, and before the handler hears of
		// the result.
		if (visitKey != null && changeHandler != null) {
			changeHandler.onChange(visitKey);
		}
		return response;
	}

	protected void handleResponse(JSONObject result) {
		// Any error, from transport, status or a subclass, takes precedence over the result.
		if (error != null) {
			handler.onError(error, this);
		} else {
			notifyResult(result);
		}
	}

	/**
	 * Subclasses shown here parse first and call this only on success, so the handler gets one
	 * callback.
	 */
	protected void notifyResult(JSONObject result) {
		handler.onResult(result, this);
	}
}
