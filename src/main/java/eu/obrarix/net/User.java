/*
 * Builds and sends one request per user call and reports the outcome to the given handler. Each
 * method creates a fresh request, may add its own params, and calls send, which adds the shared
 * params and runs the call in the background; the change handler receives any new visit key from
 * the answer. login, logout and status share the nested StatusRequest, which differs only in
 * method name and in whether the status comes back as a Piano.LoginResult.
 */
package eu.obrarix.net;

import eu.obrarix.Piano;
import eu.obrarix.net.user.ArticleViewRequest;
import eu.obrarix.net.user.UserIssuesRequest;
import eu.obrarix.net.user.UserPackagesRequest;
import eu.obrarix.net.user.UserRequest;

/**
 * The calls of the server's "user" endpoint.
 */
public class User {

	/**
	 * Adds nothing to Request.RequestHandler; it gives the methods here their own handler type.
	 */
	public interface RequestHandler extends Request.RequestHandler {
	}

	public void login(RequestHandler handler, String username, String password, Request.ChangeHandler changeHandler) {
		// true: the status is delivered as a LoginResult instead of through the inherited
		// handling.
		Request request = new StatusRequest(handler, changeHandler, "login", true);
		// Added before send, which only puts the shared keys alongside them, so these travel in
		// the same form.
		request.getParams().addParam("username", username);
		request.getParams().addParam("password", password);
		request.send();
	}

	public void logout(RequestHandler handler, Request.ChangeHandler changeHandler) {
		new StatusRequest(handler, changeHandler, "logout", true).send();
	}

	/**
	 * Delivers the user status as the server's text, "anonymous" or "logged".
	 */
	public void checkStatus(RequestHandler handler, Request.ChangeHandler changeHandler) {
		// false, so deliverStatus falls back to the inherited behaviour.
		new StatusRequest(handler, changeHandler, "status", false).send();
	}

	public void verifyArticleView(String articleId, String serviceId, String userSegment,
								  RequestHandler handler, Request.ChangeHandler changeHandler) {
		new ArticleViewRequest(handler, changeHandler, articleId, serviceId, userSegment).send();
	}

	public void getUserPackages(String serviceId, RequestHandler handler, Request.ChangeHandler changeHandler) {
		// A null package id leaves out the package_id param, so only service_id is sent with the
		// shared params.
		new UserPackagesRequest(handler, changeHandler, null, serviceId).send();
	}

	public void getUserPackages(String packageId, String serviceId, RequestHandler handler, Request.ChangeHandler changeHandler) {
		new UserPackagesRequest(handler, changeHandler, packageId, serviceId).send();
	}

	public void getUserIssues(RequestHandler handler, Request.ChangeHandler changeHandler) {
		new UserIssuesRequest(handler, changeHandler).send();
	}

	/**
	 * A user call whose answer is only the user status; login and logout deliver it as a
	 * Piano.LoginResult.
	 */
	private static class StatusRequest extends UserRequest {

		private final String method;
		private final boolean loginResult;

		StatusRequest(RequestHandler handler, ChangeHandler changeHandler, String method, boolean loginResult) {
			super(handler, changeHandler);
			this.method = method;
			this.loginResult = loginResult;
		}

		@Override
		protected String getMethod() throws UnsupportedOperationException {
			return method;
		}

		@Override
		protected void deliverStatus() {
			// For login and logout: "logged" gives LOGGED, "anonymous" gives ANONYMOUS, any other
			// text gives UNKNOWN; equals makes the match case-sensitive.
			if (!loginResult) {
				super.deliverStatus();
			} else if (userStatus.equals("logged")) {
				handler.onResult(Piano.LoginResult.LOGGED, this);
			} else if (userStatus.equals("anonymous")) {
				handler.onResult(Piano.LoginResult.ANONYMOUS, this);
			} else {
				handler.onResult(Piano.LoginResult.UNKNOWN, this);
			}
		}
	}
}
