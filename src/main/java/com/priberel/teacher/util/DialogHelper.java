/*
 * Builds the app's AlertDialog and ProgressDialog variants. Static methods take a context per
 * call, while instance methods rely on what the chosen constructor set, so the constructor must
 * match the method used. The waiting dialog is a single static ProgressDialog: each dialogLoading
 * closes any earlier one first, and dismissLoading closes it from any thread by moving the work to
 * the main thread. Menus, confirm boxes and progress dialogs report the user's choice back through
 * the small listener interfaces at the end.
 */
package com.priberel.teacher.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.audio.VoicePlayListener;

import java.io.File;
import java.util.Calendar;

/**
 * 对话框：等待框、提示框、确认框、菜单列表、进度框。
 * 实例方法使用构造时给出的内容：菜单项（showDialog、showChoiceDialog）、
 * 确认内容（showDelDialog）或按钮文字（AlertDialog）。
 */
public class DialogHelper {
	/**
	 * At most one waiting dialog is held here; these methods only touch it on the main thread, and
	 * it is set back to null after closing or after a failed show.
	 */
	private static ProgressDialog loadingDialog;

	/**
	 * Left null by the two-text constructor; with that form only the instance AlertDialog, which
	 * takes its own context, can be used.
	 */
	private Context context;
	/** 单项菜单的文字或确认框的内容 */
	private String msg;
	/** 两项菜单 */
	private String[] choiceItems;
	/**
	 * Button texts for the instance AlertDialog; the two-text constructor replaces them.
	 */
	private String positiveText = "确定";
	private String negativeText = "取消";
	/**
	 * Label for the date row of the date menu; null shows an empty label.
	 */
	private String dialogTitle;

	public DialogHelper(Context context) {
		this.context = context;
	}

	/**
	 * @param msg showDialog时为菜单项文字，showDelDialog时为确认内容（null时为"确定要删除吗?"）
	 */
	public DialogHelper(Context context, String msg) {
		this.context = context;
		this.msg = msg;
	}

	/**
	 * 两项菜单，用于showChoiceDialog
	 */
	public DialogHelper(Context context, String firstItem, String secondItem) {
		this.context = context;
		this.choiceItems = new String[] { firstItem, secondItem };
	}

	/**
	 * 指定确认框的按钮文字，用于AlertDialog(context, message, okListener, cancelListener)
	 */
	public DialogHelper(String positiveText, String negativeText) {
		this.positiveText = positiveText;
		this.negativeText = negativeText;
	}

	// ---------------- 等待框 ----------------

