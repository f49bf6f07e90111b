/*
 * Fetches packages from the package endpoint with the get method and parses the reply into Package
 * objects, each holding its list of Items. notifyResult runs the chain parsePackages,
 * parsePackage, parseItems, parseItem. It then stores the list for getPackages before calling the
 * handler.
 */
package eu.obrarix.net.packages;

import eu.obrarix.data.Item;
import eu.obrarix.data.Package;
import eu.obrarix.exceptions.PianoDataException;
import eu.obrarix.net.Request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackagesRequest extends Request {

	private ArrayList<Package> packages;

	/**
	 * Null until a notifyResult call has parsed a reply in full.
	 */
	public ArrayList<Package> getPackages() {
		return packages;
	}

	public PackagesRequest(RequestHandler handler, ChangeHandler changeHandler) {
		super(handler, changeHandler);
	}

	@Override
	protected void notifyResult(JSONObject result) {
		try {
			// Stored before onResult so the handler can read getPackages from the request it
			// receives.
			packages = parsePackages(result.getJSONArray("packages"));
			handler.onResult(result, this);
		} catch (JSONException e) {
			// A missing or mistyped field anywhere in the tree aborts the whole parse and is
			// reported as code 5002 without the original exception. packages keeps its earlier
			// value.
			handler.onError(new PianoDataException("Packages parsing failed", 5002), this);
		}
	}

	protected ArrayList<Package> parsePackages(JSONArray packagesJson) throws JSONException {
		ArrayList<Package> packages = new ArrayList<Package>();
		for (int i = 0; i < packagesJson.length(); ++i) {
			packages.add(parsePackage(packagesJson.getJSONObject(i)));
		}
		return packages;
	}

	protected Package parsePackage(JSONObject packageJson) throws JSONException {
		Package pkg = new Package();
		pkg.setId(packageJson.getLong("id"));
		pkg.setName(packageJson.getString("name"));
		pkg.setApprovedDate(packageJson.getString("approved_date"));
		// The items field is required, but an empty array gives an empty list.
		pkg.setItems(parseItems(packageJson.getJSONArray("items")));
		return pkg;
	}

	protected ArrayList<Item> parseItems(JSONArray itemsJson) throws JSONException {
		ArrayList<Item> items = new ArrayList<Item>();
		for (int i = 0; i < itemsJson.length(); ++i) {
			items.add(parseItem(itemsJson.getJSONObject(i)));
		}
		return items;
	}

	protected Item parseItem(JSONObject itemJson) throws JSONException {
		Item item = new Item();
		item.setId(itemJson.getLong("id"));
		item.setName(itemJson.getString("name"));
		item.setType(itemJson.getString("type"));
		return item;
	}

	@Override
	protected String getMethod() throws UnsupportedOperationException {
		return "get";
	}

	@Override
	protected String getEndpoint() throws UnsupportedOperationException {
		return "package";
	}
}
