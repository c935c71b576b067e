/*
 * Imports offline map packages through the map SDK's offline manager and shows how many were
 * imported. The count can be shown twice. It is shown first from the return value of
 * importOfflineData when the import button is pressed, and again when the manager's listener
 * reports it.
 */
package com.priberel.teacher.ui.map;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;

/**
 * Offline map management (intranet use): imports the offline map packages put on the storage
 * card and reports how many were imported.
 */
public class OffLineMapActivity extends BaseActivity {

	private MKOfflineMap mOffline = null;
	private TextView tv_state;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_map);
		// The handler is created on the main thread in onCreate, so anything posted to it runs
		// there and may update views.
		handler = new Handler();
		pageTitle = "离线地图";
		((TextView) findViewById(R.id.txt_title)).setText(pageTitle);
		tv_state = (TextView) findViewById(R.id.tv_state);

		mOffline = new MKOfflineMap();
		mOffline.init(new MKOfflineMapListener() {
			@Override
			public void onGetOfflineMapState(int type, final int state) {
				// Type 6 reports the number of imported packages in state.
				if (type == 6) {
					// Posting through the handler puts the text update on the main thread,
					// whatever thread calls this listener.
					handler.post(new Runnable() {
						@Override
						public void run() {
							showCount(state);
						}
					});
				}
			}
		});
	}

	/**
	 * importOfflineData runs on the click's thread, and its return value is shown at once.
	 */
	public void onImportClick(View view) {
		showCount(mOffline.importOfflineData());
	}

	private void showCount(int num) {
		tv_state.setText(String.format("成功导入 %d 个离线包", num));
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			finish();
		}
	}

	@Override
	public void onBackKey() {
		finish();
	}
}
