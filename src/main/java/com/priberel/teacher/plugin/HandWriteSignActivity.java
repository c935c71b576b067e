/*
 * Lets the user draw a signature on a LinePathView and returns the saved image path to the caller
 * under the "path" extra. The image is saved to a new file under the user's cache directory, in
 * image/. The optional clip step saves first, hands that file to MainActivity, and on an OK result
 * returns the clipped path instead. Saving is refused until something has been drawn.
 */
package com.priberel.teacher.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welroza.clippic.MainActivity;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.widget.LinePathView;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

import java.io.IOException;

public class HandWriteSignActivity extends BaseActivity {

	private LinePathView lpv;

	/**
	 * Set by each save, cleared by clearClick, and replaced by the clip result before ok() returns
	 * it.
	 */
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handwrite_sign);
		((TextView) findViewById(R.id.txt_title)).setText("手绘签名");
		((Button) findViewById(R.id.btn_ok)).setText("确定");
		lpv = (LinePathView) findViewById(R.id.lpv);
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			this.finish();
		} else if (view.getId() == R.id.btn_ok) {
			if (lpv.getTouched()) {
				// onSave returns 0 on success and -1 on failure; after a failure the activity
				// stays open with a toast showing the error.
				if (onSave() == 0)
					ok();
			} else
				Toast.makeText(this, "您还没有设置签名!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 选择成功
	 */
	private void ok() {
		Utility.DebugMsg("-----path: " + path);

		Intent intent = new Intent();
		intent.putExtra("path", path);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * 保存
	 */
	private int onSave() {
		// A millisecond timestamp names each save, so saving again writes a new file rather than
		// overwriting the last one.
		path = app.getCurrentUser(false).getCacheDir() + "image/"
				+ System.currentTimeMillis() + ".timg";
		try {
			lpv.save(path);
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT)
					.show();
			return -1;
		}
	}

	/**
	 * 重试
	 */
	public void clearClick(View view) {
		lpv.clear();
		path = null;
	}

	/**
	 * 裁剪
	 */
	public void clipClick(View view) {
		if (!lpv.getTouched()) {
			Toast.makeText(this, "您还没有设置签名!", Toast.LENGTH_SHORT).show();
			return;
		}
		// The drawing has to be on disk first, because MainActivity receives only its path.
		if (onSave() == 0) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("path", path);
			CommonUtils.launchActivityForResult(this, intent,
					MediaHelper.ActivityRequestCode.ClipPhoto.value());
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if (resultCode == Activity.RESULT_OK
				&& requestCode == MediaHelper.ActivityRequestCode.ClipPhoto
						.value()) {
			// If the result has no "path" extra, nothing happens and the activity stays open.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (data != null && data.hasExtra("path")) {
						path = data.getExtras().getString("path");
						ok();
					}
				}
			}).start();
		}
	}
}
