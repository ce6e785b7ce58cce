/*
 * Sends HTTP GET, POST and PUT requests through Apache HttpClient and reads the replies as text or
 * JSON. executeRequest does the core work: it builds a new client for each call from
 * createHttpParams, sets the headers, and appends either the status line or the exception text to
 * the caller's StringBuilder. requestText sits on top of it and drains the body, unwrapping gzip
 * when the server marks it and optionally joining all ZIP entries. requestJson parses that text.
 * getJsonArray and findJsonObject are lenient lookups that return an empty array or null instead
 * of throwing.
 */
package com.ixtenix.funnetworks.util;

import com.ixtenix.funnetworks.FunNetworks;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class HttpHelper {




	/**
	 * Redirects are switched off, so a 3xx reply reaches the caller with its Location header
	 * intact; UriOpener follows such headers itself. Both timeouts come out as 60000 ms when the
	 * long-timeout file exists and 10000 ms otherwise, even though the two ternaries test opposite
	 * conditions.
	 */
	public static HttpParams createHttpParams() {
		HttpParams params = new BasicHttpParams();
		HttpClientParams.setRedirecting(params, false);
		// set the timeout in milliseconds until a connection is established
		// the default value is zero, that means the timeout is not used
		int timeoutConnection = !FunNetworks.getLongTimeoutFile().exists() ? 10000 : 60000;

		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		// set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data
		int timeoutSocket = FunNetworks.getLongTimeoutFile().exists() ? 60000 : 10000;
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		return params;
	}

	/**
	 * Uses the client id as the User-Agent, and the throwaway builder means the status text is
	 * discarded.
	 */
	public static HttpResponse executeGet(final String url)
			throws Exception {
		final StringBuilder requestResult = new StringBuilder();
		return executeRequest(url, null, false, FunNetworks.getClientId(),requestResult);
	}

	public static HttpResponse executeRequest(
			final String url, final String content, final boolean put,
			final String userAgent, final StringBuilder requestResult)
			throws Exception {
		return executeRequest(url, content, put, userAgent, requestResult, null);
	}

	/**
	 * A null content selects GET; non-null content selects POST, or PUT when put is true. Caller
	 * headers are applied after the defaults, and setHeader replaces by name, so the map can
	 * override User-Agent or Accept-Encoding.
	 */
	public static HttpResponse executeRequest(
			final String url, final String content, final boolean put,
			final String userAgent, final StringBuilder requestResult,
			final Map<String, String> headers) throws Exception {
		HttpClient httpclient = new DefaultHttpClient(createHttpParams());

		HttpUriRequest request = null;
		if (content == null) {
			request = new HttpGet(url);
		} else {
			StringEntity se = new StringEntity(content, "UTF-8");
			if (!put) {
				request = new HttpPost(url);
				((HttpPost) request).setEntity(se);
			} else {
				request = new HttpPut(url);
				((HttpPut) request).setEntity(se);
			}

			if (url.contains("")) {
				request.setHeader("Content-Type",
						"application/x-www-form-urlencoded");
			}
		}
		// The User-Agent gets " gzip" appended, alongside the Accept-Encoding header that asks for
		// compressed bodies.
		request.setHeader("User-Agent", userAgent + " gzip");
		request.setHeader("Accept-Encoding", "gzip");

		if (headers != null) {
		
			for (final Iterator it = headers.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				request.setHeader((String)entry.getKey(), (String)entry.getValue());
			}
		}

		try {
			HttpResponse response = httpclient.execute(request);
			StatusLine statusLine = response.getStatusLine();

			// The semicolon keeps entries apart when one builder is reused across calls, for
			// example "HTTP/1.1 302 Found;HTTP/1.1 200 OK".
			if (requestResult.length() != 0) {
				requestResult.append(';');
			}
			requestResult.append(statusLine.toString());

			return response;
		} catch (final Exception e) {
			// On failure the exception text is recorded the same way and the exception is
			// rethrown, so the caller gets both the log entry and the error.
			if (requestResult.length() != 0) {
				requestResult.append(';');
			}
			requestResult.append("" + e);
			throw e;
		}
	}

	public static String requestText(final String url,
			final String content, final boolean put, final String userAgent)
			throws Exception {
		return requestText(url, content, put, userAgent,
				new StringBuilder(), false, null);
	}

	/**
	 * Returns null when the response has no entity. The status code is not checked, so an error
	 * page's body comes back as ordinary text.
	 */
	public static String requestText(final String url,
			final String content, final boolean put, final String userAgent,
			final StringBuilder requestResult, boolean zip,
			final Map<String, String> headers) throws Exception {
		ByteArrayOutputStream responseStream = new ByteArrayOutputStream(4096);
		try {
			byte[] buffer = new byte[4096];
			HttpResponse response = executeRequest(url, content, put,
					userAgent, requestResult, headers);
			if (response.getEntity() == null)
				return null;
			InputStream inputStream = response.getEntity().getContent();

			final Header contenEncoding = response
					.getFirstHeader("Content-Encoding");
			if (contenEncoding != null
					&& contenEncoding.getValue().equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					inputStream, 4096);
			// In zip mode every entry's bytes are concatenated in archive order, with no separator
			// between entries.
			if (zip) {
				ZipInputStream zipInputStream = new ZipInputStream(
						bufferedInputStream);
				try {
					while (zipInputStream.getNextEntry() != null) {
						int count;
						while ((count = zipInputStream.read(buffer)) != -1) {
							responseStream.write(buffer, 0, count);
						}
					}
				} finally {
					zipInputStream.close();
				}
			} else {
				try {
					int count;
					while ((count = bufferedInputStream.read(buffer)) != -1) {
						responseStream.write(buffer, 0, count);
					}
				} finally {
					bufferedInputStream.close();
				}
			}
		} finally {
			// Closing a ByteArrayOutputStream has no effect, so the toString below still reads the
			// collected bytes.
			responseStream.close();
		}
		return responseStream.toString("UTF-8");
	}

	public static JSONObject requestJson(final String url,
			final String content, final boolean put, final String userAgent)
			throws Exception {
		return requestJson(url, content, put, userAgent,
				new StringBuilder(), false);
	}
	public static JSONObject requestJson(final String url,
			final String content, final boolean put, final String userAgent,
			final StringBuilder requestResult, boolean zip) throws Exception {

		return requestJson(url, content, put, userAgent, requestResult, zip,
				null);
	}

	public static JSONObject requestJson(final String url,
			final String content, final boolean put, final String userAgent,
			final StringBuilder requestResult, boolean zip, final Map<String, String> headers)
			throws Exception {

		String results = requestText(url, content,
				put, userAgent, requestResult, zip, headers);

		// Text that is not a JSON object makes this constructor throw a JSONException to the
		// caller.
		return new JSONObject(results);
	}

	/**
	 * First tries an array, then wraps a single object, then wraps a string value. For example,
	 * {"k":{"a":1}} gives [{"a":1}], and a missing key gives an empty array.
	 */
	public static JSONArray getJsonArray(JSONObject json, String key) {
		try {
			return json.getJSONArray(key);
		} catch (Exception e) {
			try {
				JSONArray arr = new JSONArray();
				arr.put(json.getJSONObject(key));
				return arr;
			} catch (Exception e2) {
				try {
					JSONArray arr = new JSONArray();
					arr.put(json.getString(key));
					return arr;
				} catch (Exception e3) {
				}
			}
		}
		return new JSONArray();
	}

	/**
	 * A linear scan that returns the first element whose key equals the value. Any exception, such
	 * as an element without the key, ends the whole scan with null, even if a later element would
	 * match.
	 */
	public static JSONObject findJsonObject(JSONArray array, String key,
			String value) {
		final int len = array.length();
		try {

			for (int i = 0; i < len; i++) {
				if (array.getJSONObject(i).getString(key).equals(value)) {
					return array.getJSONObject(i);
				}
			}
		} catch (Exception ignore) {
		}
		return null;
	}

}
