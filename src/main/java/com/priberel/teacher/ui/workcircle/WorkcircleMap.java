/*
 * Locates the device once, centres a map on that spot with a marker, and returns the located
 * address to the caller. onCreate starts a location client behind a loading dialog. The
 * MapLocation callback hides the dialog, checks the fix, recentres the map at zoom 15 with a
 * single marker, stores the address string, and stops the client. When the application reports
 * intranet mode, offline map packages are set up and imported. The OK button returns the stored
 * address as the "location" extra, which is still null if no fix was accepted. The map view is
 * told about the activity's resume, pause and destroy.
 */
package com.priberel.teacher.ui.workcircle;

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
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.LocationHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

@SuppressWarnings("deprecation")
public class WorkcircleMap extends BaseActivity {

	Handler handler = null;
	MapView mMapView = null;
	BaiduMap mBaiduMap = null;
	MKOfflineMap mOffline = null;
	MeansApplication app;
	/**
	 * Address text from the last location callback that passed the coordinate check. The OK button
	 * reads it.
	 */
	private String location;
	double latitude;
	double longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		{
			//开启定位
			LocationClient client = LocationHelper.GetLocationClient(this, 0, true);
			// The dialog is handed to the listener, which dismisses it when a result arrives.
			ProgressDialog pd = UIHelper.showLoadingDialog(this , "正在获取位置，请稍候....");
			client.registerLocationListener(new MapLocation(client , pd));
			client.start();
		}
		app = Utility.GetApplication(WorkcircleMap.this);
		setContentView(R.layout.workcircle_map);
		handler = new Handler();
		mMapView = (MapView) findViewById(R.id.bmapView);
		// 设置显示放大和缩小比例
		mMapView.showZoomControls(true);
		Button btn_more = (Button) findViewById(R.id.btn_more);

		mBaiduMap = mMapView.getMap();
		//定义地图状态
		MapStatus mMapStatus = new MapStatus.Builder()
		.zoom(15.0f)
		.build();
		//定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		//改变地图状态
		mBaiduMap.setMapStatus(mMapStatusUpdate);
		// Allows zoom levels 11 to 20, so the initial level of 15 lies inside the range.
		mBaiduMap.setMaxAndMinZoomLevel(20f,11f);
		// Offline maps are set up only in intranet mode. mOffline stays null otherwise, and
		// importFromSDCard depends on it being set.
		if(app.isIntranet()){
		mOffline = new MKOfflineMap();
		mOffline.init(new MKOfflineMapListener() {
			public void onGetOfflineMapState(int type, int state) {
				// Type 0 passes state to getUpdateInfo, type 4 only logs, type 6 logs state in the
				// import message, and every other type is ignored.
				switch (type) {
				case 0:
					mOffline.getUpdateInfo(state);
					break;
				case 4:
					Log.d("OfflineDemo", String.format("new offlinemap ver"));
					break;
				case 6:
					Utility.DebugMsg(String.format("成功导入 %d 个离线包，可以在下载管理查看", state));
					break;
				default:
					break;
				}
			}
		});
		importFromSDCard();
		}
	}
	
	/**
	 * Handles a location result. An invalid result throws an Exception whose message starts with a
	 * code ("0," or "1,"), and the catch shows that message in a long toast. The finally block
	 * stops the client after every callback.
	 */
	class MapLocation implements BDLocationListener {

		LocationClient client;
		private ProgressDialog pd;
		
		public MapLocation (LocationClient client , ProgressDialog pd){
			this.client = client;
			this.pd = pd;
		}
		@Override
		public void onReceiveLocation(BDLocation location) {
			try {
				// Dismissal goes through the handler created in onCreate, so it runs on the UI
				// thread.
				if(pd != null){
					//如果进度条还在转，则要先隐藏
					handler.post(new Runnable() {
			
				          @Override
				          public void run() {
				        	  UIHelper.dismissLoadingDialog(pd , WorkcircleMap.this);
				          }
					});
				}
				// The fix is rejected only when both coordinates are Double.MIN_VALUE or both are
				// zero. A single zero coordinate passes.
				if ((location.getLatitude() == Double.MIN_VALUE && location.getLongitude() == Double.MIN_VALUE)
						|| (location.getLatitude() == 0 && location.getLongitude() == 0)) {
					throw new Exception("0," + "位置返回结果无效");
				}

				// The address is stored before the type check, so a fix with a rejected type still
				// sets the value that OK returns.
				WorkcircleMap.this.location = location.getAddrStr();

				int locType = location.getLocType();
				// Only GPS, offline, network and cached fixes are drawn. Any other type raises the
				// "1," error.
				if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeOffLineLocation || locType == BDLocation.TypeNetWorkLocation
                        || locType == BDLocation.TypeCacheLocation) {
					// Note the argument order: longitude comes before latitude.
					LatLng latlng = LocationHelper.convertLocation(location.getLongitude(), location.getLatitude(),null);
					//移动地图
					//定义地图状态
					MapStatus mMapStatus = new MapStatus.Builder()
					.target(latlng).zoom(15.0f)
					.build();
					//定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
					MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
					//改变地图状态
					mBaiduMap.setMapStatus(mMapStatusUpdate);
					// Clears earlier overlays so that only the newest marker remains.
					mBaiduMap.clear();
					//构建Marker图标
					BitmapDescriptor bitmap = BitmapDescriptorFactory
					    .fromResource(R.drawable.icon_marka);
					//构建MarkerOption，用于在地图上添加Marker
					MarkerOptions option = new MarkerOptions()
					    .position(latlng)
					    .icon(bitmap);
					//在地图上添加Marker，并显示
					mBaiduMap.addOverlay(option);
				} else {
					throw new Exception("1,位置信息类型无效");
				}

			} catch (Exception ex) {
				try {
					ApplicationHelper.toastLong(WorkcircleMap.this, "获取位置信息失败：" + ex.getMessage());
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			} finally {
				// The client stops whatever the outcome, and any error from stop is ignored.
				try {
					client.stop();
				} catch (Exception ex) {
				}
			}
		}

	}

	/**
	 * Imports offline packages and logs how many were imported. It needs mOffline to be
	 * initialised, which happens only in intranet mode.
	 */
	public void importFromSDCard() {
		int num = mOffline.importOfflineData();
		Utility.DebugMsg(String.format("成功导入 %d 个离线包，可以在下载管理查看", num));
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	/**
	 * 返回上个页面
	 */
	private void goBack() {
		finish();
	}

	/**
	 * ToolBar功能区按钮事件响应
	 * 
	 * @param sender
	 */
	public void onToolButtonClick(View sender) {
		// Back and OK are checked separately. Back finishes without setting a result.
		if (sender.getId() == R.id.btn_back) {
			this.finish();
		}
		// Returns the stored address, possibly null, and then closes the screen.
		if (sender.getId() == R.id.ok) {
			Intent data = new Intent();
			data.putExtra("location", location);
			setResult(RESULT_OK, data);
			goBack();
		}
	}

	@Override
	public void changeTitle(String title) {
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		// The title passes through Utility.ToLength with a limit of 16 before it is shown.
		String maxString = Utility.ToLength(title, 16);
		txt_title.setText(maxString);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each lifecycle event is forwarded to the MapView after the super call.
		mMapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}
}
