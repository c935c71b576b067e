/*
 * Lets the user pick a place on a map and returns it to the caller as JSON. onCreate starts a
 * location request, and the first usable fix is handled by MapLocation. MapLocation centres the
 * map, drops markers, puts a "我的位置" entry in pois and starts a nearby keyword search, whose
 * results onGetPoiResult appends to the same list. Tapping a row in either list moves markerA and
 * records poiPosition, while typing in et_search filters pois into searchLists through
 * afterTextChanged. Confirming converts the chosen entry's coordinates and sets the result intent,
 * and the activity's lifecycle calls are forwarded to the MapView.
 */
package com.priberel.teacher.ui.map;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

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
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.LocationHelper;
import com.priberel.teacher.util.PositionUtil;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own nearby-search listener and as the text watcher for et_search. The watcher is
 * attached only after a valid location is handled, so typing before that filters nothing.
 */
public class PoiLocationMapActivity extends BaseActivity implements
		OnGetPoiSearchResultListener, TextWatcher  {

	private MapView mMapView = null;
	private Button btn_ok;
	private EditText et_search;

	private LinearLayout ll_pos;
	private LinearLayout ll_ss;
	private ProgressBar progress;
	private ImageView icon_delete;

	private ListView listview_pos;

	private ListView listview_search;

	private MapLocationAdapter adapter;
	private MapLocationAdapter searchAdapter;
	
	/**
	 * Rows shown in listview_pos. Once a fix is handled, index 0 is the "我的位置" entry and search
	 * results follow it in the order returned. Both click handlers and the confirm button index
	 * into this list.
	 */
	private List<PoiBean> pois;
	/**
	 * Holds the same PoiBean objects as pois rather than copies, so a checked flag set through one
	 * list is seen through the other.
	 */
	private List<PoiBean> searchLists;
	
	private Handler handler = null;
	private PoiSearch poiSearch;
	private final String keyword = "房子";    // 搜索关键字
	/**
	 * At most 50 results are requested per page, and pageNum 0 asks only for the first page; no
	 * later pages are fetched.
	 */
	private final int pageCapacity = 50;      //每页个数
	private final int pageNum = 0;    //第几页
	/**
	 * Converted map coordinate of the user's fix, set in onReceiveLocation. It is the search
	 * centre and the position used for the "我的位置" row.
	 */
	private LatLng llcent;
	/**
	 * Single movable marker that follows the selected row. It is null until a valid fix is
	 * handled.
	 */
	Marker markerA;
	
	private BaiduMap mBaiduMap = null;
	private MKOfflineMap mOffline = null;
	

	/**
	 * Index into pois of the entry the confirm button returns. It starts at 0, the own-position
	 * entry.
	 */
	private int poiPosition = 0;
	private int searchPosition = 0;
	
	/**
	 * Search radius in metres; it stays 0 when the intent has no "radius" extra. If the extra
	 * exists but is not an int, getIntExtra falls back to 1000.
	 */
	private int radius=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_location_activity);
		Intent intent=getIntent();
		if(intent.hasExtra("radius")){
			radius=intent.getIntExtra("radius", 1000);
		}
		handler = new Handler();
		
		pois = new ArrayList<PoiBean>();
		searchLists = new ArrayList<PoiBean>();
		
		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.showZoomControls(true);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		et_search = (EditText) findViewById(R.id.et_search);
		ll_pos = (LinearLayout) findViewById(R.id.ll_pos);
		ll_ss = (LinearLayout) findViewById(R.id.ll_ss);
		progress = (ProgressBar) findViewById(R.id.progress);
		icon_delete = (ImageView) findViewById(R.id.icon_delete);
		listview_pos = (ListView) findViewById(R.id.listview_pos);
		listview_search = (ListView) findViewById(R.id.listview_search);
		
		// A zero radius hides the search area, yet the nearby search is still issued later, with
		// radius 0.
		if(radius==0){
			ll_ss.setVisibility(View.GONE);
		}
		
		adapter = new MapLocationAdapter(this, pois);
		listview_pos.setAdapter(adapter);

		searchAdapter = new MapLocationAdapter(this, searchLists);
		listview_search.setAdapter(searchAdapter);
		
		onClicklistener();
		
		mBaiduMap = mMapView.getMap();
		// Starting zoom 15 lies inside the 11–20 range set just below.
		MapStatus ms = new MapStatus.Builder().zoom(15).build();
		//设定地图状态
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(ms));
		mBaiduMap.setMaxAndMinZoomLevel(20, 11);
		
		int type = 0;
		LocationClient locationClient = LocationHelper.GetLocationClient(this, type, true);
		ProgressDialog pd = UIHelper.showLoadingDialog(this,"正在获取位置，请稍候....");
		// The listener keeps the client and the dialog so it can dismiss the dialog and stop the
		// client from its callback.
		MapLocation locationListener = new MapLocation(locationClient,pd);
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		
		// Offline map data is set up and imported only under this setting. Otherwise mOffline
		// stays null, so importFromSDCard cannot be called on that path.
		if(app.isIntranet()){
			mOffline = new MKOfflineMap();
			mOffline.init(new MKOfflineMapListener() {
				@Override
				public void onGetOfflineMapState(int type, int state) {
					switch (type) {
					case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
						mOffline.getUpdateInfo(state);
					} break;
					case MKOfflineMap.TYPE_VER_UPDATE:
						// 版本更新提示
						Log.d("OfflineDemo", String.format("new offlinemap ver"));
						break;
					}
				}
			});				
			importFromSDCard();
		}		
	}
	
	public void importFromSDCard() {
		mOffline.importOfflineData();
	}
	
	private void onClicklistener() {
		listview_pos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Clears every checked flag first, so only the tapped row stays marked.
				for (PoiBean item : pois) {
					if (item.isChecked()) {
						item.setChecked(false);
					}
				}
				poiPosition=position;
				pois.get(position).setChecked(true);
				adapter.notifyDataSetChanged();

				LatLng cenpt = null;
				// Index 0 is the "我的位置" entry. It uses llcent, the converted map coordinate,
				// which that entry also stores.
				if(position == 0) {
					cenpt = llcent;
				}else {
					cenpt = new LatLng(pois.get(position).getLatitude(), pois.get(position).getLongitude());
				}
				
				MapStatusUpdate update = com.baidu.mapapi.map.MapStatusUpdateFactory
						.newLatLng(cenpt);
				mBaiduMap.animateMapStatus(update);
				// Moves the existing marker instead of adding one, so one selection marker stays
				// on the map.
				markerA.setPosition(cenpt);
			}
		});

		listview_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Matches by name, because searchLists indices differ from pois indices. If
				// several entries share the tapped name, all of them are checked and poiPosition
				// ends on the last one. For example, matches at 2 and 5 leave poiPosition at 5 and
				// the map on entry 5.
				for(int index=0;index<pois.size();index++) {
					PoiBean bean = pois.get(index);
					PoiBean searchBean = searchLists.get(position);
					if(searchBean.getName().equals(bean.getName())) {
						bean.setChecked(true);
						poiPosition = index;
						LatLng cenpt=llcent;
						// The own-position entry is recognised by its name and is centred on
						// llcent.
						if(!bean.getName().equals("我的位置")){
							cenpt = new LatLng(bean.getLatitude(), bean.getLongitude());
						}
						MapStatusUpdate update = com.baidu.mapapi.map.MapStatusUpdateFactory
								.newLatLng(cenpt);
						mBaiduMap.animateMapStatus(update);
						markerA.setPosition(cenpt);
						
					}else {
						bean.setChecked(false);
					}
				}
				icon_delete.setVisibility(View.GONE);
				listview_pos.smoothScrollToPosition(poiPosition);
				// Clearing the text fires afterTextChanged with empty text, which hides the search
				// list and shows ll_pos again.
				et_search.setText("");
			}
		});

		icon_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_search.setText("");
			}
		});
	}

	/**
	 * Fills searchLists with pois entries whose address or name contains the key, matching
	 * case-sensitively. An empty key shows the full list again and empties searchLists.
	 */
	private void searchNeayBy(String key){
		if(!TextUtils.isEmpty(key)){
			ll_pos.setVisibility(View.GONE);
			listview_search.setVisibility(View.VISIBLE);
			
		searchLists.clear();
		for (PoiBean poiBean : pois) {
			if (poiBean.getAddrStr().contains(key) || poiBean.getName().contains(key))
				searchLists.add(poiBean);
		}
		
			searchAdapter.notifyDataSetChanged();
		}else{
			ll_pos.setVisibility(View.VISIBLE);
			listview_search.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			searchLists.clear();
			searchAdapter.notifyDataSetChanged();
		}
	}
	class MapLocation implements BDLocationListener{
		LocationClient client;
		private ProgressDialog pd;

		public MapLocation(LocationClient client,ProgressDialog pd) {
			super();
			this.client = client;
			this.pd=pd;
		}

		@Override
		public void onReceiveLocation(final BDLocation location) {
			try {
				// The loading dialog is dismissed through handler before the fix is checked, so it
				// closes whatever the outcome.
				if (pd != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							 UIHelper.dismissLoadingDialog(pd,PoiLocationMapActivity.this);
						}
					});
				}
				// A fix at the Double.MIN_VALUE pair or at 0,0 is rejected, and the thrown message
				// ends up in the toast in the catch block.
				if ((location.getLatitude() == Double.MIN_VALUE && location.getLongitude() == Double.MIN_VALUE)
						|| (location.getLatitude() == 0d && location.getLongitude() == 0d)) {
					throw new Exception("0,位置返回结果无效");
				}
				int locType = location.getLocType();
				// Only these four location types proceed. Any other type falls through silently,
				// leaving the map, pois and btn_ok unchanged.
				if (locType == BDLocation.TypeGpsLocation
						|| locType == BDLocation.TypeNetWorkLocation
						|| locType == BDLocation.TypeOffLineLocation
						|| locType == BDLocation.TypeCacheLocation) {
					
					LatLng bdLatLng = LocationHelper.convertLocation(location.getLongitude(), location.getLatitude(), null);
					MapStatusUpdate update = MapStatusUpdateFactory
							.newMapStatus(new MapStatus.Builder()
									.target(bdLatLng).zoom(15.0f)
									.build());
					mBaiduMap.setMapStatus(update);
					// Removes earlier overlays before a static point marker and markerA are both
					// added at the fix.
					mBaiduMap.clear();
					BitmapDescriptor bitmap = BitmapDescriptorFactory
							.fromResource(R.drawable.point);
					MarkerOptions	option= new MarkerOptions().position(bdLatLng).icon(bitmap);
					mBaiduMap.addOverlay(option);
					MarkerOptions options = new MarkerOptions().position(bdLatLng).icon(
							BitmapDescriptorFactory.fromResource(R.drawable.icon_marka));
					markerA = (Marker) mBaiduMap.addOverlay(options);
					llcent = bdLatLng;
					// Attached here, so filtering runs only once pois holds its first entry.
					et_search.addTextChangedListener(PoiLocationMapActivity.this);
					
					PoiBean bean=new PoiBean();
					bean.setAddrStr(location.getAddrStr());
					bean.setName("我的位置");
					bean.setChecked(true);
					// Stores the converted bdLatLng, not the raw fix coordinates. This is the entry pois.get(0)
					// returns on confirm.
					bean.setLongitude(bdLatLng.longitude);
					bean.setLatitude(bdLatLng.latitude);
					pois.add(bean);
					
					// View updates and the search setup run in a runnable posted to handler, which
					// was created in onCreate, so they run on that thread.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							btn_ok.setVisibility(View.VISIBLE);
							adapter.notifyDataSetChanged();
							if(radius != 0)
								progress.setVisibility(View.VISIBLE);
							// Results come back to onGetPoiResult, because this activity is
							// registered as the listener.
							poiSearch = PoiSearch.newInstance();
							poiSearch.setOnGetPoiSearchResultListener(PoiLocationMapActivity.this);
										
							PoiNearbySearchOption option = new PoiNearbySearchOption();
							option.keyword(keyword);
										
							option.location(llcent);
							option.radius(radius);//检索半径，单位是米
							option.pageCapacity(pageCapacity);
							option.pageNum(pageNum);
							poiSearch.searchNearby(option);//发起附近检索请求

						}
					});
				}
			} catch (Exception e) {
				try {
					ApplicationHelper.toastLong(
							PoiLocationMapActivity.this,
							"获取位置信息失败：" + e.getMessage());
				} catch (Exception e2) {
					Utility.DebugError(e2);
				}
			} finally {
				try {
					// Runs in finally, so the client is stopped after this callback on every path:
					// a used fix, an invalid fix, an unlisted type or an exception.
					client.stop();
				} catch (Exception e2) {
				}
			}
		
		}
	}
	
	@Override
	public void onGetPoiResult(final PoiResult result) {
		progress.setVisibility(View.GONE);
		// A null result or RESULT_NOT_FOUND hides the search area. Other error codes only hide the
		// progress bar and add nothing.
		if (result == null
				|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			ll_ss.setVisibility(View.GONE);
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			if (result != null && result.getAllPoi() != null
					&& result.getAllPoi().size() > 0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Results are appended after existing entries, so index 0 stays the
						// own-position entry and an earlier poiPosition still points at the same
						// row.
						for(PoiInfo info : result.getAllPoi()) {
							PoiBean bean = new PoiBean();
							bean.setAddrStr(info.address);
							bean.setName(info.name);
							bean.setChecked(false);
							bean.setLatitude(info.location.latitude);
							bean.setLongitude(info.location.longitude);
							pois.add(bean);
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
			return;
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// The trimmed text decides emptiness, but the untrimmed text is passed on. For example, "
		// " counts as empty, while " 楼" searches for " 楼" including its leading space.
		if(et_search.getText().toString().trim().equals("")){
			icon_delete.setVisibility(View.GONE);
			searchNeayBy("");
		}else {
			icon_delete.setVisibility(View.VISIBLE);
			searchNeayBy(et_search.getText().toString());
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}
	
	private void goBack(){
		this.finish();
	}
	
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			this.finish();
		}else if(v.getId() == R.id.btn_ok){
			// pois stays empty until a valid fix is handled, so confirming earlier only shows this
			// toast.
			if(pois.size()<=0) {
				Toast.makeText(PoiLocationMapActivity.this, "未找到定位信息", Toast.LENGTH_SHORT).show();
				return;
			}
			PoiBean bean=pois.get(poiPosition);
			// Converts the stored coordinates with PositionUtil and writes the converted values
			// back into the bean in place, so that pois entry now holds the converted values.
			Gps gps=PositionUtil.bd09_To_Gcj02(bean.getLatitude(), bean.getLongitude());
			bean.setLongitude(gps.getWgLon());
			bean.setLatitude(gps.getWgLat());
			// The bean is serialised with the Gson from Utility and returned under the "location"
			// key with RESULT_OK.
			String sbean=Utility.CreateGson().toJson(bean);
			Intent data=new Intent();
			data.putExtra("location", sbean);
			setResult(RESULT_OK,data);
			goBack();
		}
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each MapView lifecycle call is forwarded after the matching super call, so the map
		// follows the activity's destroy, resume and pause.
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