	/**
	 * 显示等待框（同时只有一个），用dismissLoading关闭
	 * @param handler UI线程的Handler，不在UI线程调用时经它显示
	 */
	public static void dialogLoading(Handler handler, final Context context, final String message) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				// Closing first keeps a single waiting dialog even when calls overlap.
				closeLoading();
				try {
					loadingDialog = new ProgressDialog(context);
					loadingDialog.setMessage(message);
					loadingDialog.setCancelable(false);
					loadingDialog.show();
				} catch (Exception e) {
					Utility.DebugError(e);
					// A failed show records no dialog, so a later dismiss has nothing stale to
					// close.
					loadingDialog = null;
				}
			}
		};
		// On the main thread it shows at once; from another thread handler must be non-null and
		// bound to the main looper, where the dialog is shown.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			handler.post(show);
		}
	}

	/**
	 * 关闭dialogLoading显示的等待框
	 */
	public static void dismissLoading() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			closeLoading();
		} else {
			// A main-looper handler is made here, so callers of dismissLoading need none.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					closeLoading();
				}
			});
		}
	}

	private static void closeLoading() {
		if (loadingDialog != null) {
			try {
				// Any exception from dismiss is only logged, and the field is cleared either way.
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			} catch (Exception e) {
				Utility.DebugError(e);
			}
			loadingDialog = null;
		}
	}

	/**
	 * 显示一个等待框，由调用方关闭
	 */
	public static ProgressDialog showDialog(Context context, String message, boolean cancelable) {
		// Not kept in loadingDialog, so dismissLoading leaves it open; the caller closes the
		// returned dialog.
		ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage(message);
		pd.setCancelable(cancelable);
		pd.show();
		return pd;
	}

	// ---------------- 提示框与确认框 ----------------

	/**
	 * 提示框，只有"确定"按钮
	 * @param title 标题，可为null
	 */
	public static void AlertDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		// A null listener makes the button just close the dialog.
		builder.setMessage(message).setPositiveButton("确定", null).show();
	}

	/**
	 * 提示框
	 * @param showCancel 是否有"取消"按钮
	 * @param okListener "确定"的处理，可为null
	 */
	public static void AlertDialog(Context context, String message, boolean showCancel,
			DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message).setPositiveButton("确定", okListener);
		if (showCancel) {
			builder.setNegativeButton("取消", null);
		}
		builder.show();
	}

	/**
	 * 确认框，"确定"时执行okListener
	 */
	public static void AlertDialog(Context context, String message, DialogInterface.OnClickListener okListener) {
		// Always adds the Cancel button.
		AlertDialog(context, message, true, okListener);
	}

	/**
	 * 带标题的确认框，"确定"时执行okListener
	 */
	public static void AlertDialog(Context context, String title, String message,
			DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", okListener).setNegativeButton("取消", null).show();
	}

	/**
	 * 输入框，"确定"时把输入的文字交给okListener
	 * @param title 标题
	 * @param cancelListener "取消"的处理，可为null
	 */
	public static void AlertDialog(Context context, String title, final OnOKListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		// A new EditText is made per call and read only when OK is pressed; an empty field passes
		// an empty string.
		final EditText editText = new EditText(context);
		new AlertDialog.Builder(context).setTitle(title).setView(editText)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (okListener != null) {
							okListener.onText(editText.getText().toString());
						}
					}
				}).setNegativeButton("取消", cancelListener).show();
	}

	/**
	 * 确认框，按钮文字为构造时给出的文字（默认"确定"、"取消"）
	 */
	public void AlertDialog(Context context, String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(positiveText, okListener)
				.setNegativeButton(negativeText, cancelListener).show();
	}

	/**
	 * 播放录音的对话框，关闭对话框即停止播放，播放完自动关闭
	 * @param mode 播放方式，同MediaHelper.PlayVoiceFile
	 */
	public static void DialogAudio(final Context context, String audioPath, int mode) {
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("播放录音")
				.setMessage(new File(audioPath).getName())
				.setNegativeButton("停止", null)
				.create();
		// Stopping in the dismiss listener covers the Stop button, the back key and the finish
		// callback alike.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				MediaHelper.StopVoicePlay(context);
			}
		});
		dialog.show();
		// Playing after show means even an immediate finish still finds the dialog showing and
		// closes it.
		MediaHelper.PlayVoiceFile(audioPath, mode, context, new VoicePlayListener() {
			@Override
			public void onFinish(String text) {
				// Skips the dismiss when the user has already closed the dialog.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}

	// ---------------- 菜单 ----------------

	/**
	 * 单项菜单（菜单项为构造时的msg）
	 */
	public void showDialog(final OnDialogListener listener) {
		new AlertDialog.Builder(context).setItems(new String[] { msg }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener is called without a null check, so one must be given.
				listener.onClick();
			}
		}).show();
	}

	/**
	 * 两项菜单（构造时给出的两项）
	 */
	public void showChoiceDialog(final OnChoiceDialogListener listener) {
		// choiceItems is set only by the three-argument constructor; the listener gets 0 or 1.
		showDialogList(choiceItems, listener);
	}

	/**
	 * 删除等操作的确认框，内容为构造时的msg
	 */
	public void showDelDialog(final OnDialogListener listener) {
		new AlertDialog.Builder(context).setMessage(msg == null ? "确定要删除吗?" : msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onClick();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 菜单列表
	 */
	public void showDialogList(String[] items, final OnChoiceDialogListener listener) {
		new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into items.
				listener.onClick(which);
			}
		}).show();
	}

	/**
	 * 设置showDialogList(items, OnDialogTitleListener)顶部日期项的名称
	 */
	public void setDialogTitle(String title) {
		this.dialogTitle = title;
	}

	/**
	 * 顶部带日期选择项（名称见setDialogTitle）的菜单列表。选定日期（yyyy-MM-dd）时调用onText，
	 * 点菜单项时调用onClick，对话框由调用方关闭
	 */
	public void showDialogList(String[] items, final OnDialogTitleListener listener) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = DensityHelper.dip2px(context, 16);

		final String label = dialogTitle == null ? "" : dialogTitle;
		final TextView tvDate = new TextView(context);
		tvDate.setPadding(padding, padding, padding, padding);
		tvDate.setTextSize(16);
		// Before any date is chosen the row reads the label followed by 不限.
		tvDate.setText(label + "：不限");
		layout.addView(tvDate);

		ListView listView = new ListView(context);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
		layout.addView(listView);

		// Created but not shown yet, so the item listener below can hand this dialog to the
		// caller, who decides when to close it.
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).create();
		tvDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on today each time, not on a date chosen earlier.
				Calendar cal = Calendar.getInstance();
				new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						// DatePicker counts months from 0, hence month + 1: month 0 and day 5 end
						// in "-01-05".
						String date = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth);
						tvDate.setText(label + "：" + date);
						// The menu stays open after a date is set; only onText is called.
						listener.onText(date);
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the index into items.
				listener.onClick(position, dialog);
			}
		});
		dialog.show();
	}

	/**
	 * 每项前带文件夹图标的菜单列表
	 */
	public void showDialogWithImgList(String[] items, final OnChoiceDialogListener listener) {
		final int padding = DensityHelper.dip2px(context, 8);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				// Set on every getView call because a row view may be reused.
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder, 0, 0, 0);
				tv.setCompoundDrawablePadding(padding);
				return tv;
			}
		};
		new AlertDialog.Builder(context).setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onClick(which);
			}
		}).show();
	}

	// ---------------- 进度框 ----------------

	/**
	 * 上传/下载进度框（0~100），用setProgress更新
	 * @param title 标题
	 * @param message 说明，为空时不显示
	 * @param showCancel 是否有"取消"按钮，点击时交给listener处理
	 */
	public ProgressDialog uploadDialog(String title, String message, boolean showCancel,
			final OnProgressDialogListener listener) {
		ProgressDialog pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setTitle(title);
		if (!TextUtils.isEmpty(message)) {
			pd.setMessage(message);
		}
		// Progress runs from 0 to 100, so callers pass a percentage to setProgress.
		pd.setMax(100);
		// Back and outside touches do not close it, so the Cancel button is the user's only way
		// out.
		pd.setCancelable(false);
		if (showCancel) {
			pd.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With a null listener the button only closes the dialog.
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
		}
		pd.show();
		return pd;
	}

	// ---------------- 回调 ----------------

	/** 单项菜单或确认框的回调 */
	public interface OnDialogListener {
		void onClick();
	}

	/** 菜单列表的回调，which为所选的序号 */
	public interface OnChoiceDialogListener {
		void onClick(int which);
	}

	/** 带日期项的菜单列表的回调 */
	public interface OnDialogTitleListener {
		void onText(String text);

		/**
		 * dialog is the open menu, handed over so the listener can dismiss it.
		 */
		void onClick(int which, AlertDialog dialog);
	}

	/** 进度框"取消"的回调 */
	public interface OnProgressDialogListener {
		void onClick(DialogInterface dialog, int which);
	}

	/** 输入框"确定"的回调 */
	public interface OnOKListener {
		void onText(String text);
	}
}
