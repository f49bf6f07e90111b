/*
 * Sends the verifyarticleview call with article, service and optional user segment params and
 * keeps what the answer reports. On an accepted answer, notifyResult reads data.access and
 * data.pageview_key into fields before passing the raw JSON on. deliverStatus combines the
 * inherited user status with access into a VerifyArticleViewResult, and callers read the pageview
 * key afterwards through getPageviewKey.
 */
package eu.obrarix.net.user;

import eu.obrarix.Piano.VerifyArticleViewResult;
import eu.obrarix.exceptions.PianoDataException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether the user may view an article; the answer's data carries "access" and the
 * "pageview_key" under which the view's time is later reported.
 */
public class ArticleViewRequest extends UserRequest {

	private final String articleId;
	private final String serviceId;
	private final String userSegment;
	/**
	 * Null until an answer is parsed, and also when the answer has no pageview_key.
	 */
	private String pageviewKey;
	private boolean access;

	public ArticleViewRequest(RequestHandler handler, ChangeHandler changeHandler,
							  String articleId, String serviceId, String userSegment) {
		super(handler, changeHandler);
		this.articleId = articleId;
		this.serviceId = serviceId;
		this.userSegment = userSegment;
	}

	public String getArticleId() {
		return articleId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getPageviewKey() {
		return pageviewKey;
	}

	@Override
	protected void initParams() {
		super.initParams();
		params.addParam("article_id", articleId);
		params.addParam("service_id", serviceId);
		// Skipped when null, as Request URL-encodes every param value and cannot encode null.
		if (userSegment != null) {
			params.addParam("user_segment", userSegment);
		}
	}

	@Override
	protected void notifyResult(JSONObject result) {
		try {
			JSONObject data = result.getJSONObject("data");
			// getBoolean makes a missing or unreadable access a parsing error, reported as code
			// 5005 through onError instead of a result.
			access = data.getBoolean("access");
			pageviewKey = data.optString("pageview_key", null);
		} catch (JSONException e) {
			handler.onError(new PianoDataException("Article view parsing failed", 5005), this);
			// Returning here keeps the handler from also getting onResult for the same answer.
			return;
		}
		super.notifyResult(result);
	}

	@Override
	protected void deliverStatus() {
		VerifyArticleViewResult result;
		// Example: status "anonymous" with access false gives ANONYMOUSNOACCESS; any status other
		// than the two known texts gives UNLOGGED whatever access is.
		if (userStatus.equals("logged")) {
			result = access ? VerifyArticleViewResult.LOGGEDACCESS : VerifyArticleViewResult.LOGGEDNOACCESS;
		} else if (userStatus.equals("anonymous")) {
			result = access ? VerifyArticleViewResult.ANONYMOUSACCESS : VerifyArticleViewResult.ANONYMOUSNOACCESS;
		} else {
			result = VerifyArticleViewResult.UNLOGGED;
		}
		handler.onResult(result, this);
	}

	@Override
	protected String getMethod() throws UnsupportedOperationException {
		return "verifyarticleview";
	}
}
