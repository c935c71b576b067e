/*
 * Shows a list of image paths full screen in a ViewPager, one page per path. onCreate reads the
 * list and start index from the intent, clamps the index and builds an image loader with memory
 * and disk caching off. showIndex sets a position indicator from R.string.viewpager_indicator on
 * the first display and on every page change. ImageAdapter creates each page as an ImageView on
 * demand and loads it through toUri. A tap on a page, the back key or the back button all close
 * the screen with a fade.
 */
package com.priberel.teacher.ui.chat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.BitmapHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen viewer for local pictures: pages through the "image" list starting at "ID"; a tap
 * closes it.
 */
public class ShowImageActivity extends BaseActivity {

	private ViewPager viewPager;
	private TextView tv_index;
	private List<String> images;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature and flags are set before setContentView, which requestWindowFeature
		// requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_show_image);
		pageTitle = "查看图片";

		images = (List<String>) getIntent().getSerializableExtra("image");
		// A missing extra gives an empty list: the pager has no pages and the indicator stays
		// hidden.
		if (images == null) {
			images = new ArrayList<String>();
		}
		int index = getIntent().getIntExtra("ID", 0);
		// ChatActivity passes -1 when the tapped file is not in its list.
		if (index < 0 || index >= images.size()) {
			// Any out-of-range index falls back to the first image, e.g. 5 with 3 images becomes
			// 0.
			index = 0;
		}

		imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_gallery);
		// RGB_565 uses 2 bytes per pixel instead of 4. With both caches off, a page is decoded
		// again each time the pager recreates it.
		options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(false).cacheOnDisk(false)
				.imageScaleType(ImageScaleType.EXACTLY).build();

		tv_index = (TextView) findViewById(R.id.tv_index);
		viewPager = (ViewPager) findViewById(R.id.vp_image);
		viewPager.setAdapter(new ImageAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		// showIndex is also called directly, because the listener may not fire when the pager
		// already sits on the target item, e.g. index 0.
		viewPager.setCurrentItem(index);
		showIndex(index);
	}

	private void showIndex(int position) {
		// With one image or none, the indicator is hidden.
		if (images.size() > 1) {
			tv_index.setVisibility(View.VISIBLE);
			tv_index.setText(getString(R.string.viewpager_indicator, position + 1, images.size()));
		} else {
			tv_index.setVisibility(View.GONE);
		}
	}

	/**
	 * Paths without a scheme are local files.
	 */
	private String toUri(String path) {
		if (path.contains("://")) {
			return path;
		}
		return "file://" + path;
	}

	private void goBack() {
		finish();
		// The fade must be set right after finish() to replace the default exit animation.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private class ImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so a plain identity
			// check matches them.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ShowImageActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
			// The view is added to the container before it is returned, as PagerAdapter expects;
			// destroyItem removes the same view.
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// Loading is asynchronous, so the ImageView can be shown before its bitmap arrives.
			imageLoader.displayImage(toUri(images.get(position)), imageView, options);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
