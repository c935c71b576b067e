package com.priberel.teacher.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.priberel.teacher.util.SecurityHelper;
import com.priberel.teacher.util.Utility;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Helpers for WeChat pay and share: order parameters, their signature, the XML the pay API
 * exchanges and the thumbnail bytes of a shared page.
 */
public class WxUtil {

	/**
	 * PNG bytes of the bitmap, recycling it afterwards when asked.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// Recycling is safe at this point because the compressed bytes are already in the
			// stream.
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Seconds since the epoch.
	 */
	public static long genTimeStamp() {
		// Integer division drops the milliseconds: 1700000000999 becomes 1700000000.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Random 32-character string.
	 */
	public static String getNonceStr() {
		Random random = new Random();
		// The random part is 0 to 9999. nanoTime makes repeated calls differ; the lowercase MD5
		// hex gives the 32 characters.
		return SecurityHelper.EncryptMD5_L32(String.valueOf(random.nextInt(10000)) + System.nanoTime());
	}

	/**
	 * Order number from the current time and a random tail.
	 */
	public static String genOutTradNo() {
		Random random = new Random();
		return SecurityHelper.EncryptMD5_L32(String.valueOf(random.nextInt(10000)) + System.currentTimeMillis());
	}

	/**
	 * Pay signature: the parameters in the order given as "name=value&", then "key=" and the API
	 * key, MD5 in upper case. The callers add the parameters in name order.
	 */
	public static String getSign(List<NameValuePair> params) {
		// Nothing is sorted here, so the signature depends on the list order. For a=1, b=2 the
		// text is "a=1&b=2&key=" followed by the API key.
		StringBuilder sb = new StringBuilder();
		for (NameValuePair param : params) {
			sb.append(param.getName());
			sb.append('=');
			sb.append(param.getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append(WxConstants.API_KEY);
		return SecurityHelper.EncryptMD5_U32(sb.toString());
	}

	/**
	 * The parameters as the pay API's request XML.
	 */
	public static String toXml(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		sb.append("<xml>");
		for (NameValuePair param : params) {
			sb.append("<" + param.getName() + ">");
			sb.append(param.getValue());
			sb.append("</" + param.getName() + ">");
		}
		sb.append("</xml>");
		return sb.toString();
	}

	/**
	 * Element name to text of the children of the response's root element; null when the text is
	 * not XML.
	 */
	public static Map<String, String> decodeXml(String content) {
		try {
			Map<String, String> xml = new HashMap<String, String>();
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(content));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				// The root "xml" element is skipped. If a name repeats, its last value wins.
				// nextText throws on an element that holds other elements, and the method then
				// returns null.
				if (event == XmlPullParser.START_TAG && !"xml".equals(parser.getName())) {
					String name = parser.getName();
					xml.put(name, parser.nextText());
				}
				event = parser.next();
			}
			return xml;
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		return null;
	}

	/**
	 * The device's IPv4 address: the Wi-Fi address when connected by Wi-Fi, otherwise the first
	 * non-loopback address.
	 */
	public static String getLocalIpAddress(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null && wifiManager.isWifiEnabled()) {
				WifiInfo info = wifiManager.getConnectionInfo();
				// getIpAddress holds the first octet in the lowest byte: 0x0101A8C0 gives
				// 192.168.1.1.
				int ip = info == null ? 0 : info.getIpAddress();
				// 0 means Wi-Fi is on but has no address, so the interface scan runs instead.
				if (ip != 0) {
					return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
				}
			}
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		// This is reached when no non-loopback IPv4 address exists or the lookup threw.
		return "127.0.0.1";
	}

	/**
	 * POSTs the entity (a String holding the UTF-8 bytes as ISO-8859-1 characters, as the callers
	 * build it) and returns the response body, or null on failure.
	 */
	public static byte[] httpPost(String url, String entity) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml");
			OutputStream out = conn.getOutputStream();
			// ISO-8859-1 maps each character 0 to 255 to one byte, which turns the string back
			// into the original UTF-8 bytes. Any character above 255 would become '?'.
			out.write(entity.getBytes("ISO-8859-1"));
			out.close();
			// Any non-200 status gives null, and the body is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				body.write(buf, 0, len);
			}
			in.close();
			return body.toByteArray();
		} catch (Exception e) {
			Utility.DebugError(e);
			return null;
		} finally {
			if (conn != null) {
				// This runs on every path, including the early null returns.
				conn.disconnect();
			}
		}
	}
}
