/*
 * Shows a fixed point, passed in as the "latitude" and "longitude" intent extras, on a map with a
 * marker. A button hands that point to an external route-planning app. A location client is also
 * started; its ChatLocationListener only records the device's position as a "lat,lon" string in
 * curLocation, logs it, and then stops the client. In intranet mode an extra button opens
 * OffLineMapActivity, and offline map data is imported from storage with the number of imported
 * packages logged.
 */
package com.priberel.teacher.ui.map;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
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
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.LocationHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.util.CommonUtils;

public class MapActivity extends BaseActivity {

	MeansApplication app;
	double latitude;
	double longitude;
	// Handler
	Handler handler = null;

	MapView mMapView = null;
	BaiduMap mBaiduMap = null;
	MKOfflineMap mOffline = null;

	private String curLocation = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = Utility.GetApplication(this);
		LocationClient locationClient = LocationHelper.GetLocationClient(this,
				0, true);
		locationClient.registerLocationListener(new ChatLocationListener(
				locationClient));
		locationClient.start();

		setContentView(R.layout.activity_map);

		// 初始化Handler
		handler = new Handler();
		// Missing extras default to 0.0, so the marker then sits at latitude 0, longitude 0.
		longitude = getIntent().getDoubleExtra("longitude", 0.0);
		latitude = getIntent().getDoubleExtra("latitude", 0.0);
		LatLng point = new LatLng(latitude, longitude);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.showZoomControls(true);
		Button btn_more = (Button) findViewById(R.id.btn_more);
		Button btn_more1 = (Button) findViewById(R.id.btn_more1);
		btn_more1.setText("导航");
		if (!isInstallApp("com.baidu.BaiduMap")) {
			isInstallApp("com.autonavi.minimap");
		}
		btn_more1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The destination is the point from the intent. The intent goes only to the
					// package set below, so if no activity handles it, startActivity throws and
					// the exception is just printed.
					intent.setData(Uri.parse("amapuri://route/plan/?"
							+ "sourceApplication" + "=" + "appname" + "&dlat="
							+ latitude + "&dlon" + "=" + longitude + "&dev="
							+ 0 + "&t=0"));
					intent.setPackage("com.autonavi.minimap");
					startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The offline-map button is made visible only in intranet mode; otherwise it keeps its
		// layout visibility.
		if (app.isIntranet())
			btn_more.setVisibility(View.VISIBLE);

		mBaiduMap = mMapView.getMap();
		BitmapDescriptor bdA = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_marka);
		// 地图初始化
		mBaiduMap.setMapStatus(MapStatusUpdateFactory
				.newMapStatus(new MapStatus.Builder().target(point).zoom(15)
						.build()));
		// The view starts centred on the given point at zoom 15, and zoom is bounded to the range
		// 11 through 20.
		mBaiduMap.setMaxAndMinZoomLevel(20, 11);
		MarkerOptions ooA = new MarkerOptions().position(point).icon(bdA);
		mBaiduMap.addOverlay(ooA);

		// mOffline exists only on this path, which is why importFromSDCard is called only from
		// here.
		if (app.isIntranet()) {
			mOffline = new MKOfflineMap();
			mOffline.init(new MKOfflineMapListener() {
				@Override
				public void onGetOfflineMapState(int type, int state) {
					// Only event types 0, 4 and 6 are handled, and others are ignored. For type 6
					// the state value is logged as a package count, in the same message
					// importFromSDCard uses.
					switch (type) {
					case 0:
						mOffline.getUpdateInfo(state);
						break;
					case 4:
						Log.d("OfflineDemo",
								String.format("new offlinemap ver"));
						break;
					case 6:
						Utility.DebugMsg(String.format("成功导入 %d 个离线包，可以在下载管理查看", state));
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
		// importOfflineData returns a count that is only logged.
		int num = mOffline.importOfflineData();
		Utility.DebugMsg(String.format("成功导入 %d 个离线包，可以在下载管理查看", num));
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
			goBack();
		}
		if (v.getId() == R.id.btn_more) {
			// btn_more is shown only in intranet mode, so the offline-map screen is reachable only
			// there.
			CommonUtils.launchActivity(this, OffLineMapActivity.class);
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
	 * Records the device position without touching the map. curLocation keeps its previous value,
	 * initially empty, whenever a callback is rejected.
	 */
	class ChatLocationListener implements BDLocationListener {
		LocationClient client;

		public ChatLocationListener(LocationClient locationClient) {
			client = locationClient;
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			try {
				// 返回结果检查
				if ((location.getLatitude() == Double.MIN_VALUE && location
						.getLongitude() == Double.MIN_VALUE)
						|| (location.getLatitude() == 0 && location
								.getLongitude() == 0)) {
					// 请求失败
					throw new Exception("0,位置返回结果无效");
				}

				// Only these four location types are accepted. Others are logged as invalid and
				// leave curLocation unchanged.
				int errorCode = location.getLocType();
				if (errorCode == 61
						|| errorCode == 161
						|| errorCode == 66
						|| errorCode == 65) {
					curLocation = location.getLatitude() + ","
							+ location.getLongitude();
					Utility.DebugMsg("当前位置" + curLocation);
				} else
					// 请求失败
					Utility.DebugMsg("位置信息类型无效");
			} catch (Exception ex) {
				try {
					Utility.DebugMsg("获取位置信息失败：" + ex.getMessage());
				} catch (Exception ex1) {
					Utility.DebugError(ex1);
				}
			} finally {
				try {
					// The client is stopped in finally whatever the callback's outcome, and a
					// failure to stop is ignored.
					client.stop();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * 检查指定包名的app是否已经安装
	 * 
	 * @param packname
	 * @return
	 */
	private boolean isInstallApp(String packname) {
		// Returns true only when the package manager finds the package. A lookup failure, such as
		// a package that is not installed, is printed and gives false.
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(packname, 0);
			if (info != null)
				return true;
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
