// Stand-in for the photoselector library's picture picker com.photoselector.ui.PhotoSelectorActivity (no registry
// serves that library), which util.MediaHelper starts by class name. It lists the device's pictures (the media store,
// else the Pictures and DCIM folders), or its videos for type "video", lets the user tick up to "key_max" of them
// and returns them in "photos" (ArrayList<PhotoModel>) with the "type" it was given. With "isCompress" a picture
// comes back as a smaller JPEG copy; a video comes back with a picture of it (Base64) as its thumbnail.
package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoSelectorActivity extends Activity {

	private final List<String> paths = new ArrayList<String>();
	private final List<String> selected = new ArrayList<String>();
	private int max;
	private boolean video;
	private Button btnOk;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		max = Math.max(1, getIntent().getIntExtra("key_max", 1));
		video = "video".equals(getIntent().getStringExtra("type"));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		Button btnBack = new Button(this);
		btnBack.setText("返回");
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = new TextView(this);
		title.setText(video ? "选择视频" : "选择图片");
		title.setGravity(Gravity.CENTER);
		btnOk = new Button(this);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ok();
			}
		});
		bar.addView(btnBack);
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(btnOk);
		root.addView(bar);

		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		adapter = new BaseAdapter() {
			public int getCount() {
				return paths.size();
			}

			public Object getItem(int position) {
				return paths.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(PhotoSelectorActivity.this);
				int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : 160;
				iv.setLayoutParams(new GridView.LayoutParams(size, size));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				String path = paths.get(position);
				iv.setImageBitmap(video ? ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
						: CommonUtils.OptimizeBitmap(path, size, size));
				iv.setPadding(4, 4, 4, 4);
				iv.setBackgroundColor(selected.contains(path) ? Color.parseColor("#0099ff") : Color.TRANSPARENT);
				return iv;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = paths.get(position);
				if (selected.contains(path)) {
					selected.remove(path);
				} else if (selected.size() < max) {
					selected.add(path);
				}
				showCount();
				adapter.notifyDataSetChanged();
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		load();
		showCount();
	}

	private void showCount() {
		btnOk.setText("确定(" + selected.size() + "/" + max + ")");
		btnOk.setEnabled(selected.size() > 0);
	}

	private void load() {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
					: MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns.DATA }, null, null,
					MediaStore.MediaColumns.DATE_ADDED + " desc");
			while (cursor != null && cursor.moveToNext()) {
				if (cursor.getString(0) != null && new File(cursor.getString(0)).exists())
					paths.add(cursor.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		if (paths.isEmpty()) {
			for (String dir : new String[] { Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM }) {
				File[] files = Environment.getExternalStoragePublicDirectory(dir).listFiles();
				if (files == null)
					continue;
				for (File f : files) {
					String name = f.getName().toLowerCase();
					if (f.isFile() && (video ? name.endsWith(".mp4") || name.endsWith(".3gp")
							: name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")))
						paths.add(f.getAbsolutePath());
				}
			}
		}
	}

	private void ok() {
		ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
		for (String path : selected) {
			PhotoModel photo = new PhotoModel(getIntent().getBooleanExtra("isCompress", false) ? compress(path) : path);
			if (video) {
				Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
				if (thumb != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
					photo.setThumbnail(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
				}
			}
			photos.add(photo);
		}
		Intent data = new Intent();
		data.putExtra("photos", photos);
		if (getIntent().hasExtra("type"))
			data.putExtra("type", getIntent().getStringExtra("type"));
		setResult(RESULT_OK, data);
		finish();
	}

	/** A JPEG copy of the picture at most 1280 pixels on a side, or the picture itself when that fails. */
	private String compress(String path) {
		try {
			Bitmap bitmap = CommonUtils.OptimizeBitmap(path, 1280, 1280);
			File file = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + "_" + new File(path).getName() + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return path;
		}
	}
}
