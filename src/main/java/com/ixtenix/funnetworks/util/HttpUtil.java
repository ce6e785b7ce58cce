package com.ixtenix.funnetworks.util;

import com.ixtenix.funnetworks.FunNetworks;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * One request on a shared HttpClient: GET without a body, else a form POST of the body.
 */
public final class HttpUtil {

	private HttpUtil() {
	}

	/**
	 * Returns the response body (null when there is none); an HTTP error status throws.
	 */
	public static String sendRequest(String url, String body, HttpClient client) throws Exception {
		HttpUriRequest request;
		if (body == null) {
			request = new HttpGet(url);
		} else {
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(body, "UTF-8"));
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			request = post;
		}
		if (FunNetworks.getClientId() != null) {
			request.setHeader("User-Agent", FunNetworks.getClientId());
		}
		HttpResponse response = client.execute(request);
		HttpEntity entity = response.getEntity();
		String text = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			throw new java.io.IOException(url + ": " + response.getStatusLine());
		}
		return text;
	}
}
