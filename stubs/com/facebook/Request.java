// Stands for the Facebook SDK's Request (plain stand-in of the graph API). A video upload needs an open
// session; it is sent over HTTP (POST <server>/me/videos, the file as the body, the parameters in the
// query) to the graph server whose address is the setting `serverUrl` (system property
// "facebook.graph.url"); with no server set, or a closed session, the request ends in an error response.
// Progress and completion reach the callback on the main thread.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface OnProgressCallback extends Callback {
		void onProgress(long current, long max);
	}

	/** Address of the graph server (no trailing slash needed). */
	public static volatile String serverUrl = System.getProperty("facebook.graph.url");

	private final Session session;
	private final String graphPath;
	private final File file;
	private final Callback callback;
	private final Bundle parameters = new Bundle();

	private Request(Session session, String graphPath, File file, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.file = file;
		this.callback = callback;
	}

	public static Request newUploadVideoRequest(Session session, File file, Callback callback)
			throws FileNotFoundException {
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException(String.valueOf(file));
		}
		// Parameters start empty; the SDK puts a descriptor of the file into them under the file's
		// name.
		return new Request(session, "me/videos", file, callback);
	}

	public final Bundle getParameters() {
		return parameters;
	}

	/**
	 * Returns nothing and runs on a new thread; the SDK returns the RequestAsyncTask that runs the
	 * request.
	 */
	public final void executeAsync() {
		new Thread("facebook request") {
			@Override
			public void run() {
				final Response response = execute();
				post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onCompleted(response);
						}
					}
				});
			}
		}.start();
	}

	private Response execute() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("Session is closed"));
		}
		String server = serverUrl;
		if (server == null || server.length() == 0) {
			return new Response(null, new FacebookRequestError("No Facebook server set"));
		}
		try {
			Uri.Builder uri = Uri.parse(server.replaceAll("/+$", "") + "/" + graphPath).buildUpon();
			for (String key : parameters.keySet()) {
				Object value = parameters.get(key);
				uri.appendQueryParameter(key, value == null ? "" : value.toString());
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "video/mp4");
			final long total = file.length();
			connection.setFixedLengthStreamingMode(total);
			OutputStream out = connection.getOutputStream();
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[64 * 1024];
				long sent = 0;
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					sent += n;
					progress(sent, total);
				}
			} finally {
				in.close();
				out.close();
			}
			int code = connection.getResponseCode();
			InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			String text = body == null ? "" : read(body);
			if (code >= 400) {
				return new Response(null, new FacebookRequestError("HTTP " + code + " " + text));
			}
			final JSONObject json = new JSONObject(text);
			return new Response(new GraphObject() {
				@Override
				public Object getProperty(String propertyName) {
					return json.opt(propertyName);
				}
			}, null);
		} catch (Exception e) {
			return new Response(null, new FacebookRequestError(String.valueOf(e.getMessage())));
		}
	}

	private void progress(final long current, final long max) {
		if (callback instanceof OnProgressCallback) {
			post(new Runnable() {
				@Override
				public void run() {
					((OnProgressCallback) callback).onProgress(current, max);
				}
			});
		}
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
