// Stand-in for the app's servers (not served here): the account API, the FAQ service, the social site and the
// backup store, answered by one HTTP server on loopback that keeps its state in memory.
package com.solberix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Under getBaseUrl(): the account API (sessions.json, users.json, ...), "faq/", "social/" and "backups/".
 * Accounts sign up inactive; activateAccount(email) plays the user clicking the e-mailed link. Mails the
 * server would send are listed in each account's mails.
 */
public class StandInServer implements HttpHandler
{
	public static final int ACTIVATION_DAYS = 7;
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final String[] GROUPS = { "Trying to conceive", "Pregnancy", "Cycles and symptoms" };

	public static class Account
	{
		public String email;
		public String password;
		public boolean active;
		public long signupTime = System.currentTimeMillis();
		public final String uniqueId = UUID.randomUUID().toString();
		public final String token = UUID.randomUUID().toString();
		public String firstName = "";
		public int age;
		public boolean canModerate;
		public int postsCount;
		public double qualityScore;
		public int companionStatus;
		public final List<JSONObject> remoteDevices = new ArrayList<JSONObject>();
		public final List<String> mails = new ArrayList<String>();
		public String backup;
	}

	private static class SocialSession
	{
		final Account account;
		boolean moderator;

		SocialSession(Account account, boolean moderator)
		{
			this.account = account;
			this.moderator = moderator;
		}
	}

	private final HttpServer server;
	private final String baseUrl;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> apiSessions = new HashMap<String, Account>();
	private final Map<String, SocialSession> socialSessions = new HashMap<String, SocialSession>();
	private final Map<String, String> backupKeys = new HashMap<String, String>();
	private final Map<String, List<String[]>> faqs = new HashMap<String, List<String[]>>();
	private final List<String[]> posts = new ArrayList<String[]>();
	private final List<String> requestLog = new ArrayList<String>();
	private int nextDeviceId = 1;

