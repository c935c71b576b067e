package com.priberel.teacher.ui;

import android.webkit.WebView;

/**
 * Base of the screens that show a web page (BlankActivity, WorkcircleWeb): holds the page's
 * WebView, which the subclass finds in its layout and WebHelper sets up.
 */
public abstract class WebViewActivity extends BaseActivity {

	/**
	 * Null until the subclass assigns it from its layout.
	 */
	public WebView webView;

}
