// Stand-in for the ExFilePicker library's ru.pelberia.exfilepicker.ExFilePickerActivity (a file browser
// screen with its own layouts and resources): a plain list of a folder's files built in code.
package ru.pelberia.exfilepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the folders and files of a folder, starting at external storage. A tap on a folder (or on
 * ".." for the parent) enters it and drops the selection; a tap on a file selects or deselects it.
 * With "OnlyOneItem" a new file replaces the selected one, otherwise up to "MaxSelectNumber" files
 * are selected. OK returns RESULT_OK with an ExFilePickerParcelObject of the folder and the selected
 * names; "EnableCancelButton" adds a Cancel button that returns RESULT_CANCELED. There is no grid
 * view ("ViewType") and no new-folder button ("DisableNewFolderButton").
 */
public class ExFilePickerActivity extends Activity {

	private boolean onlyOneItem;
	private int maxSelectNumber;
	private File dir;
	private final List<File> files = new ArrayList<File>();
	private final ArrayList<String> selected = new ArrayList<String>();
	private TextView tv_path;
	private FileAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		onlyOneItem = intent.getBooleanExtra("OnlyOneItem", false);
		maxSelectNumber = intent.getIntExtra("MaxSelectNumber", Integer.MAX_VALUE);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		tv_path = new TextView(this);
		root.addView(tv_path, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ListView listView = new ListView(this);
		adapter = new FileAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onFileClick(files.get(position));
			}
		});
		root.addView(listView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		if (intent.getBooleanExtra("EnableCancelButton", false)) {
			Button cancel = new Button(this);
			cancel.setText("Cancel");
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			buttons.addView(cancel, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onOkClick();
			}
		});
		buttons.addView(ok, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		openDir(Environment.getExternalStorageDirectory());
	}

	private void openDir(File newDir) {
		dir = newDir;
		selected.clear();
		files.clear();
		File parent = dir.getParentFile();
		if (parent != null) {
			files.add(parent);
		}
		File[] list = dir.listFiles();
		if (list != null) {
			Arrays.sort(list, new Comparator<File>() {

				@Override
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			files.addAll(Arrays.asList(list));
		}
		tv_path.setText(dir.getAbsolutePath());
		adapter.notifyDataSetChanged();
	}

	private void onFileClick(File file) {
		if (file.isDirectory()) {
			openDir(file);
			return;
		}
		String name = file.getName();
		if (selected.contains(name)) {
			selected.remove(name);
		} else if (onlyOneItem) {
			selected.clear();
			selected.add(name);
		} else if (selected.size() >= maxSelectNumber) {
			Toast.makeText(this, "最多只能选择" + maxSelectNumber + "个文件",
					Toast.LENGTH_SHORT).show();
		} else {
			selected.add(name);
		}
		adapter.notifyDataSetChanged();
	}

	private void onOkClick() {
		String path = dir.getAbsolutePath();
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		Intent data = new Intent();
		data.putExtra(ExFilePickerParcelObject.class.getCanonicalName(),
				new ExFilePickerParcelObject(path, new ArrayList<String>(selected), selected.size()));
		setResult(RESULT_OK, data);
		finish();
	}

	private class FileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = convertView instanceof TextView ? (TextView) convertView
					: new TextView(ExFilePickerActivity.this);
			tv.setPadding(24, 24, 24, 24);
			File file = files.get(position);
			if (position == 0 && file.equals(dir.getParentFile())) {
				tv.setText("..");
			} else if (file.isDirectory()) {
				tv.setText(file.getName() + File.separator);
			} else {
				tv.setText(file.getName());
			}
			tv.setBackgroundColor(!file.isDirectory() && selected.contains(file.getName())
					? Color.LTGRAY : Color.TRANSPARENT);
			return tv;
		}
	}
}
