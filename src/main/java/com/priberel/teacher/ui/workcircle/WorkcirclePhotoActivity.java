/*
 * Previews a list of chosen photos in a pager, lets the user delete the one shown, and returns the
 * remaining list as the "pics" result extra. The intent supplies "image" (a string list) and "ID"
 * (the start page). Every string becomes an ImageView up front. Strings containing a dot or slash
 * are decoded as local files through Bimp, and the rest are treated as file codes and loaded from
 * the server with the session id. The page listener keeps the current index in count, and the
 * delete button uses it to remove the same entry from both pics and the view list.
 */
package com.priberel.teacher.ui.workcircle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.workcircleImage.Bimp;
import com.priberel.teacher.ui.workcircleImage.PhotoViewAttacher;
import com.priberel.teacher.util.BitmapHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class WorkcirclePhotoActivity extends BaseActivity {

	/**
	 * Current page index, set only by onPageSelected. Delete uses it for both lists.
	 */
	private int count;
	private ViewPager pager;
	private MyPageAdapter adapter;
	private DisplayImageOptions displayImageOptions;
	/**
	 * Reassigned for each ImageView built, so it ends up attached to the last image.
	 * instantiateItem calls update on that one.
	 */
	private PhotoViewAttacher mAttacher;

	/**
	 * Stays null until the first image is built, and stays null if the intent list is empty.
	 */
	private ArrayList<View> listViews = null;
	RelativeLayout photo_relativeLayout;
	private ArrayList<String> pics = new ArrayList<String>();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo);

		photo_relativeLayout = (RelativeLayout) findViewById(R.id.photo_relativeLayout);
		photo_relativeLayout
		.setBackgroundColor(0x70000000);
		imageOption();
		Intent intent = getIntent();
		int id = intent.getIntExtra("ID", 0);
		pics = intent.getStringArrayListExtra("image");
		
		((Button) findViewById(R.id.photo_bt_del))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// With no views or only one left, delete empties pics and finishes at once
						// with the empty list.
						if (listViews == null || listViews.size() == 1) {
							pics.clear();
							onDeal();
						} else {
							// The same index is removed from pics and listViews so the two stay
							// aligned. With three photos and the second page shown, count 1 drops
							// the middle entry. removeAllViews together with POSITION_NONE makes
							// the pager rebuild its pages.
							pics.remove(count);
							pager.removeAllViews();
							listViews.remove(count);
							adapter.setListViews(listViews);
							adapter.notifyDataSetChanged();
						}
					}

				});
		((Button) findViewById(R.id.photo_bt_enter))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onDeal();
					}

				});
		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setOnPageChangeListener(pageChangeListener);
		// All views are built before the adapter exists, because the adapter takes its size from
		// the list at construction.
		for (int i = 0; i < pics.size(); i++) {
			initListViews(pics.get(i));
		}
		adapter = new MyPageAdapter(listViews);
		pager.setAdapter(adapter);
		pager.setCurrentItem(id);
		
	}
	
	/**
	 * imageLoader
	 */
	private void imageOption(){
		// Display options: RGB_565 bitmaps, no memory cache, disk cache on, and no scaling.
		displayImageOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false)
		.cacheInMemory(false)
		.cacheOnDisk(true)
		.imageScaleType(
				ImageScaleType.NONE)
		
		.build();
	}
	
	private void initListViews(String bm) {
		if (listViews == null)
			listViews = new ArrayList<View>();
		
		ImageView img = new ImageView(this);// 构造ImageView对象
		mAttacher = new PhotoViewAttacher(img);
		img.setBackgroundColor(0xff000000);
		img.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mAttacher.update();
		
		// A string such as "dir/a.jpg" is decoded as a local file. A bare code with no dot or
		// slash goes to the server branch. Decode errors are only printed, leaving the view empty.
		if(bm.contains(".") || bm.contains("/")){
			try {
				img.setImageBitmap(Bimp.revitionImageSize(bm));
			} catch (Exception e) {
			    e.printStackTrace();
				}
		}else{
			// The URL is the server base plus TaskMsgDownload, with the file code and the session
			// id as query parameters.
			String url = app.getServerUrl()+"TaskMsgDownload?fileCode="+bm+"&sessionId="+app.getSessionId();
			ImageLoader imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_splash);
			imageLoader.displayImage(url, img, displayImageOptions);
			// Server images use CENTER_CROP, while local ones keep CENTER_INSIDE.
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mAttacher.update();
		}
		
		listViews.add(img);
	}

	class MyPageAdapter extends PagerAdapter {
		
		private ArrayList<View> listViews;
		/**
		 * A cached count that changes only through the constructor or setListViews, so
		 * setListViews must follow any change to the list.
		 */
		private int size;
		public MyPageAdapter(ArrayList<View> listViews) {// 构造函数
																// //初始化viewpager的时候给的一个页面
			this.listViews = listViews;
			size = listViews == null ? 0 : listViews.size();
		}
		
		public void setListViews(ArrayList<View> listViews) {// 自己写的一个方法用来添加数据
			this.listViews = listViews;
			size = listViews == null ? 0 : listViews.size();
		}

		@Override
		public int getCount() {// 返回数量
			return size;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void destroyItem(View view, int position, Object object) {// 销毁view对象
			((ViewPager) view).removeView(listViews.get(position % size));// 删除页卡
		}

		@Override
		public Object instantiateItem(View view, int position) {// 这个方法用来实例化页卡
			// Any exception from addView is ignored, and the view is still returned as the page
			// key.
			try {
				((ViewPager) view).addView(listViews.get(position % size), 0);// 添加页卡
			} catch (Exception e) {
			}
			mAttacher.update();
			return listViews.get(position % size);
		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by the views themselves, so a view matches only itself.
			return view == object;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every page be rebuilt on notifyDataSetChanged, which deletion
			// needs because the indices shift.
			return POSITION_NONE;
		}

	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		public void onPageScrollStateChanged(int state) {

		}


		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}


		public void onPageSelected(int position) {
			count = position;
		}

	};

	/**
	 * Returns whatever remains in pics, possibly empty, with RESULT_OK, then finishes.
	 */
	private void onDeal() {
		Intent intent = new Intent();
		intent.putExtra("pics", pics);
		setResult(RESULT_OK, intent);
		this.finish();
	}

}
