/*
 * Lists device files of one category and returns the chosen paths. A worker thread fetches the
 * paths from FileUtils, and runnables posted to the main-thread handler show the loading dialog,
 * fill the list and dismiss the dialog. allLists keeps the full result, mFilesList is the filtered
 * view shared by reference with the adapter, and mSelecteList holds the chosen paths, also shared.
 * A tap returns one file at once, unless a long press has turned on multi-choice, where taps
 * toggle entries up to the limit and the OK button returns them.
 */
package com.priberel.teacher.ui.filemanager;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.UIHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SortFileActivity extends BaseActivity {

	private TextView notice;
	private String type;
	private int maxSelectNum;
	private ListView listview;
	private LinearLayout ll_search;
	private EditText editSearch;
	private Button btn_ok;
	private ProgressDialog pd;
	private SortFileAdapter adapter;
	private List<String> mFilesList;// 文件数据源
	private List<String> mSelecteList;// 已选择的文件
	private List<String> allLists;// 全部文件数据源
	/**
	 * Created in onCreate on the main thread, so runnables posted from the loader thread run on
	 * the UI thread.
	 */
	private Handler handler;

	/**
	 * Set by a long press and cleared by the back key; it decides whether a tap toggles or returns
	 * at once.
	 */
	private boolean mIsMultiChoice = false;
	private boolean mOptOnlyOneItem = false;// 设置是否只能选一项

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sortfile_activity);

		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		listview = (ListView) findViewById(R.id.listview);
		ll_search = (LinearLayout) findViewById(R.id.ll_search);
		notice = (TextView) findViewById(R.id.notice);

		mFilesList = new ArrayList<String>();
		mSelecteList = new ArrayList<String>();
		allLists = new ArrayList<String>();
		handler = new Handler();

		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		maxSelectNum = intent.getIntExtra("MaxSelectNumber", 9);
		mOptOnlyOneItem = intent.getBooleanExtra("OnlyOneItem", false);

		txt_title.setText(type);
		// type must already be read, because setListView copies it into the adapter.
		setListView();
		initSearchEdit();
		onInitData();
	}

	private void onInitData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadData();
			}
		}).start();
	}

	/**
	 * Runs on the worker thread. The dialog runnable is posted before the result runnable, and the
	 * handler runs them in that order, so the dismiss always follows the show.
	 */
	private void loadData() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				pd = UIHelper.showLoadingDialog(SortFileActivity.this,
						"搜索中,请稍候...");
			}
		});

		// A type matching no label leaves allLists as the empty list made in onCreate, so the
		// notice is shown.
		if (type.equals("图片")) {
			allLists = FileUtils.getSpecificTypeOfFile(this, new String[] {
					".jpg", ".png", ".bmp", ".jpeg", ".gif" });
		} else if (type.equals("音频")) {
			allLists = FileUtils.getSpecificTypeOfFile(this, new String[] {
					".mp3", ".wav" });
		} else if (type.equals("视频")) {
			allLists = FileUtils.getSpecificTypeOfFile(this, new String[] {
					".mp4", ".avi", ".3gp", ".mov" });
		} else if (type.equals("文档")) {
			allLists = FileUtils.getSpecificTypeOfFile(this, new String[] {
					".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".pdf",
					".wps", ".wpt", ".et", ".ett", ".dps", ".dpt" });
		} else if (type.equals("安装包")) {
			allLists = FileUtils.getSpecificTypeOfFile(this,
					new String[] { ".apk" });
		} else if (type.equals("压缩包")) {
			allLists = FileUtils.getSpecificTypeOfFile(this, new String[] {
					".rar", ".zip", ".gz", ".tar", ".7z" });
		} else if (type.equals("其他")) {
			allLists = FileUtils.getSpecificTypeOfFile(this, new String[] {
					".txt", ".html", ".exe", ".swf", ".ai", ".cdr", ".dwt",
					".psd", ".max", ".3ds" });
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				// FileUtils returns null when nothing matched, so both null and empty lead to the
				// notice.
				if (null != allLists && allLists.size() > 0) {
					ll_search.setVisibility(View.VISIBLE);
					notice.setVisibility(View.GONE);
					// The list is cleared and refilled in place, not replaced, because the adapter
					// holds this same list object.
					mFilesList.clear();
					mFilesList.addAll(allLists);
					adapter.notifyDataSetChanged();
				} else {
					ll_search.setVisibility(View.GONE);
					notice.setVisibility(View.VISIBLE);
				}
				UIHelper.dismissLoadingDialog(pd, SortFileActivity.this);
			}
		});

	}

	private void setListView() {
		adapter = new SortFileAdapter(this, mFilesList, mSelecteList);
		adapter.setType(type);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes mFilesList, the filtered view, not allLists.
				File file = new File(mFilesList.get(position));
				if (mIsMultiChoice) {
					CheckBox cb = (CheckBox) view
							.findViewById(R.id.checkbox);
					if (cb.isChecked()) {
						cb.setChecked(false);
						adapter.setItemBackground(view, false);
						mSelecteList.remove(file.getPath());
					} else {
						// The limit is checked only when adding. With maxSelectNum 3 and three
						// files chosen, a fourth tap only shows the toast, while unchecking stays
						// allowed.
						if (mSelecteList.size() >= maxSelectNum) {
							Toast.makeText(SortFileActivity.this,
									"最多只能选择" + maxSelectNum + "个文件",
									Toast.LENGTH_SHORT).show();
						} else {
							cb.setChecked(true);
							adapter.setItemBackground(view, true);
							mSelecteList.add(file.getPath());
						}
					}
				} else {
					// In single-choice mode the tapped file is the only entry and is returned at
					// once.
					mSelecteList.add(file.getPath());
					complete();
				}
			}
		});

		// The long-press listener is only set when multiple choice is allowed, so with OnlyOneItem
		// every tap returns one file.
		if (!mOptOnlyOneItem) {
			listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					if (!mIsMultiChoice) {
						// Entering multi-choice starts with no selections, and returning true
						// consumes the long press.
						mSelecteList.clear();
						btn_ok.setVisibility(View.VISIBLE);
						mIsMultiChoice = true;
						adapter.setVisible(mIsMultiChoice);
						adapter.notifyDataSetChanged();
						return true;
					}
					return false;
				}
			});
		}

	}

	private void initSearchEdit() {
		editSearch = (EditText) findViewById(R.id.et_search);
		final ImageView delete = (ImageView) findViewById(R.id.delete);

		Drawable drawable = getResources().getDrawable(
				android.R.drawable.ic_search_category_default);
		// Each bound is the minimum size less half of it. A 48x48 icon gives 24x24, and an odd 49
		// gives 25, because integer division rounds down.
		drawable.setBounds(0, 0,
				drawable.getMinimumWidth() - drawable.getMinimumWidth() / 2,
				drawable.getMinimumHeight() - drawable.getMinimumHeight() / 2);
		editSearch.setCompoundDrawables(drawable, null, null, null);

		editSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// A blank or whitespace-only query restores the full list. Any other text is
				// searched untrimmed, so spaces count.
				if (editSearch.getText().toString().trim().equals("")) {
					delete.setVisibility(View.GONE);
					search(null);
				} else {
					delete.setVisibility(View.VISIBLE);
					search(editSearch.getText().toString());
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Emptying the text fires afterTextChanged, which restores the full list.
				editSearch.setText("");
			}
		});
	}

	/**
	 * Case-sensitive substring match on the file name only. Key "rep" matches "/sdcard/report.doc"
	 * but not "/sdcard/rep/a.doc". Selections live in mSelecteList, so they survive filtering.
	 */
	private void search(String key) {
		mFilesList.clear();
		if (!TextUtils.isEmpty(key)) {
			for (String item : allLists) {
				if (new File(item).getName().contains(key)) {
					mFilesList.add(item);
				}
			}
		} else {
			mFilesList.addAll(allLists);
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});

	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			finish();
		} else if (view.getId() == R.id.btn_ok) {
			// OK with nothing selected closes without setting a result.
			if (mSelecteList.size() > 0) {
				complete();
			} else {
				finish();
			}
		}
	}

	private void complete() {
		Intent datai = new Intent();
		// The ArrayList made in onCreate is Serializable, so it fits the extra without copying.
		datai.putExtra("data", (Serializable) mSelecteList);
		setResult(RESULT_OK, datai);
		finish();
	}

	private int getBitmapSize(Bitmap bitmap) {
		// From API 12 the nested class calls getByteCount. Before that the size is row bytes times
		// height, so 100 rows of 400 bytes give 40000.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			return new OldApiHelper().getBtimapSize(bitmap);
		}
		return bitmap.getRowBytes() * bitmap.getHeight(); // earlier version
	}

	private class OldApiHelper {
		@TargetApi(12)
		private int getBtimapSize(Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In multi-choice, back leaves that mode, clears selections and hides OK instead of
		// closing the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && mIsMultiChoice) {
			btn_ok.setVisibility(View.GONE);
			mIsMultiChoice = false;
			mSelecteList.clear();
			adapter.setVisible(mIsMultiChoice);
			adapter.notifyDataSetChanged();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
