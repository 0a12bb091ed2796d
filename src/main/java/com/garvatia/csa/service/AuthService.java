/*
 * Talks to an OAuth 2.0 token endpoint and a user-info endpoint through Volley, blocking the
 * calling thread on a RequestFuture for up to 30 seconds per request. signIn posts a password
 * grant and returns a Session holding the tokens. fetchUserInfo uses that Session's bearer token
 * to load panel settings into it. refreshToken posts a refresh grant and passes the new Session to
 * fetchUserInfo with refreshing disabled, so one call chain refreshes at most once. Each method
 * builds its own RequestQueue, stops it in finally and reports its outcome through an AuthResult.
 */
package com.garvatia.csa.service;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.garvatia.csa.model.Session;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthService {

	private static final String logTag = AuthService.class.getSimpleName();

	/**
	 * Carries the outcome of an auth call: loggedIn true, message "OK" and a Session on success.
	 * Otherwise loggedIn is false, user is null, and message is "KO" or a description of the
	 * failure.
	 */
	public static class AuthResult {
		public boolean loggedIn;
		public String message;
		public Session user;

		private AuthResult(boolean loggedIn, String message, Session user) {
			this.loggedIn = loggedIn;
			this.message = message;
			this.user = user;
		}
	}

	/**
	 * Sends a refresh_token grant using the stored refresh token. On success it returns the result
	 * of fetchUserInfo for a new Session that keeps the old username.
	 */
	public static AuthResult refreshToken(final Context context, Session pSession) {
		Log.w(logTag, "REFRESH_TOKEN");
		String token = null;
		String refreshToken = null;
		String tokenType = null;
		final AuthResult result = new AuthResult(false, "KO", null);
		final String body = String.format("grant_type=refresh_token&client_id=%s&client_secret=%s&refresh_token=%s",
				"CLIENT_ID_PLACEHOLDER",
				"CLIENT_SECRET_PLACEHOLDER",
				pSession.getRefreshToken());
		Log.w(logTag, "----------------------- user.getRefreshToken()");

		RequestFuture<String> futureAuth = RequestFuture.newFuture();

		StringRequest authRequest = new StringRequest(Request.Method.POST,
				"https://identity.example/connect/token",
				futureAuth,
				futureAuth) {

			// If a response with status 401 or 400 reaches parsing, the value of its
			// Content-Length header is delivered as the response string instead of the decoded
			// body. Other statuses use StringRequest's normal decoding.
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				Log.w(logTag, "----------------");
				Log.w(logTag, response.data.toString());
				final Map<String, String> responseHeaders = response.headers;
				if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST){
					return Response.success(
							responseHeaders.get("Content-Length"),
							HttpHeaderParser.parseCacheHeaders(response));
				}
				return super.parseNetworkResponse(response);
			}

			// The form-encoded grant string is sent as its UTF-8 bytes.
			@Override
			public byte[] getBody() {
				try {
					return body == null ? null : body.getBytes("utf-8");
				} catch (UnsupportedEncodingException uee) {
					VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
					return null;
				}
			}

			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}
		};

		// A fresh queue starts its own worker threads for each call, so the finally block stops it
		// to keep them from running on.
		RequestQueue queue = Volley.newRequestQueue(context);
		queue.add(authRequest);


		try {
			// Blocks until Volley completes the future. A timeout, an error response or
			// unparseable JSON all land in the catch below as "Login failed: ...".
			String responseString = futureAuth.get(30, TimeUnit.SECONDS);
			Log.w(logTag, "----------------------- responseString refreshToken");

			JSONObject jsonObject = new JSONObject(responseString);
			// getString throws on the first missing key and leaves the later variables null, so
			// the null check below rejects a partly filled response.
			try {
				token = jsonObject.getString("access_token");
				refreshToken = jsonObject.getString("refresh_token");
				// The third Session argument is read from the "scope" field.
				tokenType = jsonObject.getString("scope");
			} catch (JSONException e) {
				e.printStackTrace();
				result.message = "Login failed: " + e.toString();
				Log.d(logTag, e.toString());
			}

			// Success
			if (token != null && refreshToken != null && tokenType != null) {
				// Passing false stops fetchUserInfo from calling refreshToken again, which bounds
				// the recursion to one refresh.
				return fetchUserInfo(context, new Session(pSession.getUsername(), token, refreshToken, tokenType),false);
			} else {
				result.message = "Failed to find token infos in login response: " + jsonObject;
				Log.d(logTag, result.message);
			}

		} catch (Exception e) {
			e.printStackTrace();
			result.message = "Login failed: " + e.toString();
		} finally {
			queue.stop();
		}
		return result;
	}

	/**
	 * Sends a password grant and, on success, returns a Session built from the given username and
	 * the returned tokens. It does not call fetchUserInfo, so callers that need the panel fields
	 * must call it next.
	 */
	public static AuthResult signIn(final Context context, String sUsername, String sPassword) {
		String token = null;
		String refreshToken = null;
		String tokenType = null;
		final AuthResult result = new AuthResult(false, "KO", null);
		// Uri.encode keeps characters such as & or = in the credentials from splitting the form
		// fields. Any '+' left in the assembled body becomes %2B, because form decoding reads '+'
		// as a space.
		final String body = String.format("grant_type=password&client_id=%s&client_secret=%s&scope=%s&username=%s&password=%s",
				"CLIENT_ID_PLACEHOLDER",
				"CLIENT_SECRET_PLACEHOLDER",
				"offline_access apiIdent",
				Uri.encode(sUsername),
				Uri.encode(sPassword))
				.replace("+", "%2B");

		RequestFuture<String> futureAuth = RequestFuture.newFuture();

		StringRequest authRequest = new StringRequest(Request.Method.POST,
				"https://identity.example/connect/token",
				futureAuth,
				futureAuth) {

			@Override
			public byte[] getBody() {
				try {
					return body == null ? null : body.getBytes("utf-8");
				} catch (UnsupportedEncodingException uee) {
					VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
					return null;
				}
			}

			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}
		};

		RequestQueue queue = Volley.newRequestQueue(context);
		queue.add(authRequest);


		try {
			String responseString = futureAuth.get(30, TimeUnit.SECONDS);
			Log.w(logTag, "----------------------- responseString signIn");

			JSONObject jsonObject = new JSONObject(responseString);
			try {
				token = jsonObject.getString("access_token");
				refreshToken = jsonObject.getString("refresh_token");
				tokenType = jsonObject.getString("scope");
			} catch (JSONException e) {
				e.printStackTrace();
				result.message = "Login failed: " + e.toString();
				Log.d(logTag, e.toString());
			}

			// Success
			if (token != null && refreshToken != null && tokenType != null) {
				result.loggedIn = true;
				result.message = "OK";
				Log.w(logTag, "----------------------- token");
				Log.w(logTag, "----------------------- refreshToken");
				result.user = new Session(sUsername, token, refreshToken, tokenType);
			} else {
				result.message = "Failed to find token infos in login response: " + jsonObject;
				Log.d(logTag, result.message);
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
			result.message = "Login interrupted: " + e.toString();
		} catch (ExecutionException e) {
			e.printStackTrace();
			result.message = "Login failed: " + e.toString();
		} catch (TimeoutException e) {
			e.printStackTrace();
			result.message = "Login timeout: " + e.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			result.message = "Login failed: " + e.toString();
		} finally {
			queue.stop();
		}
		return result;
	}

	/**
	 * Loads panel settings with the session's bearer token and writes them into the same Session
	 * object, which becomes result.user on success. doRefreshToken allows one refreshToken attempt
	 * when the request fails with either of the two Volley errors checked below.
	 */
	public static AuthResult fetchUserInfo(final Context context,  Session pSession, Boolean doRefreshToken) {
		Log.d(logTag, "USER_INFOS");
		// -2 marks a value that was not read, so a field whose real value is -2 is treated like a
		// missing one and fails the check.
		int nNotFrequency = -2;
		int nNotationInterval = -2;
		int nPanStatut = -2;
		final AuthResult result = new AuthResult(false, "KO", null);
		RequestFuture<String> futureInfos = RequestFuture.newFuture();

		StringRequest infosRequest = new StringRequest(Request.Method.GET,
				"https://api.example/identity",
				futureInfos,
				futureInfos) {

			// The headers are built when the request is sent, so they use pSession's token at that
			// moment.
			@Override
			public Map<String, String> getHeaders() {
				final Map<String, String> headers = new HashMap<>();
				headers.put("Content-Type", "application/x-www-form-urlencoded");
				headers.put("Authorization", String.format("Bearer %s", pSession.getToken()));
				return headers;
			}
		};

		RequestQueue queue = Volley.newRequestQueue(context);
		queue.add(infosRequest);

		String sPanelistId = null;
		String sNotMessage = null;

		try {
			String responseInfos = futureInfos.get(30, TimeUnit.SECONDS);
			Log.d(logTag, responseInfos);

			JSONObject jsonInfos = new JSONObject(responseInfos);
			// Keys are read in order, and a missing or non-integer key skips the rest, so the
			// later fields keep their sentinel and the success check fails.
			try {
				sPanelistId = jsonInfos.getString("paneliste");
				sNotMessage = jsonInfos.getString("messagesatis");
				nNotationInterval = jsonInfos.getInt("dnotesatis");
				nNotFrequency = jsonInfos.getInt("hsaT1");
				nPanStatut = jsonInfos.getInt("pan_statut");
			} catch (JSONException e) {
				e.printStackTrace();
				result.message = "User info failed: " + e.toString();
			}

			// Success
			if (sPanelistId != null
					&& nNotationInterval != -2
					&& nNotFrequency != -2
					&& nPanStatut != -2
					&& sNotMessage!=null) {
				// The setters run only after all five values are present, so a failed response
				// never leaves pSession partly updated.
				pSession.setPanStatus(nPanStatut);
				pSession.setNotationInterval(nNotationInterval);
				pSession.setNotificationFrequency(nNotFrequency);
				pSession.setPanelistId(sPanelistId);
				pSession.setMessageSatis(sNotMessage);
				result.loggedIn = true;
				result.message = "OK";
				result.user = pSession;
			} else {
				result.message = "User info failed: " + jsonInfos.toString();
				Log.w(logTag, result.message);
			}

		} catch (Exception e) {
			// For an ExecutionException the cause is the Volley error, and String.valueOf gives
			// its toString. That equals the bare class name only when the error has no message. A
			// timeout has no cause, which yields "null" and goes to the else branch.
			final String causeStr = String.valueOf(e.getCause());
			if(causeStr.equals("com.android.volley.NoConnectionError")|| causeStr.equals("com.android.volley.AuthFailureError")) {
				Log.e(logTag, "UNAUTHORIZED");
				// When refreshing is allowed, the refreshed result replaces this one, and
				// queue.stop in finally still runs before the return.
				if ( doRefreshToken ) {
					return refreshToken(context,pSession);
				}
			} else {
				e.printStackTrace();
			}
			// Reached for errors that don't match, and for matching ones when refreshing is off.
			result.message = "User info interrupted: " + e.toString();
		} finally {
			queue.stop();
		}
		return result;
	}

}
