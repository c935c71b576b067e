package com.priberel.teacher.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The app's WebView. Its input connection goes through plugin.BaseInputConnection, which hides
 * the soft keyboard when the page has turned it off (keyboardAble, set from JS through
 * WebAppInterface.SetKeyboardAble). jsQueue holds scripts waiting for the page, which fetches
 * them one at a time through WebAppInterface.GetJs.
 */
public class MeansWebview extends WebView {

	/**
	 * Queue of scripts for the page; get() takes the oldest one, or null when empty.
	 */
	public static class JsQueue extends ConcurrentLinkedQueue<String> {
		private static final long serialVersionUID = 1L;

		public String get() {
			// poll removes the script as it returns it, so each script is handed out once even
			// with concurrent callers.
			return poll();
		}
	}

	/**
	 * True by default: the keyboard shows until the page turns it off.
	 */
	public boolean keyboardAble = true;

	public final JsQueue jsQueue = new JsQueue();

	public MeansWebview(Context context) {
		super(context);
	}

	public MeansWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MeansWebview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection orig = super.onCreateInputConnection(outAttrs);
		// If the WebView offers no input connection, there is nothing to wrap, so null is passed
		// on.
		if (orig == null)
			return null;
		// The wrapper gets this view so it can check keyboardAble each time the keyboard is asked
		// for.
		return new BaseInputConnection(this, false, orig);
	}
}
