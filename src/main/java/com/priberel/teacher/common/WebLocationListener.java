/*
 * Handles one location result requested by a web page. It dismisses the waiting dialog on the UI
 * thread and checks the fix. A valid fix goes to the page's callback function as Location JSON; a
 * failure shows a toast. The location client is stopped after the result in every case, success or
 * not.
 */
package com.priberel.teacher.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.priberel.teacher.bean.Location;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WebHelper;

/**
 * 网页请求的一次定位：收到有效位置后以Location的JSON调用网页的回调函数，然后停止定位
 */
public class WebLocationListener implements BDLocationListener {
	private LocationClient client;
	private WebView webView;
	private String callback;
	private Handler handler;
	private ProgressDialog pd;
	private Context context;

	/**
	 * @param client 定位客户端，收到结果后停止
	 * @param webView 回调所在的网页
	 * @param callback 回调函数名
	 * @param handler UI线程Handler
	 * @param pd 等待框，可为null
	 * @param context 上下文
	 */
	public WebLocationListener(LocationClient client, WebView webView, String callback, Handler handler,
			ProgressDialog pd, Context context) {
		this.client = client;
		this.webView = webView;
		this.callback = callback;
		this.handler = handler;
		this.pd = pd;
		this.context = context;
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		try {
			// The dismissal is posted through the handler because the dialog belongs to the UI
			// thread.
			if (pd != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						UIHelper.dismissLoadingDialog(pd, context);
					}
				});
			}
			// Both coordinates equal to Double.MIN_VALUE, or both equal to 0, count as no fix. The
			// message text, code prefix included, is what the toast shows.
			if ((location.getLatitude() == Double.MIN_VALUE && location.getLongitude() == Double.MIN_VALUE)
					|| (location.getLatitude() == 0 && location.getLongitude() == 0)) {
				throw new Exception("0,位置返回结果无效");
			}
			int locType = location.getLocType();
			// Only GPS, network, offline and cached fixes are accepted; any other type fails with
			// code 1.
			if (locType != BDLocation.TypeGpsLocation && locType != BDLocation.TypeNetWorkLocation
					&& locType != BDLocation.TypeOffLineLocation && locType != BDLocation.TypeCacheLocation) {
				throw new Exception("1,位置信息类型无效");
			}
			Location result = new Location();
			result.initFromBDLocation(location);
			// With callback "onLoc", the page runs onLoc({...}); with the name, address, latitude
			// and longitude as Gson writes them.
			WebHelper.CallJs(webView, callback + "(" + Utility.CreateGson().toJson(result) + ");");
		} catch (final Exception e) {
			// The toast also goes through the UI-thread handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "获取位置信息失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		} finally {
			try {
				// Stopping sits in finally, so even a failed check ends the request. A failure to
				// stop is only logged.
				client.stop();
			} catch (Exception e) {
				Utility.DebugError(e);
			}
		}
	}
}
