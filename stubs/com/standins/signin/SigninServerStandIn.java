/*
 * Stand-in for the sign-in server: the Piano protocol of eu.obrarix.net
 * (POST forms to /<endpoint>/<method>, JSON answers), answered on 127.0.0.1 from the users,
 * issues, packages and article grants it is given. One route per path, so further protocols of the
 * same server are added as further routes. The external-login protocol that
 * ExternalAuthenticationDataProvider speaks (POST form, XML answer) is served at /external/login.
 */
package com.standins.signin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SigninServerStandIn
{
	/** Computes the answer body of one request from its form parameters. */
	public interface Answer
	{
		String answer(Map<String, String> form) throws Exception;
	}

	private final HttpServer server;
	private final String clientId;
	private final String clientSecret;

	private final Map<String, String> passwords = new HashMap<>();
	/** piano_visit_key -> user name, from login to logout */
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, List<JSONObject>> issues = new HashMap<>();
	/** user name -> service id -> the user's packages (id, name, subscriptions) */
	private final Map<String, Map<String, List<JSONObject>>> userPackages = new HashMap<>();
	private final List<JSONObject> catalogue = new ArrayList<>();
	private final Set<String> grants = new HashSet<>();
	/** pageview_key -> article id */
	private final Map<String, String> pageviews = new HashMap<>();
	private final List<JSONArray> analyticsBatches = new ArrayList<>();
	/** message, redirect url, redirect action of the external-login notice, or null */
	private String[] notice;

	/** Starts on a free port of 127.0.0.1; only the given client credentials are served. */
	public SigninServerStandIn(String clientId, String clientSecret) throws IOException
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		piano("/user/login", this::login);
		piano("/user/logout", this::logout);
		piano("/user/status", form -> userAnswer(user(form)).toString());
		piano("/user/issues", this::userIssues);
		piano("/user/packages", this::userPackages);
		piano("/user/verifyarticleview", this::verifyArticleView);
		piano("/package/get", this::packages);
		piano("/api/sendanalytics", this::sendAnalytics);
		route("/external/login", "text/xml; charset=utf-8", this::externalLogin);
		server.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public synchronized void addUser(String username, String password)
	{
		passwords.put(username, password);
	}

	/** An issue the user owns: id, name, code, magazine, start_date, end_date, cover_image. */
	public synchronized void addIssue(String username, JSONObject issue)
	{
		listOf(issues, username).add(issue);
	}

	/** A package the user holds for a service: id, name, subscriptions [{id, start_date, end_date, subscription_type}]. */
	public synchronized void addUserPackage(String username, String serviceId, JSONObject userPackage)
	{
		Map<String, List<JSONObject>> services = userPackages.get(username);
		if (services == null) userPackages.put(username, services = new HashMap<>());
		listOf(services, serviceId).add(userPackage);
	}

	/** A package of the catalogue: id, name, approved_date, items [{id, name, type}]. */
	public synchronized void addPackage(JSONObject catalogPackage)
	{
		catalogue.add(catalogPackage);
	}

	/** Lets the signed-in user view the article; without this every article view is refused access. */
	public synchronized void grantArticleAccess(String username, String serviceId, String articleId)
	{
		grants.add(username + "\n" + serviceId + "\n" + articleId);
	}

	/** The article a pageview key was issued for, or null. */
	public synchronized String articleOfPageview(String pageviewKey)
	{
		return pageviews.get(pageviewKey);
	}

	/** The analytics batches received, each [{t: seconds, p: pageview_key}]. */
	public synchronized List<JSONArray> analyticsBatches()
	{
		return new ArrayList<>(analyticsBatches);
	}

	/**
	 * While a notice is set, every external login is answered with it (a message, a redirect URL and
	 * its button title, each may be null) instead of signing the user in; null clears it.
	 */
	public synchronized void setExternalLoginNotice(String message, String redirectUrl, String redirectAction)
	{
		notice = message == null && redirectUrl == null ? null : new String[] { message, redirectUrl, redirectAction };
	}

	/**
	 * The external login: form login, password (device_os, device_identifier, device_language,
	 * device_model are taken as sent). A matching password is answered with the codes of the user's
	 * issues as publications and the subscriptions of the user's packages as print subscriptions.
	 */
	private synchronized String externalLogin(Map<String, String> form) throws JSONException
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		String password = passwords.get(form.get("login"));
		if (notice != null)
		{
			xml.append("<authentication result=\"custom\">");
			if (notice[0] != null) xml.append("<customMessage>").append(xmlText(notice[0])).append("</customMessage>");
			if (notice[1] != null)
			{
				xml.append("<redirect url=\"").append(xmlText(notice[1])).append('"');
				if (notice[2] != null) xml.append(" action=\"").append(xmlText(notice[2])).append('"');
				xml.append("/>");
			}
		}
		else if (password == null || !password.equals(form.get("password")))
		{
			xml.append("<authentication result=\"invalid\">");
		}
		else
		{
			xml.append("<authentication result=\"success\">");
			for (JSONObject issue : listOf(issues, form.get("login")))
			{
				xml.append("<publication productIdentifier=\"").append(xmlText(issue.getString("code"))).append("\"/>");
			}
			Map<String, List<JSONObject>> services = userPackages.get(form.get("login"));
			for (List<JSONObject> packages : services != null ? services.values() : new ArrayList<List<JSONObject>>())
			{
				for (JSONObject userPackage : packages)
				{
					JSONArray subscriptions = userPackage.getJSONArray("subscriptions");
					for (int i = 0; i < subscriptions.length(); i++)
					{
						xml.append("<printSubscription notValidBefore=\"").append(xmlText(subscriptions.getJSONObject(i).getString("start_date")))
								.append("\" notValidAfter=\"").append(xmlText(subscriptions.getJSONObject(i).getString("end_date"))).append("\"/>");
					}
				}
			}
		}
		return xml.append("</authentication>").toString();
	}

	private static String xmlText(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private synchronized String login(Map<String, String> form) throws JSONException
	{
		String password = passwords.get(form.get("username"));
		if (password == null || !password.equals(form.get("password")))
		{
			return fail("Invalid login", 100);
		}
		String visitKey = UUID.randomUUID().toString();
		sessions.put(visitKey, form.get("username"));
		return userAnswer(form.get("username")).put("piano_visit_key", visitKey).toString();
	}

	private synchronized String logout(Map<String, String> form) throws JSONException
	{
		sessions.remove(form.get("piano_visit_key"));
		return userAnswer(null).toString();
	}

	private synchronized String userIssues(Map<String, String> form) throws JSONException
	{
		String user = user(form);
		JSONObject answer = userAnswer(user);
		answer.getJSONObject("data").put("issues", new JSONArray(user != null ? listOf(issues, user) : new ArrayList<JSONObject>()));
		return answer.toString();
	}

	private synchronized String userPackages(Map<String, String> form) throws JSONException
	{
		String serviceId = form.get("service_id");
		if (serviceId == null) return fail("Missing service_id", 102);
		JSONArray found = new JSONArray();
		Map<String, List<JSONObject>> services = userPackages.get(user(form));
		if (services != null)
		{
			for (JSONObject userPackage : listOf(services, serviceId))
			{
				if (matches(userPackage, form.get("package_id"))) found.put(userPackage);
			}
		}
		JSONObject answer = userAnswer(user(form));
		answer.getJSONObject("data").put("packages", found);
		return answer.toString();
	}

	private synchronized String verifyArticleView(Map<String, String> form) throws JSONException
	{
		String articleId = form.get("article_id");
		String serviceId = form.get("service_id");
		if (articleId == null || serviceId == null) return fail("Missing article_id or service_id", 102);
		String user = user(form);
		String pageviewKey = UUID.randomUUID().toString();
		pageviews.put(pageviewKey, articleId);
		JSONObject answer = userAnswer(user);
		answer.getJSONObject("data")
				.put("access", user != null && grants.contains(user + "\n" + serviceId + "\n" + articleId))
				.put("pageview_key", pageviewKey);
		return answer.toString();
	}

	private synchronized String packages(Map<String, String> form) throws JSONException
	{
		JSONArray found = new JSONArray();
		for (JSONObject catalogPackage : catalogue)
		{
			if (matches(catalogPackage, form.get("package_id"))) found.put(catalogPackage);
		}
		return new JSONObject().put("status", "OK").put("packages", found).toString();
	}

	/** Takes a batch only when every entry names a pageview key this server issued. */
	private synchronized String sendAnalytics(Map<String, String> form) throws JSONException
	{
		JSONArray batch;
		try
		{
			batch = new JSONArray(form.get("data"));
			for (int i = 0; i < batch.length(); i++)
			{
				JSONObject entry = batch.getJSONObject(i);
				entry.getLong("t");
				if (!pageviews.containsKey(entry.getString("p"))) return fail("Unknown pageview key", 103);
			}
		}
		catch (JSONException | NullPointerException e)
		{
			return fail("Invalid analytics data", 102);
		}
		analyticsBatches.add(batch);
		return new JSONObject().put("status", "OK").toString();
	}

	/** The signed-in user of the request's visit key, or null. */
	private synchronized String user(Map<String, String> form)
	{
		return sessions.get(form.get("piano_visit_key"));
	}

	/** An OK answer with the status of the given user, anonymous for null. */
	private static JSONObject userAnswer(String user) throws JSONException
	{
		JSONObject status = new JSONObject().put("status", user != null ? "logged" : "anonymous");
		return new JSONObject().put("status", "OK").put("data", new JSONObject().put("user", status));
	}

	private static boolean matches(JSONObject item, String id)
	{
		return id == null || id.equals(item.optString("id"));
	}

	private static String fail(String error, int code) throws JSONException
	{
		return new JSONObject().put("status", "FAIL").put("error", error).put("code", code).toString();
	}

	private static <K> List<JSONObject> listOf(Map<K, List<JSONObject>> map, K key)
	{
		List<JSONObject> list = map.get(key);
		if (list == null) map.put(key, list = new ArrayList<>());
		return list;
	}

	/** A route of the Piano protocol: only requests of the known client are answered. */
	private void piano(String path, Answer answer)
	{
		route(path, "application/json; charset=utf-8", form ->
				clientId.equals(form.get("client_id")) && clientSecret.equals(form.get("client_secret"))
						? answer.answer(form) : fail("Invalid client", 101));
	}

	/** Answers POST forms at the path with the answer's body, or a 500 when the answer throws. */
	public void route(String path, String contentType, Answer answer)
	{
		server.createContext(path, exchange -> {
			int status = 200;
			byte[] body;
			try
			{
				body = answer.answer(form(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8);
			}
			catch (Exception e)
			{
				status = 500;
				body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
	}

	private static Map<String, String> form(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
