/*
 * Stand-in for the two Baidu map web APIs that the chat's location messages call
 * (ui/chat/ChattingListAdapter): GET http://api.map.baidu.com/geocoder/v2/?location=lat,lng&output=json
 * answers {status, result:{location:{lng,lat}, formatted_address}} with the address of the nearest
 * place of the seed's "chat"."places", and GET /staticimage?width=W&height=H&center=lng,lat answers a
 * plain W x H PNG with a marker in the middle. It listens on 127.0.0.1:80; the JVM reaches it under
 * the name api.map.baidu.com through a hosts file (-Djdk.net.hosts.file=stubs/hosts).
 */
package stubs.server;

import static stubs.server.Store.list;
import static stubs.server.Store.map;
import static stubs.server.Store.reply;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class BaiduStandIn {
	public static final int PORT = 80;
	private static HttpServer server;

	/** Starts the stand-in once per JVM; where port 80 cannot be had the location's address stays hidden. */
	public static synchronized void start(final Store store) {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		} catch (IOException e) {
			System.err.println("Baidu map stand-in not started: " + e);
			return;
		}
		server.createContext("/geocoder/v2/", ex -> geocoder(store, ex));
		server.createContext("/staticimage", BaiduStandIn::staticImage);
		server.start();
	}

	/**
	 * Unlike Baidu's lookup of the real address, this gives the address of the nearest seeded
	 * place, however far away, and no address parts.
	 */
	private static void geocoder(Store store, HttpExchange ex) throws IOException {
		String[] latLng = String.valueOf(query(ex).get("location")).split(",");
		Map<String, Object> ret;
		try {
			double lat = Double.parseDouble(latLng[0]), lng = Double.parseDouble(latLng[1]);
			Map<String, Object> best = null;
			double bestDistance = Double.MAX_VALUE;
			synchronized (store) {
				for (Object o : list(map(store.values.get("chat")).get("places"))) {
					Map<String, Object> p = map(o);
					double d = Math.pow(((Number) p.get("lat")).doubleValue() - lat, 2) + Math.pow(((Number) p.get("lng")).doubleValue() - lng, 2);
					if (d < bestDistance) {
						bestDistance = d;
						best = p;
					}
				}
			}
			ret = best == null ? reply("status", 1, "message", "no result")
					: reply("status", 0, "result", reply("location", reply("lng", lng, "lat", lat), "formatted_address", best.get("formatted_address")));
		} catch (RuntimeException e) {
			ret = reply("status", 2, "message", "参数错误");
		}
		send(ex, "application/json; charset=utf-8", Store.GSON.toJson(ret).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Unlike Baidu's map, this is a flat image with a red dot, and center is ignored.
	 */
	private static void staticImage(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		int w = size(q.get("width")), h = size(q.get("height"));
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xe8, 0xf0, 0xe0));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.RED);
		int r = Math.max(3, Math.min(w, h) / 12);
		g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		send(ex, "image/png", out.toByteArray());
	}

	private static int size(String value) {
		try {
			return Math.max(1, Math.min(1024, Integer.parseInt(value)));
		} catch (RuntimeException e) {
			return 300;
		}
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return q;
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
