/*
 * Shows the files of one category, chosen by the "type" extra, and returns the picked paths as the
 * activity result. onCreate builds the views and a thumbnail cache sized in kilobytes. loadData
 * then gathers matching paths through FileUtils and posts setListView through the Handler, so the
 * adapter is attached on that Handler's thread. A plain tap returns one path at once; a long press
 * switches to multi-choice, where taps toggle entries in mSelecteList, OK returns them and Back
 * leaves the mode. mSelecteList is shared by reference with SortFileAdapter, which redraws
 * checkboxes from it.
 */
package ru.pelberia.exfilepicker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files of one category and returns the selected paths.
 */
public class SortFileActivity extends Activity {
    /**
     * True after a long press; decides whether a tap toggles a checkbox or returns the path at
     * once.
     */
    private boolean mIsMultiChoice = false;
    private SortFileAdapter adapter;
    private AbsListView mAbsListView;
    /**
     * Selected paths; the same list object is passed to the adapter, so clearing it here and
     * calling notifyDataSetChanged unchecks every row.
     */
    private List<String> mSelecteList;
    private List<String> mFilesList;
    private Handler handler;
    private LruCache<String, Bitmap> mBitmapsCache;
    private ListView listview;
    private Button btn_ok;
    private String type;
    /**
     * From the "OnlyOneItem" extra; in multi-choice mode each new check first empties the
     * selection, so at most one path stays selected.
     */
    private boolean mOptOnlyOneItem = false;

    /**
     * Perform creating and populating UI elements.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.efp_sortfile_activity);
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        listview = (ListView) findViewById(R.id.listview);

        mFilesList = new ArrayList<String>();
        mSelecteList = new ArrayList<String>();
        handler = new Handler();

        Intent intent = getIntent();
        // The "type" extra must be present, since loadData calls equals on it; it also becomes the
        // title text.
        type = intent.getStringExtra("type");
        mOptOnlyOneItem = intent.getBooleanExtra("OnlyOneItem",
                false);
        txt_title.setText(type);
        // 获取缓存大小
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int catchSize = maxMemory / 8;
        mBitmapsCache = new LruCache<String, Bitmap>(catchSize) {
            // Entries are weighed in kilobytes to match the capacity unit: a 100x100 ARGB_8888
            // bitmap of 40000 bytes counts as 39, and one under 1024 bytes counts as 0.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // 这里返回的是千字节
                return getBitmapSize(bitmap) / 1024;
            }
        };

        // Runs on the calling thread here; the list is still attached through the Handler post at
        // the end of loadData.
        loadData();
    }

    /**
     * 在后台线程加载文件数据
     */
    private void onInitData() {
        // Runs loadData off the UI thread; setListView still reaches the main thread through the
        // Handler created in onCreate.
        new Thread(new Runnable() {
            public void run() {
                loadData();
            }
        }).start();
    }