	private StandInServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
		addFaq("en", "How is my next period predicted?", "From the average length of your logged cycles, or the default cycle length until you have logged some.");
		addFaq("en", "How do I back up my data?", "Create an account in Settings, then use Back up now. Restore brings the backup back on any device.");
		addFaq("en", "Can I hide the fertile days?", "Yes, in Settings under General.");
	}

	public static StandInServer start() throws IOException
	{
		StandInServer standIn = new StandInServer();
		standIn.server.start();
		return standIn;
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The user clicked the activation link of the e-mail. */
	public synchronized void activateAccount(String email)
	{
		findAccount(email).active = true;
	}

	/** The account to read or change as the outside world would (null if there is none). */
	public synchronized Account getAccount(String email)
	{
		return findAccount(email);
	}

	public synchronized void addFaq(String lang, String question, String answer)
	{
		if (!faqs.containsKey(lang))
		{
			faqs.put(lang, new ArrayList<String[]>());
		}
		faqs.get(lang).add(new String[] { question, answer });
	}

	/** Each request received: "METHOD path?query", plus " " and the body of a form post. */
	public synchronized List<String> getRequestLog()
	{
		return new ArrayList<String>(requestLog);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath().substring(1);
			String rawQuery = exchange.getRequestURI().getRawQuery();
			byte[] body = readAll(exchange.getRequestBody());
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> query = parseForm(rawQuery);
			Map<String, String> form = new HashMap<String, String>();
			String logLine = method + " " + path + (rawQuery == null ? "" : "?" + rawQuery);
			if (contentType.startsWith("application/x-www-form-urlencoded") && !path.startsWith("backups/"))
			{
				form = parseForm(new String(body, "UTF-8"));
				logLine += " " + new String(body, "UTF-8");
			}
			else if (contentType.startsWith("multipart/form-data") && path.startsWith("social/"))
			{
				Map<String, byte[]> files = new HashMap<String, byte[]>();
				form = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), files);
				for (Map.Entry<String, byte[]> file : files.entrySet())
				{
					form.put(file.getKey(), file.getValue().length + " bytes");
				}
				logLine += " " + new TreeMap<String, String>(form);
			}
			requestLog.add(logLine);
			if (path.startsWith("faq/"))
			{
				handleFaq(exchange, method + " " + path.substring(4), query);
			}
			else if (path.startsWith("social/"))
			{
				handleSocial(exchange, path.substring(7), query, form);
			}
			else if (path.startsWith("backups/"))
			{
				handleBackups(exchange, method + " " + path.substring(8), query, body);
			}
			else
			{
				handleAccountApi(exchange, method + " " + path, form, contentType, body);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	// ---- account API: every answer is {"response":{"status":...}}, sent as HTTP 200 as the app reads it

	private void handleAccountApi(HttpExchange exchange, String route, Map<String, String> form, String contentType, byte[] body) throws Exception
	{
		Account user = apiSessions.get(getCookie(exchange, "api_session"));
		if (route.equals("POST sessions.json"))
		{
			Account account = findAccount(form.get("email"));
			if (account == null || !account.password.equals(form.get("password")))
			{
				sendResponse(exchange, 200, error(401, "Invalid e-mail or password."));
			}
			else if (!account.active)
			{
				sendResponse(exchange, 200, status(403).put("days_left_before_expiry", getDaysLeft(account)));
			}
			else
			{
				String sessionId = UUID.randomUUID().toString();
				apiSessions.put(sessionId, account);
				exchange.getResponseHeaders().add("Set-Cookie", "api_session=" + sessionId + "; Path=/");
				sendResponse(exchange, 200, getUserJson(account));
			}
		}
		else if (route.equals("POST users.json"))
		{
			String email = String.valueOf(form.get("user[email]")).trim().toLowerCase();
			String password = String.valueOf(form.get("user[password]"));
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			{
				sendResponse(exchange, 200, error(422, "E-mail is invalid."));
			}
			else if (findAccount(email) != null)
			{
				sendResponse(exchange, 200, error(422, "E-mail has already been taken."));
			}
			else if (password.length() < 6)
			{
				sendResponse(exchange, 200, error(422, "Password is too short (minimum is 6 characters)."));
			}
			else if (!password.equals(form.get("user[password_confirmation]")))
			{
				sendResponse(exchange, 200, error(422, "Password confirmation doesn't match password."));
			}
			else
			{
				Account account = new Account();
				account.email = email;
				account.password = password;
				updateProfile(account, form);
				account.mails.add("activation");
				accounts.put(email, account);
				sendResponse(exchange, 200, status(200).put("email", email).put("days_left_before_expiry", ACTIVATION_DAYS));
			}
		}
		else if (route.equals("GET logout.json"))
		{
			apiSessions.remove(getCookie(exchange, "api_session"));
			exchange.getResponseHeaders().add("Set-Cookie", "api_session=; Path=/; Max-Age=0");
			sendResponse(exchange, 200, status(200));
		}
		else if (route.equals("POST password_resets.json"))
		{
			Account account = findAccount(form.get("email"));
			if (account == null)
			{
				sendResponse(exchange, 200, error(404, "There is no account with this e-mail."));
			}
			else
			{
				account.mails.add("password_reset");
				sendResponse(exchange, 200, status(200));
			}
		}
		else if (route.equals("POST users/send_activation.json"))
		{
			Account account = findAccount(form.get("email"));
			if (account == null)
			{
				sendResponse(exchange, 200, error(404, "There is no account with this e-mail."));
			}
			else if (account.active)
			{
				sendResponse(exchange, 200, error(422, "This account is already activated."));
			}
			else
			{
				account.mails.add("activation");
				sendResponse(exchange, 200, status(200).put("days_left_before_expiry", getDaysLeft(account)));
			}
		}
		else if (route.equals("POST remote_devices.json") || route.startsWith("DELETE remote_devices/"))
		{
			handleRemoteDevices(exchange, route, user, form);
		}
		else if (user == null)
		{
			sendResponse(exchange, 200, error(401, "You need to sign in first."));
		}
		else if (route.equals("POST heartbeat"))
		{
			sendResponse(exchange, 200, status(200));
		}
		else if (route.equals("DELETE users/remove.json"))
		{
			accounts.remove(user.email);
			apiSessions.values().removeIf(account -> account == user);
			socialSessions.values().removeIf(session -> session.account == user);
			sendResponse(exchange, 200, status(200));
		}
		else if (route.equals("POST users/change_password.json"))
		{
			String password = String.valueOf(form.get("user[password]"));
			if (password.length() < 6)
			{
				sendResponse(exchange, 200, error(422, "Password is too short (minimum is 6 characters)."));
			}
			else
			{
				user.password = password;
				sendResponse(exchange, 200, status(200));
			}
		}
		else if (route.equals("POST email_changes.json"))
		{
			user.mails.add("email_change");
			sendResponse(exchange, 200, status(200));
		}
		else if (route.equals("PUT users/me.json"))
		{
			if (contentType.startsWith("multipart/form-data"))
			{
				form = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), new HashMap<String, byte[]>());
			}
			updateProfile(user, form);
			sendResponse(exchange, 200, getUserJson(user));
		}
		else
		{
			sendResponse(exchange, 404, error(404, "Not found."));
		}
	}

	/** Answered by HTTP status (201 added, 200 removed, 401, 404), as WebServiceManager's caller reads them. */
	private void handleRemoteDevices(HttpExchange exchange, String route, Account user, Map<String, String> form) throws Exception
	{
		if (user == null)
		{
			sendResponse(exchange, 401, error(401, "You need to sign in first."));
		}
		else if (route.startsWith("POST"))
		{
			JSONObject device = new JSONObject().put("id", String.valueOf(nextDeviceId++))
					.put("app_id", form.get("remote_device[app_id]"))
					.put("operating_system", form.get("remote_device[operating_system]"))
					.put("token", form.get("remote_device[token]"));
			user.remoteDevices.add(device);
			send(exchange, 201, "application/json", new JSONObject().put("remote_device", device).toString());
		}
		else
		{
			String id = route.substring("DELETE remote_devices/".length()).replace(".json", "");
			for (Iterator<JSONObject> devices = user.remoteDevices.iterator(); devices.hasNext(); )
			{
				if (devices.next().getString("id").equals(id))
				{
					devices.remove();
					sendResponse(exchange, 200, status(200));
					return;
				}
			}
			sendResponse(exchange, 404, error(404, "No such device."));
		}
	}

	private JSONObject getUserJson(Account account) throws Exception
	{
		return status(200).put("unique_id", account.uniqueId).put("token", account.token).put("email", account.email)
				.put("first_name", account.firstName).put("age", account.age).put("can_moderate", account.canModerate)
				.put("posts_count", account.postsCount).put("quality_score", account.qualityScore)
				.put("companion_status", account.companionStatus).put("remote_devices", new JSONArray(account.remoteDevices));
	}

	private static void updateProfile(Account account, Map<String, String> fields)
	{
		if (fields.get("user[first_name]") != null)
		{
			account.firstName = fields.get("user[first_name]");
		}
		if (fields.get("user[age]") != null)
		{
			account.age = Integer.parseInt(fields.get("user[age]").trim());
		}
	}

	private Account findAccount(String email)
	{
		Account account = (email == null) ? null : accounts.get(email.trim().toLowerCase());
		if (account != null && !account.active && getDaysLeft(account) <= 0)
		{
			accounts.remove(account.email);
			return null;
		}
		return account;
	}

	private static int getDaysLeft(Account account)
	{
		return ACTIVATION_DAYS - (int) ((System.currentTimeMillis() - account.signupTime) / DAY);
	}

	private static JSONObject status(int status) throws Exception
	{
		return new JSONObject().put("status", status);
	}

	private static JSONObject error(int status, String message) throws Exception
	{
		return status(status).put("error_message", message);
	}

	// ---- FAQ service

	private void handleFaq(HttpExchange exchange, String route, Map<String, String> query) throws Exception
	{
		if (!route.equals("GET questions.json"))
		{
			send(exchange, 404, "text/plain", "Not found");
			return;
		}
		List<String[]> entries = faqs.containsKey(query.get("lang")) ? faqs.get(query.get("lang")) : faqs.get("en");
		JSONArray list = new JSONArray();
		for (String[] entry : entries)
		{
			list.put(new JSONObject().put("question", entry[0]).put("answer", entry[1]));
		}
		send(exchange, 200, "application/json", new JSONObject().put("faqs", list).toString());
	}

	// ---- backup store: an access key per API session, one backup per account

	private void handleBackups(HttpExchange exchange, String route, Map<String, String> query, byte[] body) throws Exception
	{
		if (route.equals("POST credentials.json"))
		{
			String sessionId = getCookie(exchange, "api_session");
			if (apiSessions.get(sessionId) == null)
			{
				sendResponse(exchange, 401, error(401, "You need to sign in first."));
			}
			else
			{
				String accessKey = UUID.randomUUID().toString();
				backupKeys.put(accessKey, sessionId);
				send(exchange, 200, "application/json", new JSONObject().put("access_key", accessKey).toString());
			}
			return;
		}
		Account account = apiSessions.get(backupKeys.get(query.get("access_key")));
		if (account == null || accounts.get(account.email) != account)
		{
			send(exchange, 403, "text/plain", "Access denied");
		}
		else if (route.equals("PUT backup.xml"))
		{
			account.backup = new String(body, "UTF-8");
			sendResponse(exchange, 200, status(200));
		}
		else if (route.equals("GET backup.xml") && account.backup != null)
		{
			send(exchange, 200, "application/xml", account.backup);
		}
		else
		{
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	// ---- social site: plain pages; authenticate.php opens a web session for an account's token

	private void handleSocial(HttpExchange exchange, String page, Map<String, String> query, Map<String, String> form) throws Exception
	{
		String sessionId = getCookie(exchange, "social_session");
		SocialSession session = socialSessions.get(sessionId);
		if (page.equals("authenticate.php"))
		{
			Account account = findAccountByToken(form.get("authentication_token"));
			if (account == null)
			{
				sendHtml(exchange, 401, "Not signed in", "<p>The sign-in token is not valid.</p>");
			}
			else
			{
				String newId = UUID.randomUUID().toString();
				socialSessions.put(newId, new SocialSession(account, "1".equals(form.get("for_moderator")) && account.canModerate));
				exchange.getResponseHeaders().add("Set-Cookie", "social_session=" + newId + "; Path=/social/");
				redirect(exchange, form.get("redirect_url"));
			}
		}
		else if (page.equals("login.php"))
		{
			if ("logout".equals(query.get("action")))
			{
				socialSessions.remove(sessionId);
				exchange.getResponseHeaders().add("Set-Cookie", "social_session=; Path=/social/; Max-Age=0");
			}
			sendHtml(exchange, 200, "Community", getLoginPrompt());
		}
		else if (page.equals("menu.php"))
		{
			String body = link("following.php", "Following") + link("group_menu.php", "Groups") + link("chats.php", "Chats") + link("more_menu.php", "More");
			if ("1".equals(query.get("for_moderator")))
			{
				body += link("abuse_report.php", "Reports") + link("ptracker://switch_to_user_account", "Switch to user account");
			}
			else if ("1".equals(query.get("can_moderate")))
			{
				body += link("ptracker://switch_to_moderator_account", "Switch to moderator account");
			}
			sendHtml(exchange, 200, "Menu", "<div style=\"background:#" + escape(String.valueOf(query.get("color"))) + "\">" + body + "</div>");
		}
		else if (page.equals("new_post.php"))
		{
			Account account = findAccountByToken(form.get("authentication_token"));
			String message = String.valueOf(form.get("message")).trim();
			if (account == null)
			{
				sendResponse(exchange, 200, error(401, "You need to sign in first."));
			}
			else if (message.length() == 0 || form.get("group") == null)
			{
				sendResponse(exchange, 200, error(422, "Choose a group and write a message."));
			}
			else
			{
				posts.add(new String[] { account.firstName, form.get("group"), message + (form.get("image") != null ? " [image]" : "") });
				account.postsCount++;
				sendResponse(exchange, 200, status(200).put("post_id", posts.size()));
			}
		}
		else if ("1".equals(query.get("logged_out")))
		{
			sendHtml(exchange, 200, "Community", getLoginPrompt());
		}
		else if ("1".equals(query.get("inactive")))
		{
			sendHtml(exchange, 200, "Community", "<p>Activate your account with the link we e-mailed you.</p>"
					+ link("ptracker://resend_activation", "Resend the activation e-mail") + link("ptracker://login_with_different_account", "Log in with another account"));
		}
		else if (session == null)
		{
			sendHtml(exchange, 401, "Not signed in", getLoginPrompt());
		}
		else
		{
			handleSocialSessionPage(exchange, page, query, form, session);
		}
	}

	private void handleSocialSessionPage(HttpExchange exchange, String page, Map<String, String> query, Map<String, String> form, SocialSession session) throws Exception
	{
		String onboarding = "1".equals(query.get("show_onboarding")) ? "<p>Welcome! This is where you find your way around.</p>" : "";
		if (page.equals("following.php"))
		{
			StringBuilder feed = new StringBuilder();
			for (int i = posts.size() - 1; i >= 0; i--)
			{
				feed.append(link("post.php?post_id=" + (i + 1), posts.get(i)[1] + ": " + posts.get(i)[2]));
			}
			sendHtml(exchange, 200, "Following", (onboarding.length() > 0 ? onboarding + link("ptracker://hide_following_onboarding", "Got it") : "")
					+ (feed.length() > 0 ? feed.toString() : "<p>No posts yet.</p>"));
		}
		else if (page.equals("chats.php"))
		{
			sendHtml(exchange, 200, "Chats", (onboarding.length() > 0 ? onboarding + link("ptracker://hide_chats_onboarding", "Got it") : "") + "<p>No conversations yet.</p>");
		}
		else if (page.equals("group_menu.php"))
		{
			StringBuilder groups = new StringBuilder();
			for (String group : GROUPS)
			{
				groups.append("<p>").append(group).append("</p>");
			}
			sendHtml(exchange, 200, "Groups", (onboarding.length() > 0 ? onboarding + link("ptracker://hide_groups_onboarding", "Got it") : "") + groups);
		}
		else if (page.equals("more_menu.php"))
		{
			sendHtml(exchange, 200, "More", link("ptracker://invite_friends", "Invite friends") + link(baseUrl + "community-guidelines", "Community guidelines") + link("ptracker://logout", "Log out"));
		}
		else if (page.equals("open_page.php"))
		{
			String target = "following.php";
			if (query.get("conversation_id") != null)
			{
				target = "chats.php?conversation_id=" + URLEncoder.encode(query.get("conversation_id"), "UTF-8");
			}
			else if (query.get("post_id") != null)
			{
				target = "post.php?post_id=" + URLEncoder.encode(query.get("post_id"), "UTF-8");
			}
			else if (query.get("user_id") != null)
			{
				target = "user.php?user_id=" + URLEncoder.encode(query.get("user_id"), "UTF-8");
			}
			redirect(exchange, baseUrl + "social/" + target);
		}
		else if (page.equals("post.php") && String.valueOf(query.get("post_id")).matches("[1-9]\\d*") && Integer.parseInt(query.get("post_id")) - 1 < posts.size())
		{
			String[] post = posts.get(Integer.parseInt(query.get("post_id")) - 1);
			sendHtml(exchange, 200, post[1], "<p>" + escape(post[0]) + "</p><p>" + escape(post[2]) + "</p>");
		}
		else if (page.equals("user.php") && findAccountByUniqueId(query.get("user_id")) != null)
		{
			Account account = findAccountByUniqueId(query.get("user_id"));
			sendHtml(exchange, 200, account.firstName, "<p>Posts: " + account.postsCount + "</p>");
		}
		else if (page.equals("abuse_report.php") && session.moderator)
		{
			sendHtml(exchange, 200, "Reports", "<p>No reported posts.</p>");
		}
		else if (page.equals("switch_account.php"))
		{
			session.moderator = "1".equals(query.get("for_moderator")) && session.account.canModerate;
			redirect(exchange, baseUrl + "social/following.php");
		}
		else if (page.equals("show_invite_friends.php"))
		{
			redirect(exchange, baseUrl + "social/invite_friends.php?emails=" + URLEncoder.encode(String.valueOf(form.get("emails")), "UTF-8")
					+ "&first_names=" + URLEncoder.encode(String.valueOf(form.get("first_names")), "UTF-8")
					+ "&last_names=" + URLEncoder.encode(String.valueOf(form.get("last_names")), "UTF-8"));
		}
		else if (page.equals("invite_friends.php"))
		{
			String[] emails = String.valueOf(query.get("emails")).split(",");
			String[] firstNames = String.valueOf(query.get("first_names")).split(",", -1);
			StringBuilder list = new StringBuilder();
			for (int i = 0; i < emails.length; i++)
			{
				list.append("<p>").append(escape((i < firstNames.length ? firstNames[i] + " " : "") + "<" + emails[i] + ">")).append("</p>");
			}
			sendHtml(exchange, 200, "Invite friends", list.toString());
		}
		else
		{
			sendHtml(exchange, 404, "Not found", "<p>This page does not exist.</p>");
		}
	}

	private String getLoginPrompt()
	{
		return "<p>Join the community to follow, post and chat.</p>" + link("ptracker://sign_up", "Sign up") + link("ptracker://login_in", "Log in");
	}

	private Account findAccountByToken(String token)
	{
		for (Account account : accounts.values())
		{
			if (account.active && account.token.equals(token))
			{
				return account;
			}
		}
		return null;
	}

	private Account findAccountByUniqueId(String uniqueId)
	{
		for (Account account : accounts.values())
		{
			if (account.uniqueId.equals(uniqueId))
			{
				return account;
			}
		}
		return null;
	}

	private String link(String href, String text)
	{
		String url = (href.startsWith("ptracker:") || href.startsWith("http")) ? href : baseUrl + "social/" + href;
		return "<p><a href=\"" + escape(url) + "\">" + escape(text) + "</a></p>";
	}

	private void sendHtml(HttpExchange exchange, int status, String title, String body) throws IOException
	{
		send(exchange, status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
				+ "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>");
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- HTTP plumbing

	private static void redirect(HttpExchange exchange, String location) throws IOException
	{
		exchange.getResponseHeaders().add("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private static void sendResponse(HttpExchange exchange, int status, JSONObject response) throws Exception
	{
		send(exchange, status, "application/json", new JSONObject().put("response", response).toString());
	}

	private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException
	{
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	private static String getCookie(HttpExchange exchange, String name)
	{
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers != null)
		{
			for (String header : headers)
			{
				for (String cookie : header.split(";"))
				{
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals(name))
					{
						return pair[1].replace("\"", "");
					}
				}
			}
		}
		return null;
	}

	private static Map<String, String> parseForm(String text) throws IOException
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (text != null && text.length() > 0)
		{
			for (String pair : text.split("&"))
			{
				String[] keyValue = pair.split("=", 2);
				values.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
		}
		return values;
	}

	/** Text parts become the returned fields; file parts go into files by field name. */
	private static Map<String, String> parseMultipart(byte[] body, String boundary, Map<String, byte[]> files) throws IOException
	{
		Map<String, String> fields = new HashMap<String, String>();
		String text = new String(body, "ISO-8859-1");
		for (String part : text.split("--" + boundary))
		{
			int headerEnd = part.indexOf("\r\n\r\n");
			int nameStart = part.indexOf("name=\"");
			if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd)
			{
				continue;
			}
			String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
			String content = part.substring(headerEnd + 4, part.length() - 2);
			if (part.substring(0, headerEnd).contains("filename=\""))
			{
				files.put(name, content.getBytes("ISO-8859-1"));
			}
			else
			{
				fields.put(name, new String(content.getBytes("ISO-8859-1"), "UTF-8"));
			}
		}
		return fields;
	}
}
