/*
 * Location utilities: builds a configured Baidu LocationClient, fetches a weather page as text,
 * looks up a city code in the bundled city XML resource, and converts coordinates with Baidu's
 * CoordinateConverter. GetWeatherFromServer puts its code argument straight into the request URL
 * path.
 */
package com.priberel.teacher.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.priberel.teacher.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LocationHelper {

    /**
     * 获取定位客户端
     */
    public static LocationClient GetLocationClient(Context context, int span, boolean needAddress) {
        // The client uses the application context and is returned configured but not started.
        LocationClient client = new LocationClient(context.getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        // Battery-saving mode is chosen only when no address is wanted and the application is not
        // on the intranet; every other combination uses high accuracy.
        if (!needAddress && !Utility.GetApplication(context).isIntranet())
            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        else
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.SetIgnoreCacheException(false);
        // A span of 0 or less leaves the scan span at the library default.
        if (span > 0)
            option.setScanSpan(span);
        // Address data is requested whenever the application is not on the intranet, even if
        // needAddress is false.
        if (!Utility.GetApplication(context).isIntranet())
            option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
        client.setLocOption(option);
        return client;
    }

    public static String GetWeatherFromServer(String code)
            throws IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://m.weather.com.cn/atad/" + code + ".html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);

            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection.setRequestProperty("Charset", "utf-8");

            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.connect();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String result = "";
                String temp = "";
                // Line breaks are dropped while joining, the connection is disconnected in finally
                // even if reading throws, and I/O errors propagate to the caller.
                while ((temp = reader.readLine()) != null) {
                    result += temp;
                }
                reader.close();
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw e;
        }
    }

    public static String GetCityCode(Context context, String city) {
        XmlResourceParser xrp = context.getResources().getXml(R.xml.city);
        String city1 = null;
        try {
            // Walks every element of R.xml.city; for each d element whose d2 attribute equals
            // city, returns its d1 attribute, and no match or a parse error yields null.
            while (xrp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xrp.getEventType() == XmlPullParser.START_TAG && xrp.getName().equals("d")) {
                    city1 = xrp.getAttributeValue(null, "d1");
                    String city2 = xrp.getAttributeValue(null, "d2");
                    if (city.equals(city2))
                        return city1;
                }
                xrp.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 地理坐标转换
     */
    public static LatLng convertLocation(double longitude, double latitude, String type) {
        // LatLng takes latitude first, the reverse of this method's parameter order.
        LatLng sourceLatLng = new LatLng(latitude, longitude);
        CoordinateConverter converter = new CoordinateConverter();
        // An empty type or "android" marks the input as COMMON coordinates; any other type is
        // treated as GPS.
        if (TextUtils.isEmpty(type) || type.equals("android"))
            converter.from(CoordinateConverter.CoordType.COMMON);
        else
            converter.from(CoordinateConverter.CoordType.GPS);
        // sourceLatLng待转换坐标
        converter.coord(sourceLatLng);
        return converter.convert();
    }
}
