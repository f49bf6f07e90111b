/*
 * Stand-in for the shelf's content server, which can't be had here: one endpoint (<url()>, the
 * "action" parameter picks the operation) plus the archive, preview and cover downloads, served on
 * 127.0.0.1 and computed from a catalogue folder read again on every request:
 *   catalogue.json        {"titles":[..], "subscriptions":[..], "publications":[..], "device":{..}, "app":{..}},
 *                         each record as the shelf's entities read it (id, modificationDate in unix
 *                         seconds, isDeleted, ...; "app" also has a modificationDate); the stand-in
 *                         adds coverImageURL and libraryZIPURL to each publication
 *   covers/<id>.png       the cover of publication <id>
 *   previews/<id>/        its previews (info.xml and images), zipped on download
 *   publications/<id>/    its content, zipped on download; a publication's "folder" (relative to the
 *                         catalogue folder) names another one
 * A publication's archive is handed out only when it is free or its purchase is proven: a store
 * receipt (purchase_json) naming a purchase given by addPurchase, or user credentials given by
 * addAccount; the product must be the issue itself or, for subscription purchase types, a
 * subscription of its title. Anything else is refused with an <error>.
 */
package com.standins.content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentServerStandIn
{
	/** One feedback received: its text fields and its attached files (the log), by part name. */
	public static class Feedback
	{
		public final Map<String, String> fields;
		public final Map<String, byte[]> files;

		Feedback(Map<String, String> fields, Map<String, byte[]> files)
		{
			this.fields = fields;
			this.files = files;
		}
	}

	private static final String[] COLLECTIONS = { "titles", "subscriptions", "publications" };
	private static final String[] ELEMENTS = { "device", "app" };

	private final File catalogueFolder;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/** productId + "\n" + orderId */
	private final Set<String> purchases = new HashSet<>();
	/** username + "\n" + password + "\n" + productId */
	private final Set<String> accounts = new HashSet<>();
	/** download token -> publication id */
	private final Map<String, String> downloads = new HashMap<>();
	private final List<Feedback> feedbacks = new ArrayList<>();
	private final List<String> registrationIds = new ArrayList<>();
	private String feedbackAnswer = "OK";

	/** Serves the catalogue on a free port of 127.0.0.1. */
	public ContentServerStandIn(File catalogueFolder) throws IOException
	{
		this(catalogueFolder, 0);
	}

	/** Serves the catalogue on the given port of 127.0.0.1 (0: a free one). */
	public ContentServerStandIn(File catalogueFolder, int port) throws IOException
	{
		this.catalogueFolder = catalogueFolder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.createContext("/api", exchange -> answer(exchange, this::action));
		server.createContext("/covers/", exchange -> answer(exchange, this::cover));
		server.createContext("/previews/", exchange -> answer(exchange, this::previews));
		server.createContext("/files/", exchange -> answer(exchange, this::publicationArchive));
		server.start();
	}

	/** The endpoint the shelf's requests go to (CoverpageNetworkRequest.BASE_URL). */
	public String url()
	{
		return root() + "/api";
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdown();
	}

	/** A store purchase (Play orderId or Samsung purchaseId) of a product, as its receipt names it. */
	public synchronized void addPurchase(String productId, String orderId)
	{
		purchases.add(productId + "\n" + orderId);
	}

	/** A user whose credentials prove the purchase of a product (an issue or a subscription). */
	public synchronized void addAccount(String username, String password, String productId)
	{
		accounts.add(username + "\n" + password + "\n" + productId);
	}

	/** The plain-text answer to Feedback; "OK" unless set ("KO" is a refusal). */
	public synchronized void setFeedbackAnswer(String answer)
	{
		feedbackAnswer = answer;
	}

	public synchronized List<Feedback> feedbacks()
	{
		return new ArrayList<>(feedbacks);
	}

	/** The push registration ids received, oldest first. */
	public synchronized List<String> registrationIds()
	{
		return new ArrayList<>(registrationIds);
	}

	private String root()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/*
	 * Actions
	 */

	private interface Handler
	{
		byte[] handle(HttpExchange exchange) throws Exception;
	}

	private byte[] action(HttpExchange exchange) throws Exception
	{
		Map<String, String> form = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		parseQuery(exchange.getRequestURI().getRawQuery(), form);
		parseBody(exchange, form, files);
		String action = String.valueOf(form.get("action"));
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		switch (action)
		{
			case "Sync":
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				return utf8(sync(form.get("date")));
			case "Get_Purchased_Publication":
				return utf8(purchasedPublication(form));
			case "Feedback":
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				return utf8(feedback(form, files));
			case "Register_For_Gcm_Notifications":
				return utf8(register(form));
			default:
				return utf8(error("Unknown action"));
		}
	}

	/** Every record modified at or after the date (unix seconds), with the URLs of its files. */
	private String sync(String date) throws IOException, JSONException
	{
		long since = date != null ? Long.parseLong(date) : 0;
		JSONObject catalogue = catalogue();
		JSONObject changes = new JSONObject();
		for (String name : COLLECTIONS)
		{
			JSONArray records = catalogue.optJSONArray(name);
			JSONArray changed = new JSONArray();
			for (int i = 0; records != null && i < records.length(); i++)
			{
				JSONObject record = records.getJSONObject(i);
				if (record.getLong("modificationDate") >= since)
				{
					changed.put(name.equals("publications") ? withUrls(record) : record);
				}
			}
			changes.put(name, changed);
		}
		for (String name : ELEMENTS)
		{
			JSONObject record = catalogue.optJSONObject(name);
			if (record != null && record.getLong("modificationDate") >= since)
			{
				changes.put(name, record);
			}
		}
		return changes.toString();
	}

	private JSONObject withUrls(JSONObject publication) throws JSONException
	{
		JSONObject copy = new JSONObject(publication.toString());
		copy.remove("folder");
		String id = publication.getString("id");
		copy.put("coverImageURL", root() + "/covers/" + id + ".png");
		copy.put("libraryZIPURL", root() + "/previews/" + id + ".zip");
		return copy;
	}

	private String purchasedPublication(Map<String, String> form) throws IOException, JSONException
	{
		JSONObject publication = publication(form.get("project_id"));
		if (publication == null || publication.getBoolean("isDeleted"))
		{
			return error("Unknown publication");
		}
		if (!publication.getBoolean("isFree") && !purchased(publication, form))
		{
			return error("Publication not purchased");
		}
		String token = UUID.randomUUID().toString();
		synchronized (this)
		{
			downloads.put(token, publication.getString("id"));
		}
		return "<publication url=\"" + root() + "/files/" + token + ".zip\"/>";
	}

	/** Whether the request proves a purchase of the issue, or of a subscription of its title. */
	private synchronized boolean purchased(JSONObject publication, Map<String, String> form) throws IOException, JSONException
	{
		Set<String> products = new HashSet<>();
		if (String.valueOf(form.get("purchase_type")).endsWith("Subscription"))
		{
			JSONArray subscriptions = catalogue().optJSONArray("subscriptions");
			for (int i = 0; subscriptions != null && i < subscriptions.length(); i++)
			{
				JSONObject subscription = subscriptions.getJSONObject(i);
				if (subscription.getLong("titleId") == publication.getLong("titleId") && !subscription.getBoolean("isDeleted"))
				{
					products.add(subscription.getString("productIdentifier"));
				}
			}
		}
		else
		{
			products.add(publication.getString("productIdentifier"));
		}

		if (form.get("purchase_json") != null)
		{
			JSONObject receipt;
			try
			{
				receipt = new JSONObject(form.get("purchase_json"));
			}
			catch (JSONException e)
			{
				return false;
			}
			String product = receipt.optString("productId", receipt.optString("itemId"));
			String order = receipt.optString("orderId", receipt.optString("purchaseId"));
			return products.contains(product) && purchases.contains(product + "\n" + order);
		}
		for (String product : products)
		{
			if (accounts.contains(form.get("username") + "\n" + form.get("password") + "\n" + product))
			{
				return true;
			}
		}
		return false;
	}

	private synchronized String feedback(Map<String, String> form, Map<String, byte[]> files)
	{
		feedbacks.add(new Feedback(form, files));
		return feedbackAnswer;
	}

	private synchronized String register(Map<String, String> form)
	{
		String registrationId = form.get("registration_id");
		if (registrationId == null || registrationId.isEmpty())
		{
			return error("Missing registration_id");
		}
		registrationIds.add(registrationId);
		return "<response/>";
	}

	private static String error(String message)
	{
		return "<response><error>" + message + "</error></response>";
	}

	/*
	 * Files
	 */

	/** A publication's cover, covers/<id>.png. */
	private byte[] cover(HttpExchange exchange) throws IOException
	{
		String id = publicationId(exchange, ".png");
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		return Files.readAllBytes(new File(catalogueFolder, "covers/" + id + ".png").toPath());
	}

	/** A publication's previews folder, previews/<id>/, zipped. */
	private byte[] previews(HttpExchange exchange) throws IOException
	{
		return zip(new File(catalogueFolder, "previews/" + publicationId(exchange, ".zip")));
	}

	/** The archive of the publication a download token was handed out for. */
	private byte[] publicationArchive(HttpExchange exchange) throws IOException, JSONException
	{
		String id;
		synchronized (this)
		{
			String path = exchange.getRequestURI().getPath();
			id = downloads.get(path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.zip$", ""));
		}
		JSONObject publication = id != null ? publication(id) : null;
		if (publication == null)
		{
			throw new FileNotFoundException("No such download");
		}
		return zip(new File(catalogueFolder, publication.optString("folder", "publications/" + id)));
	}

	private static byte[] zip(File folder) throws IOException
	{
		if (!folder.isDirectory())
		{
			throw new FileNotFoundException(folder.getName());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			addToZip(zip, folder, "");
		}
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException
	{
		File[] children = folder.listFiles();
		Arrays.sort(children);
		for (File child : children)
		{
			if (child.isDirectory())
			{
				addToZip(zip, child, prefix + child.getName() + "/");
			}
			else
			{
				zip.putNextEntry(new ZipEntry(prefix + child.getName()));
				zip.write(Files.readAllBytes(child.toPath()));
				zip.closeEntry();
			}
		}
	}

	/** The publication id a file name of the request's path is made of, e.g. 100 of /covers/100.png. */
	private static String publicationId(HttpExchange exchange, String extension) throws FileNotFoundException
	{
		String path = exchange.getRequestURI().getPath();
		Matcher id = Pattern.compile("/(\\d+)" + Pattern.quote(extension) + "$").matcher(path);
		if (!id.find())
		{
			throw new FileNotFoundException(path);
		}
		return id.group(1);
	}

	/*
	 * Catalogue
	 */

	private JSONObject catalogue() throws IOException, JSONException
	{
		return new JSONObject(new String(Files.readAllBytes(new File(catalogueFolder, "catalogue.json").toPath()), StandardCharsets.UTF_8));
	}

	private JSONObject publication(String id) throws IOException, JSONException
	{
		JSONArray publications = catalogue().optJSONArray("publications");
		for (int i = 0; publications != null && i < publications.length(); i++)
		{
			if (publications.getJSONObject(i).getString("id").equals(id))
			{
				return publications.getJSONObject(i);
			}
		}
		return null;
	}

	/*
	 * HTTP
	 */

	/** Sends the handler's body with its length; 404 for a missing file, 500 for any other failure. */
	private static void answer(HttpExchange exchange, Handler handler) throws IOException
	{
		int status = 200;
		byte[] body;
		try
		{
			body = handler.handle(exchange);
		}
		catch (FileNotFoundException | java.nio.file.NoSuchFileException e)
		{
			status = 404;
			body = utf8("Not found");
		}
		catch (Exception e)
		{
			status = 500;
			body = utf8(String.valueOf(e));
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static void parseQuery(String query, Map<String, String> form) throws IOException
	{
		if (query == null) return;
		for (String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	/** A url-encoded form, or a multipart one whose parts with a file name are kept as files. */
	private static void parseBody(HttpExchange exchange, Map<String, String> form, Map<String, byte[]> files) throws IOException
	{
		byte[] body = readAll(exchange.getRequestBody());
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!type.startsWith("multipart/form-data") || !boundary.find())
		{
			parseQuery(new String(body, StandardCharsets.ISO_8859_1), form);
			return;
		}
		byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		// The first delimiter has no line break before it
		int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (start >= 0)
		{
			// After "--boundary" and its line break
			int headersStart = start + delimiter.length;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
			if (end < 0) break;
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (name.find())
			{
				if (headers.contains("filename="))
				{
					files.put(name.group(1), content);
				}
				else
				{
					form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			start = end + 2;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
			{
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	private static byte[] utf8(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
