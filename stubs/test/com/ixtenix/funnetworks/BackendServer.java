package com.ixtenix.funnetworks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The game's backend as a plain stand-in on the loopback address: answers each request the
 * network layer makes, with the grid JSON, the grid icon and the news and gallery zips (named by
 * their SHA-1) made here, their URLs pointing back at this server. Every request is recorded as
 * "METHOD uri body".
 */
public final class BackendServer {

	public final List<String> requests = new CopyOnWriteArrayList<>();
	public final String base;
	/** Status answered to reporting events (reportingUrl) and to the event tracker. */
	public volatile int reportStatus = 200;
	/** Extra grid JSON fields, e.g. "\"updateUrl\":\"...\"," (each with a trailing comma). */
	public volatile String extraGrid = "";
	/** Whether the grid carries a news item. */
	public volatile boolean news = true;
	/** How long the grid answer takes. */
	public volatile long gridDelayMs = 0;
	final HttpServer server;
	final byte[] newsZip, galleryZip, icon;
	public final String newsSha1, gallerySha1;

	/** Starts the server and points the game's backend setting (prefs "backendUrl") at it. */
	public static BackendServer start(Context context) throws Exception {
		BackendServer server = new BackendServer();
		context.getSharedPreferences("prefs", 0).edit().putString("backendUrl", server.base).commit();
		return server;
	}

	BackendServer() throws Exception {
		byte[] newsPage = "<html><body>news</body></html>".getBytes("UTF-8");
		newsSha1 = sha1(newsPage);
		newsZip = zip("index.html", newsPage);
		galleryZip = zip("index.html", "<html><body>gallery</body></html>".getBytes("UTF-8"));
		gallerySha1 = sha1(galleryZip);
		Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(255, 160, 0));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		icon = png.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The first recorded request containing text, or null. */
	public String find(String text) {
		for (String request : requests) {
			if (request.contains(text)) {
				return request;
			}
		}
		return null;
	}

	public boolean saw(String text) {
		return find(text) != null;
	}

	public String grid() {
		return "{\"reportingId\":\"r1\",\"reportingUrl\":\"" + base + "/report\",\"rateAppUrl\":\"market://details?id=rated\","
				+ "\"gridHtmlUrl\":\"" + base + "/grid/index.html?g=1\",\"buttonShopUrl\":\"" + base + "/shop/index.html?s=1\","
				+ "\"pnp\":\"" + base + "/push/register\",\"videoGalleryHtmlUrl\":\"" + base + "/vg/" + gallerySha1 + ".zip\","
				+ "\"activeEventGroups\":[\"ui\"],\"newsContainerSha1\":\"" + newsSha1 + "\"," + extraGrid
				+ "\"appGroups\":[{\"appGroupItems\":[{\"friendId\":\"com.ixtenix.talkingpierre\",\"gridButtonUrl\":\"" + base + "/img/icon60.png\"}]}]"
				+ (!news ? "}" : ",\"news\":{\"newsId\":\"n1\",\"fullScreenNewsHtmlUrl\":\"" + base + "/news/index.html?n=1\",\"timestamp\":"
				+ System.currentTimeMillis() + ",\"appId\":\"com.other.app\"}}");
	}

	void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8"));
		int status = 200;
		byte[] out = new byte[0];
		if (path.startsWith("/rest/talkingFriends/v2/Android") && path.contains("/check")) {
			out = "v2".getBytes();
		} else if (path.startsWith("/rest/talkingFriends/v2/Android")) {
			try {
				Thread.sleep(gridDelayMs);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			out = grid().getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "application/json");
		} else if (path.startsWith("/img/")) {
			out = icon;
		} else if (path.equals("/news/" + newsSha1 + ".zip")) {
			out = newsZip;
		} else if (path.equals("/vg/" + gallerySha1 + ".zip")) {
			out = galleryZip;
		} else if (path.startsWith("/rest/video-gallery/v1/videos")) {
			out = "{\"videos\":[{\"id\":\"v1\"}]}".getBytes();
		} else if (path.startsWith("/report/") || path.startsWith("/rest/data/")) {
			status = reportStatus;
		} else if (path.endsWith(".html")) {
			out = ("<html><body>" + path + "</body></html>").getBytes();
		}
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(out);
		}
	}

	static String sha1(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static byte[] zip(String name, byte[] content) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content);
			zip.closeEntry();
		}
		return out.toByteArray();
	}
}
