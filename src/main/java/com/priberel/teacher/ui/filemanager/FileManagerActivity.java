/*
 * Shows a menu of file sources and hands the picked file paths back to the caller. The caller's
 * intent extras set single or multiple choice, whether folders may be created and a maximum count
 * (default 9), and each source button passes these limits on to a child activity. onActivityResult
 * acts only on RESULT_OK: category and net-disk results are forwarded unchanged, while
 * native-picker and photo-selector results are turned into a list of path strings under "data". In
 * every handled case the menu then finishes.
 */
package com.priberel.teacher.ui.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.netdisc.SelectDiskFileActivity;
import com.priberel.teacher.util.MediaHelper;
import com.photoselector.model.PhotoModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelberia.exfilepicker.ExFilePickerActivity;
import ru.pelberia.exfilepicker.ExFilePickerParcelObject;

public class FileManagerActivity extends BaseActivity {

	private LinearLayout ll_netdisk;
	private boolean allowMultiple;// 是否允许多选
	private boolean allowCreateDir;// 是否允许创建文件夹
	private int maxSelectNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filemanager_activity);

		ll_netdisk = (LinearLayout) findViewById(R.id.ll_netdisk);
		Intent intent = getIntent();
		allowMultiple = intent.getBooleanExtra("allowMultiple", false);
		allowCreateDir = intent.getBooleanExtra("allowCreateDir", false);
		maxSelectNum = intent.getIntExtra("maxNumber", 9);

		// Only the presence of the extra counts, so even a false value shows the net-disk row.
		if (intent.hasExtra("showNetdisk")) {
			ll_netdisk.setVisibility(View.VISIBLE);
		} else {
			ll_netdisk.setVisibility(View.GONE);
		}
	}

	public void onToolButtonClick(View view) {
		finish();
	}

	public void onImgClick(View view) {
		// With multiple choice off, the photo selector limit is forced to 1, whatever maxSelectNum
		// says.
		MediaHelper.SelectorPhoto(this,
				allowMultiple ? maxSelectNum : 1, true);
	}

	public void onAudioClick(View view) {
		onSort("音频");
	}

	public void onVideoClick(View view) {
		onSort("视频");
	}

	public void onDocClick(View view) {
		onSort("文档");
	}

	public void onInstallClick(View view) {
		onSort("安装包");
	}

	public void onCompressClick(View view) {
		onSort("压缩包");
	}

	public void onOtherClick(View view) {
		onSort("其他");
	}

	public void onNetDiskClick(View view) {

		Intent intent = new Intent(this, SelectDiskFileActivity.class);
		intent.putExtra("type", "selectFile");
		intent.putExtra("maxNumber", maxSelectNum);
		intent.putExtra("allowMultiple", allowMultiple);
		// Request code 1000 is shared with onSort, so net-disk and category results go through the
		// same pass-through branch in onActivityResult.
		startActivityForResult(intent, 1000);
	}

	public void onNativeClick(View view) {
		Intent intent = new Intent(this, ExFilePickerActivity.class);
		intent.putExtra("ViewType", 1);
		// The picker's flags are phrased negatively, so both settings are inverted here.
		intent.putExtra("DisableNewFolderButton", !allowCreateDir);
		intent.putExtra("OnlyOneItem", !allowMultiple);
		intent.putExtra("MaxSelectNumber", maxSelectNum);
		intent.putExtra("EnableCancelButton", true);
		startActivityForResult(intent,
				MediaHelper.ActivityRequestCode.FilesSelector.value());
	}

	/**
	 * The title is sent as "type", which SortFileActivity uses both as its screen title and to
	 * choose the extension list.
	 */
	private void onSort(String title) {
		Intent intent = new Intent(this, SortFileActivity.class);
		intent.putExtra("type", title);
		intent.putExtra("MaxSelectNumber", maxSelectNum);
		intent.putExtra("OnlyOneItem", !allowMultiple);
		startActivityForResult(intent, 1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// A cancelled or failed child leaves this menu open, so the user can try another source.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1000) {
				if (data != null) {
					setResult(RESULT_OK, data);
					finish();
				}
			} else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
				if (data != null) {
					ExFilePickerParcelObject object = (ExFilePickerParcelObject) data
							.getParcelableExtra(ExFilePickerParcelObject.class
									.getCanonicalName());
					// Nothing is returned when the picker reports zero items, and the menu stays
					// open.
					if (object.count > 0) {
						List<String> ss = new ArrayList<String>();
						for (int i = 0; i < object.count; i++) {
							// Each full path is the picker's directory path joined to the name by
							// plain concatenation, with no separator added here.
							ss.add(object.path + object.names.get(i));
						}
						Intent datai = new Intent();
						datai.putExtra("data", (Serializable) ss);
						setResult(RESULT_OK, datai);
						finish();
					}
				}
			} else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
				if (data.getExtras() == null)
					return;
				@SuppressWarnings("unchecked")
				List<PhotoModel> result = (List<PhotoModel>) data.getExtras()
						.getSerializable("photos");
				// A missing or empty photo list returns without finishing.
				if (null == result || result.isEmpty())
					return;

				List<String> paths = new ArrayList<String>();
				for (PhotoModel item : result) {
					paths.add(item.getOriginalPath());
				}
				Intent datai = new Intent();
				datai.putExtra("data", (Serializable) paths);
				setResult(RESULT_OK, datai);
				finish();
			}
		}
	}

	@Override
	public void onBackKey() {
		finish();
	}
}
