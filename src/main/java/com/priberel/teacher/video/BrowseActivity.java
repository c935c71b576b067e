/*
 * Shows a full-screen pager over a list of local file paths taken from the intent, starting at a
 * given page. The adapter inflates one page per path and uses the file extension to choose what
 * the page shows. Pictures are loaded through the shared image loader, and a tap closes the
 * screen. Videos show a thumbnail of their first frame and open VideoPlayActivity on tap. An "n /
 * total" indicator follows the selected page, and every way of leaving fades out.
 */
package com.priberel.teacher.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Pages through the chat's local pictures and videos ("path", starting at "page"). A picture page
 * closes on tap; a video page shows its first frame and plays it in VideoPlayActivity on tap.
 */
public class BrowseActivity extends BaseActivity {

	/**
	 * Matched against the end of the lower-cased path in isVideo, so "CLIP.MP4" also counts as a
	 * video.
	 */
	private static final String[] VIDEO_FORMATS = { ".mp4", ".avi", ".3gp", ".mov" };

	private List<String> paths;
	private TextView tv_index;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_browse);
		pageTitle = "浏览";

		// A missing extra becomes an empty list, so the adapter shows no pages instead of failing
		// on null.
		paths = (List<String>) getIntent().getSerializableExtra("path");
		if (paths == null) {
			paths = new ArrayList<String>();
		}
		int page = getIntent().getIntExtra("page", 0);
		// An index outside the list falls back to the first page, e.g. page 5 with 3 paths opens
		// page 0.
		if (page < 0 || page >= paths.size()) {
			page = 0;
		}

		imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_gallery);
		// RGB_565 and no memory or disk cache keep full-screen pictures from piling up in memory
		// while paging.
		options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(false).cacheOnDisk(false)
				.imageScaleType(ImageScaleType.EXACTLY).build();

		tv_index = (TextView) findViewById(R.id.tv_index);
		ViewPager viewPager = (ViewPager) findViewById(R.id.vp_browse);
		viewPager.setAdapter(new BrowseAdapter());
		// Keeps the indicator in step as the user swipes.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		viewPager.setCurrentItem(page);
		// Called directly so the indicator also shows for the starting page.
		showIndex(page);
	}

	/**
	 * The indicator is only shown for more than one path; position is zero-based, so position 2 of
	 * 5 shows 3 and 5.
	 */
	private void showIndex(int position) {
		if (paths.size() > 1) {
			tv_index.setVisibility(View.VISIBLE);
			tv_index.setText(getString(R.string.viewpager_indicator, position + 1, paths.size()));
		} else {
			tv_index.setVisibility(View.GONE);
		}
	}

	/**
	 * The list mixes pictures and videos; videos are told apart by their file extension.
	 */
	private boolean isVideo(String path) {
		String lower = path.toLowerCase();
		for (String ext : VIDEO_FORMATS) {
			if (lower.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	private void goBack() {
		finish();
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

	private class BrowseAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough here.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final String path = paths.get(position);
			View page = LayoutInflater.from(BrowseActivity.this).inflate(R.layout.browse_page_item, container, false);
			ImageView iv_image = (ImageView) page.findViewById(R.id.iv_image);
			ImageView iv_play = (ImageView) page.findViewById(R.id.iv_play);
			if (isVideo(path)) {
				iv_play.setVisibility(View.VISIBLE);
				// A mini-size frame is made on the calling thread; when none can be made (null),
				// the image stays empty but the page can still be tapped to play.
				Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
				if (frame != null) {
					iv_image.setImageBitmap(frame);
				}
				page.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(BrowseActivity.this, VideoPlayActivity.class);
						intent.putExtra("video_path", path);
						startActivity(intent);
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
				});
			} else {
				iv_play.setVisibility(View.GONE);
				// The loader takes URIs, so the plain path gets the file scheme.
				imageLoader.displayImage("file://" + path, iv_image, options);
				page.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goBack();
					}
				});
			}
			// The page must be in the container before it is returned; destroyItem removes the
			// same view.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
