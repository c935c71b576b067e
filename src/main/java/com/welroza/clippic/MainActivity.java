package com.welroza.clippic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.photoselector.R;
import com.welroza.view.ClipImageLayout;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crops the picture at the "path" extra (the first one when several are joined by "|") to the
 * square in the frame. OK saves the crop as a PNG in the cache directory and returns its path
 * under "path" with RESULT_OK; Back returns nothing.
 */
public class MainActivity extends Activity {

	private ClipImageLayout mClipImageLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_clip_image);

		((TextView) findViewById(R.id.txt_title)).setText("裁剪图片");
		Button btnOk = (Button) findViewById(R.id.btn_more);
		btnOk.setText("确定");
		btnOk.setVisibility(View.VISIBLE);

		String path = getIntent().getStringExtra("path");
		if (path != null && path.contains("|")) {
			// split takes a regex, so the "|" has to be escaped. A bare "|" matches the empty
			// string and would split between every character.
			path = path.split("\\|")[0];
		}
		mClipImageLayout = (ClipImageLayout) findViewById(R.id.clip_layout);
		mClipImageLayout.init(path);
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			finish();
		} else if (view.getId() == R.id.btn_more) {
			onClip();
		}
	}

	private void onClip() {
		Bitmap bitmap = mClipImageLayout.clip();
		// The millisecond stamp gives each crop its own file name in the cache directory.
		File file = new File(getCacheDir(), "clip_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the screen stays open and no result is set.
			Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("path", file.getAbsolutePath());
		setResult(RESULT_OK, intent);
		finish();
	}
}