    /**
     * Each category string selects a fixed list of extensions for FileUtils.getSpecificTypeOfFile.
     * A type matching no branch keeps the empty list from onCreate, so no adapter is ever set.
     */
    private void loadData() {
        //图片
        if (type.equals("图片")) {
            String[] imgformats = { ".jpg", ".png", ".bmp", ".jpeg", ".gif" };
            mFilesList = FileUtils.getSpecificTypeOfFile(this, imgformats);

        } else if (type.equals("音频")) {
            String[] audioformats = { ".mp3", ".wav" };
            mFilesList = FileUtils.getSpecificTypeOfFile(this, audioformats);
        } else if (type.equals("视频")) {
            String[] videoformats = { ".mp4", ".avi", ".3gp", ".mov" };
            mFilesList = FileUtils.getSpecificTypeOfFile(this, videoformats);
        } else if (type.equals("文档")) {
            String[] docformats = { ".txt", ".doc", ".docx", ".xls", ".xlsx",
                    ".ppt", ".pptx", ".pdf", ".wps", ".wpt", ".et", ".ett",
                    ".dps", ".dpt" };
            mFilesList = FileUtils.getSpecificTypeOfFile(this, docformats);
        } else if (type.equals("安装包")) {
            String[] elseformat = { ".apk" };
            mFilesList = FileUtils.getSpecificTypeOfFile(this, elseformat);
        } else if (type.equals("压缩包")) {
            String[] elseformat = { ".rar", ".zip", ".gz", ".tar", ".7z" };
            mFilesList = FileUtils.getSpecificTypeOfFile(this, elseformat);
        }

        // The Handler was made in onCreate on the main thread, so the adapter is always set up
        // there; a null or empty result leaves the list view without an adapter.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (mFilesList != null && mFilesList.size() > 0) {
                    setListView();
                }

            }
        });
    }

    /**
     * 设置listview
     */
    private void setListView() {
        // mSelecteList is passed by reference, so the adapter's checkbox state follows this
        // activity's edits.
        adapter = new SortFileAdapter(SortFileActivity.this, R.layout.efp__list_item, mFilesList,
                mSelecteList);
        adapter.setBitCache(mBitmapsCache);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                File file = new File(mFilesList.get(position));
                if (mIsMultiChoice) {
                    CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
                    if (cb.isChecked()) {
                        cb.setChecked(false);
                        adapter.setItemBackground(view, false);
                        // Removes by the same path string that was added, so unchecking undoes
                        // exactly one earlier add.
                        mSelecteList.remove(file.getPath());
                    } else {
                        if (mOptOnlyOneItem) {
                            // Clearing before the limit check means one-item mode never reaches
                            // the nine-file limit; notifyDataSetChanged unchecks the previously
                            // shown row.
                            mSelecteList.clear();
                            adapter.notifyDataSetChanged();
                        }
                        // Caps the selection at nine: with nine paths held, a tenth tap only shows
                        // the toast and leaves the row unchecked.
                        if (mSelecteList.size() >= 9) {
                            Toast.makeText(SortFileActivity.this,
                                    "最多只能选择9个文件", Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            cb.setChecked(true);
                            adapter.setItemBackground(view, true);

                            mSelecteList.add(file.getPath());
                        }
                    }

                } else {
                    // Outside multi-choice mode a tap returns that single path immediately.
                    mSelecteList.add(file.getPath());
                    complete();
                }
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Entering multi-choice starts from an empty selection, and returning true
                // consumes the long press. When already in the mode it returns false and changes
                // nothing.
                if (!mIsMultiChoice) {
                    // 长按时清除掉所有已选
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

    /**
     * Handles the back and OK tool buttons. OK with nothing selected finishes without setResult,
     * so the caller receives RESULT_CANCELED.
     */
    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        } else if (view.getId() == R.id.btn_ok) {
            if (mSelecteList.size() > 0) {
                complete();
            } else {
                finish();
            }
        }
    }

    private void complete() {
        // 返回已选文件
        Intent intent = new Intent();
        // The cast relies on mSelecteList being an ArrayList, which is Serializable; "sort" set to
        // true accompanies every result from this screen.
        intent.putExtra("data", (Serializable) mSelecteList);
        intent.putExtra("sort", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Get bitmap size in bytes.
     */
    private int getBitmapSize(Bitmap bitmap) {
        // Bitmap.getByteCount exists from API 12. Older devices multiply row bytes by rows
        // instead: 100 rows of 400 bytes give 40000.
        if (Build.VERSION.SDK_INT >= 12) {
            OldApiHelper tool = new OldApiHelper();
            return tool.getBtimapSize(bitmap);
        }

        // Pre 12
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Wraps Bitmap.getByteCount(), available from API 12.
     */
    private class OldApiHelper {
        @TargetApi(12)
        private int getBtimapSize(Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In multi-choice mode Back leaves the mode, drops the selection and is consumed. The
        // adapter is non-null here because the mode is only entered by a long press on the
        // populated list. Otherwise the key goes to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mIsMultiChoice) {
            // 隐藏多选界面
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
