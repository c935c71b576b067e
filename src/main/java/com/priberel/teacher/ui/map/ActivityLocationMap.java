/*
 * Lets the user fetch the device's current position on a map and return it to the caller. onCreate
 * starts a location request behind a loading dialog and then sets up the map view. The MapLocation
 * callback dismisses the dialog, centres the map on the converted point with a single marker,
 * stores the fix as JSON in locationJson, and reveals the address and the OK button. Tapping OK
 * returns that JSON under the "location" extra with RESULT_OK. When the application reports an
 * intranet setup, offline map data is also imported from storage.
 */
package com.priberel.teacher.ui.map;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.bean.Location;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.LocationHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

public class ActivityLocationMap extends BaseActivity {

	MeansApplication app;

	// Handler
	Handler handler = null;

	MapView mMapView = null;
	BaiduMap mBaiduMap = null;
	MKOfflineMap mOffline = null;
	private String locationJson;
	private TextView tv_addr;
	private Button btn_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The location client is started before the layout is set. Its listener is where the
		// result is produced, and it stops the client in its finally block after a callback.
		LocationClient locationClient = LocationHelper.GetLocationClient(this,
				0, true);
		locationClient
				.registerLocationListener(new MapLocation(
						locationClient,
						UIHelper.showLoadingDialog(ActivityLocationMap.this,
								"正在获取位置，请稍候....")));
		locationClient.start();
		app = Utility.GetApplication(this);

		setContentView(R.layout.activity_location_map);

		// 初始化Handler
		handler = new Handler();

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.showZoomControls(true);

		btn_ok = (Button) findViewById(R.id.btn_ok);
		tv_addr = (TextView) findViewById(R.id.tv_addr);

		mBaiduMap = mMapView.getMap();
		// 地图初始化
		mBaiduMap.setMapStatus(MapStatusUpdateFactory
				.newMapStatus(new MapStatus.Builder().zoom(15).build()));
		// The map starts at zoom 15 while waiting for a fix, and zoom is limited to the range 11
		// through 20.
		mBaiduMap.setMaxAndMinZoomLevel(20, 11);

		// mOffline is created only in intranet mode, so importFromSDCard must not be called on any
		// other path.
		if (app.isIntranet()) {
			mOffline = new MKOfflineMap();
			mOffline.init(new MKOfflineMapListener() {
				@Override
				public void onGetOfflineMapState(int type, int state) {
					switch (type) {
					case 0:
						mOffline.getUpdateInfo(state);
						break;
					case 4:
						Log.d("OfflineDemo",
								String.format("new offlinemap ver"));
						break;
					}
				}
			});
			importFromSDCard();
		}
	}

	/**
	 * 从SD卡导入离线地图
	 */

	public void importFromSDCard() {
		mOffline.importOfflineData();
	}

	/**
	 * 返回键回调
	 */
	@Override
	public void onBackKey() {
		goBack();
	}

	private void goBack() {
		finish();
	}

	/**
	 * 响应button点击事件
	 * 
	 * @param v
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
		if (v.getId() == R.id.btn_ok) {
			Intent intent = new Intent();
			// locationJson is set only in the callback, right before btn_ok is made visible by the
			// code here.
			intent.putExtra("location", locationJson);
			this.setResult(RESULT_OK, intent);
			goBack();
		}
	}

	@Override
	public void changeTitle(String title) {
		((TextView) findViewById(R.id.txt_title)).setText(Utility.ToLength(
				title, 16));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mMapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
		mMapView.onPause();
	}

	/**
	 * View changes and the dialog dismissal go through handler, which was created in onCreate; map
	 * calls are made directly.
	 */
	class MapLocation implements BDLocationListener {
		LocationClient client;
		private ProgressDialog pd;

		public MapLocation(LocationClient locationClient,
				ProgressDialog progressDialog) {
			client = locationClient;
			pd = progressDialog;
		}

		@Override
		public void onReceiveLocation(final BDLocation location) {
			try {
				// The dialog is dismissed before any check, so it closes whether the fix turns out
				// valid or not.
				if (pd != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,
									ActivityLocationMap.this);
						}
					});
				}
				// 返回结果检查
				if ((location.getLatitude() == Double.MIN_VALUE && location
						.getLongitude() == Double.MIN_VALUE)
						|| (location.getLatitude() == 0 && location
								.getLongitude() == 0)) {
					// Coordinates that are both Double.MIN_VALUE, or both zero, count as no fix;
					// this message reaches the toast in the catch block.
					throw new Exception("0,位置返回结果无效");
				}

				// A location type outside these four codes ends the callback quietly, with no
				// marker and no JSON. The finally block still stops the client, so the dialog
				// closes with nothing shown.
				int errorCode = location.getLocType();
				if (errorCode != 61
						&& errorCode != 161
						&& errorCode != 66
						&& errorCode != 65)
					return;

				// The raw longitude and latitude are converted by LocationHelper before being used
				// as the map point, while the stored JSON is built from the unconverted
				// BDLocation.
				LatLng point = LocationHelper.convertLocation(
						location.getLongitude(), location.getLatitude(), null);
				
				// 地图初始化
				MapStatusUpdate msu = MapStatusUpdateFactory
						.newMapStatus(new MapStatus.Builder().target(point)
								.zoom(15).build());
				mBaiduMap.setMapStatus(msu);

				// Clearing overlays first leaves exactly one marker on the map.
				mBaiduMap.clear();
				BitmapDescriptor bdA = BitmapDescriptorFactory
						.fromResource(R.drawable.icon_marka);

				MarkerOptions ooA = new MarkerOptions().position(point).icon(
						bdA);
				mBaiduMap.addOverlay(ooA);

				Location locData = new Location();
				locData.initFromBDLocation(location);
				Gson gson = Utility.CreateGson();
				locationJson = gson.toJson(locData);
				handler.post(new Runnable() {
					@Override
					public void run() {
						tv_addr.setText(location.getAddrStr());
						btn_ok.setVisibility(View.VISIBLE);
					}
				});

			} catch (final Exception ex) {
				try {
					ApplicationHelper.toastLong(ActivityLocationMap.this,
							"获取位置信息失败：" + ex.getMessage());
				} catch (Exception ex1) {
					Utility.DebugError(ex1);
				}
			} finally {
				// Stopping the client in finally ends the request whatever the outcome, and a
				// failure to stop is ignored.
				try {
					client.stop();
				} catch (Exception ex) {
				}
			}
		}
	}

}
