/*
 * Static helpers for UI chores: posting error-bar show and hide calls onto the main activity's
 * handler, showing and dismissing a progress dialog, repeatedly asking the input method to hide
 * the soft keyboard, widening a drawer's left drag edge by reflection, and tinting the status bar.
 * The methods keep no state between calls. The error-bar helpers depend on the application object
 * holding the main activity. showLoadingDialog returns the dialog that the caller later passes to
 * dismissLoadingDialog.
 */
package com.priberel.teacher.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.priberel.teacher.MeansApplication;

import java.lang.reflect.Field;

public class UIHelper {

	/**
	 * 显示错误信息
	 * @param msg
	 * @param app    全局任务下的
	 */
	public static void showErrorBar(final String msg, final MeansApplication app){
		// With no main activity registered on the application the message is dropped. Otherwise
		// the call is posted to that activity's handler, so it runs on the handler's thread
		// whatever thread the caller is on.
		if(app.mainActivity!=null){
			app.mainActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					app.mainActivity.showErrorBar(msg);
				}
			});
		}
	}

	/**
	 * 隐藏错误提示条
	 * @param app   全局
	 */
	public static void hideErrorBar(final MeansApplication app){
		// Same pattern as showErrorBar: nothing happens without a main activity, otherwise the
		// call is posted to its handler.
		if(app.mainActivity!=null){
			app.mainActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					app.mainActivity.hideErrorBar();
				}
			});
		}
	}

	/**
	 * 显示加载中框
	 * @param context
	 * @return
	 */
	public static ProgressDialog showLoadingDialog(Context context) {
		// Delegates with a fixed default loading message.
		return showLoadingDialog(context,"加载中，请稍候......");
	}

	/**
	 * 显示加载中框
	 * @param context
	 * @param msg 显示消息字符串
	 * @return
	 */
	public static ProgressDialog showLoadingDialog(Context context,String msg) {
		// Returns null when the Activity is finishing or when the constructor throws, so callers
		// must accept a null dialog, which dismissLoadingDialog ignores.
		ProgressDialog dialog = null;
		// 如果Activity已经结束，则不显示对话框
		if (context instanceof Activity && (context==null || ((Activity) context).isFinishing()))
			return null;

		try {
			dialog = new ProgressDialog(context);
			dialog.setMessage(msg);
			dialog.show();
		} catch (Exception e) {
			// If show throws, the already built dialog is still returned, but it is not showing.
			Utility.DebugError(e);
		}

		return dialog;
	}
	/**
	 * 隐藏键盘
	 * @param context
	 * @param handler
	 * @return
	 */
	public static void HideKeyboard(final Context context, final WebView webView, final Handler handler) {
		// A background thread makes up to count attempts to hide the soft input for the WebView's
		// window, 40 ms apart, and stops early once the input method reports RESULT_HIDDEN through
		// the receiver.
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// One-element array so the anonymous classes can share a mutable flag: resultHandler sets
		// it and the worker thread reads it.
		final boolean[] closed = { false };
		// 15 attempts with a 40 ms sleep before each one after the first give about 14 × 40 = 560
		// ms of retries.
		final int count = 15;

		// new Handler() binds to the calling thread's Looper, so HideKeyboard has to be called
		// from a thread that has one, such as the UI thread.
		final Handler resultHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				closed[0] = true;
				super.handleMessage(msg);
			}
		};

		final ResultReceiver receiver = new ResultReceiver(resultHandler) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == InputMethodManager.RESULT_HIDDEN) {
					Message msg=new Message();
					msg.arg1=resultCode;
					// handleMessage is called directly rather than sent, so the flag is set on the
					// thread running onReceiveResult, which is resultHandler's thread because the
					// receiver was built with it.
					resultHandler.handleMessage(msg);
				}
				super.onReceiveResult(resultCode, resultData);
			}

		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < count; i++) {
					// Checked before each attempt, so no further requests start once the keyboard
					// is reported hidden; the first attempt runs without a sleep.
					if (closed[0]) break;
					if(i>0){
						try {
							Thread.sleep(40);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// With no handler the hide request is issued from this worker thread;
					// otherwise it is posted and runs on the handler's thread. Posted requests can
					// queue up, so some may still run after closed is set.
					if (handler==null) {
						imm.hideSoftInputFromWindow(webView.getWindowToken(), 0, receiver);
					}else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								imm.hideSoftInputFromWindow(webView.getWindowToken(), 0, receiver);
							}
						});
					}
				}
			}
		}).start();
	}
	/**
	 * 关闭加载中框
	 * @param dialog 对话框
	 * @param context activity对象
	 * @return
	 */
	public static void dismissLoadingDialog(ProgressDialog dialog,Context context) {
		// Activity已经结束，则不关闭已经显示的对话框
		if (context instanceof Activity && (context==null || ((Activity) context).isFinishing()))
			return;
		// A null dialog, as returned by a failed showLoadingDialog, is ignored; a failing dismiss
		// is only logged.
		if (dialog == null) return;
		try {
			dialog.dismiss();
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}


    /**
     * Set the drawer's left edge size as a fraction of the display width
     * 设置抽屉拉起的有效区域
     * @param activity
     * @param drawer
     * @param displayWidthPercentage Fraction of the display width.
     */
    public static void SetDrawerLeftEdgeSize(Activity activity, DrawerLayout drawer, float displayWidthPercentage) {
        // Null inputs leave the drawer unchanged. The reflection failures caught below also leave
        // it unchanged, because the edge size is written only at the last step.
        if (activity == null || drawer == null) return;

        try {
            // find ViewDragHelper and set it accessible
            Field leftDraggerField = drawer.getClass().getDeclaredField("mLeftDragger");
            leftDraggerField.setAccessible(true);
            ViewDragHelper leftDragger = (ViewDragHelper) leftDraggerField.get(drawer);

            // find edge size and set  it accessible
            Field edgeSizeField = leftDragger.getClass().getDeclaredField("mEdgeSize");
            edgeSizeField.setAccessible(true);
            int edgeSize = edgeSizeField.getInt(leftDragger);
            // set new edge size, never smaller than the current one
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Example: on a 1080-pixel-wide display with displayWidthPercentage 0.3 the target is
            // (int)(1080 × 0.3) = 324 pixels, and it is written only if it exceeds the current
            // edge size.
            edgeSizeField.setInt(leftDragger, Math.max(edgeSize, (int) (metrics.widthPixels * displayWidthPercentage)));
        } catch (NoSuchFieldException ignore) {
        } catch (IllegalArgumentException ignore) {
        } catch (IllegalAccessException ignore) {
        }
    }

	/**
	 * Turns on status bar tinting with a fixed default color. The overload below takes the color
	 * string, which Color.parseColor must accept or it throws IllegalArgumentException.
	 */
	public static  void showStatusBar(Activity act){
		SystemBarTintManager tintManager = new SystemBarTintManager(act);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setTintColor(Color.parseColor("#192e72"));
	}

	public static  void showStatusBar(Activity act,String _color){
		SystemBarTintManager tintManager = new SystemBarTintManager(act);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setTintColor(Color.parseColor(_color));
	}

}
