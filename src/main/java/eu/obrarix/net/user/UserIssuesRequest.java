/*
 * Sends the issues call and turns the answer's data.issues array into Issue objects kept for
 * getIssues. Parsing runs only on an answer Request has already accepted, and it ends either with
 * the raw JSON passed to the handler or with error 5004 instead.
 */
package eu.obrarix.net.user;

import eu.obrarix.data.Issue;
import eu.obrarix.exceptions.PianoDataException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The issues the user owns, from the answer's data "issues".
 */
public class UserIssuesRequest extends UserRequest {

	/**
	 * Null until an answer is parsed.
	 */
	private ArrayList<Issue> issues;

	public UserIssuesRequest(RequestHandler handler, ChangeHandler changeHandler) {
		super(handler, changeHandler);
	}

	public ArrayList<Issue> getIssues() {
		return issues;
	}

	@Override
	protected void notifyResult(JSONObject result) {
		try {
			JSONArray issuesJson = result.getJSONObject("data").getJSONArray("issues");
			issues = new ArrayList<Issue>();
			for (int i = 0; i < issuesJson.length(); ++i) {
				JSONObject issueJson = issuesJson.getJSONObject(i);
				Issue issue = new Issue();
				// id, name and code are required and throw when missing; the remaining fields are
				// optional with null as default.
				issue.setId(issueJson.getLong(Issue.ID));
				issue.setName(issueJson.getString(Issue.NAME));
				issue.setCode(issueJson.getString(Issue.CODE));
				issue.setMagazine(issueJson.optString(Issue.MAGAZINE, null));
				issue.setStartDate(issueJson.optString(Issue.START_DATE, null));
				issue.setEndDate(issueJson.optString(Issue.END_DATE, null));
				issue.setCoverImage(issueJson.optString(Issue.COVER_IMAGE, null));
				issues.add(issue);
			}
		} catch (JSONException e) {
			// One bad entry fails the whole answer; getIssues then holds only the entries parsed
			// before it.
			handler.onError(new PianoDataException("User issues parsing failed", 5004), this);
			return;
		}
		super.notifyResult(result);
	}

	@Override
	protected String getMethod() throws UnsupportedOperationException {
		return "issues";
	}
}
