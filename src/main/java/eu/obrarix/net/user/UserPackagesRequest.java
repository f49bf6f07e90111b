/*
 * Sends the packages call for a service, optionally narrowed to one package id, and parses
 * data.packages into UserPackage objects kept for getUserPackages. Each package carries its own
 * list of Subscription objects. Parsing runs only after Request has accepted the answer, and then
 * passes the raw JSON to the handler. Any parsing failure is reported as error 5003 instead.
 */
package eu.obrarix.net.user;

import eu.obrarix.data.Subscription;
import eu.obrarix.data.UserPackage;
import eu.obrarix.exceptions.PianoDataException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The packages the user holds for a service (optionally only one package), with their
 * subscriptions, from the answer's data "packages".
 */
public class UserPackagesRequest extends UserRequest {

	private final String packageId;
	private final String serviceId;
	/**
	 * Null until an answer is parsed.
	 */
	private ArrayList<UserPackage> userPackages;

	public UserPackagesRequest(RequestHandler handler, ChangeHandler changeHandler, String packageId, String serviceId) {
		super(handler, changeHandler);
		this.packageId = packageId;
		this.serviceId = serviceId;
	}

	public ArrayList<UserPackage> getUserPackages() {
		return userPackages;
	}

	@Override
	protected void initParams() {
		super.initParams();
		// service_id is always sent; package_id only when given, so a null id sends service_id
		// alone.
		params.addParam("service_id", serviceId);
		if (packageId != null) {
			params.addParam("package_id", packageId);
		}
	}

	@Override
	protected void notifyResult(JSONObject result) {
		try {
			JSONArray packagesJson = result.getJSONObject("data").getJSONArray("packages");
			userPackages = new ArrayList<UserPackage>();
			for (int i = 0; i < packagesJson.length(); ++i) {
				JSONObject packageJson = packagesJson.getJSONObject(i);
				UserPackage userPackage = new UserPackage();
				userPackage.setId(packageJson.getLong(UserPackage.ID));
				userPackage.setName(packageJson.getString(UserPackage.NAME));
				// Required on each package; an empty array gives an empty list, not null.
				JSONArray subscriptionsJson = packageJson.getJSONArray(UserPackage.SUBSCRIPTIONS);
				ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
				for (int j = 0; j < subscriptionsJson.length(); ++j) {
					JSONObject subscriptionJson = subscriptionsJson.getJSONObject(j);
					Subscription subscription = new Subscription();
					subscription.setId(subscriptionJson.getLong(Subscription.ID));
					// Start and end dates are required strings; the subscription type is optional
					// with null as default.
					subscription.setStartDate(subscriptionJson.getString(Subscription.START_DATE));
					subscription.setEndDate(subscriptionJson.getString(Subscription.END_DATE));
					subscription.setSubscriptionType(subscriptionJson.optString(Subscription.SUBSCRIPTION_TYPE, null));
					subscriptions.add(subscription);
				}
				userPackage.setSubscriptions(subscriptions);
				userPackages.add(userPackage);
			}
		} catch (JSONException e) {
			// A missing required key at either level fails the whole answer: onError replaces
			// onResult, and getUserPackages keeps only the packages completed before the failure.
			handler.onError(new PianoDataException("User packages parsing failed", 5003), this);
			return;
		}
		super.notifyResult(result);
	}

	@Override
	protected String getMethod() throws UnsupportedOperationException {
		return "packages";
	}
}
