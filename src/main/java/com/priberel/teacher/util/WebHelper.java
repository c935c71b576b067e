/*
 * Sets up a WebView for the app's pages and reports loading to the hosting screen. InitWebView
 * turns on JavaScript, DOM storage and file access, exposes the two native bridge objects, and
 * installs clients that check the context's type on each event. BlankActivity gets progress,
 * loading, error-page and fullscreen-video calls, TaskmsgActivity gets status codes, and any other
 * context gets none. CallJs and clearCookies are separate entry points for an existing WebView or
 * context.
 */
package com.priberel.teacher.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priberel.teacher.plugin.WebAppInterface;
import com.priberel.teacher.plugin.WebInterface;
import com.priberel.teacher.ui.BlankActivity;
import com.priberel.teacher.ui.TaskmsgActivity;

/**
 * WebView的初始化与调用网页脚本。
 * 网页通过名为"WebInterface"的对象（plugin.WebInterface）调用本地功能，
 * 旧页面通过名为"WebAppInterface"的对象（plugin.WebAppInterface）。
 * 加载状态报告给所在的界面：BlankActivity显示进度条和错误页，
 * TaskmsgActivity收到onWebLoadingStatus(状态, 进度)，状态2为完成，-1为失败。
 */
public class WebHelper {
	/** 网页中本地接口对象的名称 */
	public static final String JS_INTERFACE_NAME = "WebInterface";
	/** 旧网页中本地接口对象的名称 */
	public static final String JS_APP_INTERFACE_NAME = "WebAppInterface";

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public static void InitWebView(final WebView webView, final Context context) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		if (Build.VERSION.SDK_INT >= 21) {
			// Lets HTTPS pages load some HTTP subresources, matching a browser's compatibility
			// behavior.
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		// Each WebView gets its own bridge instances bound to this context and view.
		webView.addJavascriptInterface(new WebInterface(context, webView), JS_INTERFACE_NAME);
		webView.addJavascriptInterface(new WebAppInterface(context, webView), JS_APP_INTERFACE_NAME);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load web and file URLs itself.
				if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
					return false;
				}
				// tel:、mailto:、sms:等交给系统处理
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// The context may not be an activity, and starting an activity from such a
					// context needs NEW_TASK.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} catch (Exception e) {
					Utility.DebugError(e);
				}
				// Returning true stops the WebView from loading the scheme, even when no app
				// handled it and the exception was only logged.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (context instanceof BlankActivity) {
					((BlankActivity) context).showLoading();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (context instanceof BlankActivity) {
					((BlankActivity) context).hideLoading();
				} else if (context instanceof TaskmsgActivity) {
					((TaskmsgActivity) context).onWebLoadingStatus(2, 100);
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Passes the load progress reached when the failure occurred.
				onLoadError(context, view.getProgress());
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Only main-frame failures count on API 23 and later, so a broken image or script
				// does not replace the page with the error page.
				if (Build.VERSION.SDK_INT >= 23) {
					// 只处理主页面的错误，旧版本由上面的方法处理
					if (request.isForMainFrame()) {
						onLoadError(context, view.getProgress());
					}
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (context instanceof BlankActivity) {
					((BlankActivity) context).progress(newProgress);
				}
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// Fullscreen video is shown only inside BlankActivity; elsewhere the request is
				// dismissed at once through the callback so the page does not wait on it.
				if (context instanceof BlankActivity) {
					((BlankActivity) context).onCustomView(view, callback, true);
				} else {
					callback.onCustomViewHidden();
				}
			}

			@Override
			public void onHideCustomView() {
				if (context instanceof BlankActivity) {
					((BlankActivity) context).onCustomView(null, null, false);
				}
			}
		});
	}

	private static void onLoadError(Context context, int progress) {
		if (context instanceof BlankActivity) {
			((BlankActivity) context).hideLoading();
			((BlankActivity) context).errPage();
		} else if (context instanceof TaskmsgActivity) {
			((TaskmsgActivity) context).onWebLoadingStatus(-1, progress);
		}
	}

	/**
	 * 在网页中执行脚本，可在任意线程调用
	 * @param webView 网页
	 * @param js 脚本，如"callback('value')"
	 */
	public static void CallJs(final WebView webView, final String js) {
		if (webView == null || js == null) {
			return;
		}
		// WebView methods must run on its UI thread, so the script is posted there; this lets
		// bridge or worker threads call CallJs.
		webView.post(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= 19) {
					// evaluateJavascript exists from API 19; older versions run the script through
					// a javascript: URL.
					webView.evaluateJavascript(js, null);
				} else {
					webView.loadUrl("javascript:" + js);
				}
			}
		});
	}

	/**
	 * 清除网页的所有Cookie
	 */
	@SuppressWarnings("deprecation")
	public static void clearCookies(Context context) {
		CookieManager cookieManager = CookieManager.getInstance();
		// From API 21 removal and flush go through CookieManager; earlier versions need
		// CookieSyncManager created and synced to persist the removal.
		if (Build.VERSION.SDK_INT >= 21) {
			cookieManager.removeAllCookies(null);
			cookieManager.flush();
		} else {
			CookieSyncManager.createInstance(context);
			cookieManager.removeAllCookie();
			CookieSyncManager.getInstance().sync();
		}
	}
}
