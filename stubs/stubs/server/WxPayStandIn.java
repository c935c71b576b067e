/*
 * Stand-in for WeChat's pay server (api.mch.weixin.qq.com), reached by the JVM through the hosts file
 * (-Djdk.net.hosts.file=stubs/hosts) on 127.0.0.1:443 over TLS with the self-signed key in stubs/wxpay-standin.p12
 * (password "standin"), which only a test trusts. POST /pay/unifiedorder takes the XML order and keeps it in
 * `orders`; a signed order gets a prepay id, one without a sign is refused. It never reports a payment.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class WxPayStandIn {
	public static final int PORT = 443;
	public static final String KEYSTORE = "stubs/wxpay-standin.p12";
	public final List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
	private final HttpsServer server;

	public WxPayStandIn() throws Exception {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context()));
		server.createContext("/pay/unifiedorder", this::unifiedOrder);
		server.start();
	}

	/** An SSL context that holds the stand-in's key and trusts only it: the server uses it, and so may a test. */
	public static SSLContext context() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		km.init(keys, "standin".toCharArray());
		TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tm.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
		return ssl;
	}

	public void stop() {
		server.stop(0);
	}

	private void unifiedOrder(HttpExchange ex) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		Map<String, String> order = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(new String(body.toByteArray(), StandardCharsets.UTF_8));
		while (m.find())
			order.put(m.group(1), m.group(2));
		String answer;
		synchronized (orders) {
			orders.add(order);
		}
		// Only the presence of sign and out_trade_no is checked here, whereas WeChat's pay server
		// also verifies the signature against the merchant key and refuses an order whose sign
		// does not match.
		if (order.get("sign") == null || order.get("out_trade_no") == null) {
			answer = "<xml><return_code>FAIL</return_code><return_msg>签名错误</return_msg></xml>";
		} else {
			answer = "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><prepay_id>wx"
					+ order.get("out_trade_no") + "</prepay_id><nonce_str>" + UUID.randomUUID().toString().replace("-", "")
					+ "</nonce_str><trade_type>" + order.get("trade_type") + "</trade_type></xml>";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
