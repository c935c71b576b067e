/*
 * Shows a swipeable set of images, one ImageDetailFragment per URL in the launching intent,
 * starting at a requested index. The intent supplies the start index, a flag string and the URL
 * list. The flag is passed to every page fragment and also decides the page indicator: it is shown
 * only when the flag equals "web". The current page is saved in the instance state and, on
 * recreation, wins over the intent index.
 */
package com.priberel.teacher.ui.workcircle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.workcircleImage.HackyViewPager;
import com.priberel.teacher.ui.workcircleImage.ImageDetailFragment;

import java.util.ArrayList;

/**
 * Image pager activity. Contains {@link ImageDetailFragment}s
 * 
 * @see ImageDetailFragment
 */
public class WorkcircleImagePagerActivity extends FragmentActivity {
	/**
	 * Intent extra keys for callers: the start index (int, 0 when absent), the flag (string) and
	 * the image URLs (string array list).
	 */
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	public static final String EXTRA_IMAGE_FLAG = "image_flag";
	public static final String EXTRA_IMAGE_URLS = "image_urls";

	/**
	 * Bundle key that holds the pager index across activity recreation.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	private HackyViewPager mPager;
	private TextView indicator;
	private String flag;
	private int pagerPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		flag = getIntent().getStringExtra(EXTRA_IMAGE_FLAG);
		ArrayList<String> fileList = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);

		mPager = (HackyViewPager) findViewById(R.id.pager);
		ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), fileList);
		mPager.setAdapter(mAdapter);
		indicator = (TextView) findViewById(R.id.indicator);

		// The indicator starts at 1 of N, and onPageSelected below rewrites it on each page
		// change.
		if (flag.equals("web")) {
			CharSequence text = getString(R.string.viewpager_indicator, 1, mPager.getAdapter().getCount());
			indicator.setText(text);
			indicator.setVisibility(View.VISIBLE);
		} else {
			indicator.setVisibility(View.GONE);
		}
		// 更新下标
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (flag.equals("web")) {
					// Positions are zero-based, hence the +1: on the third of five URLs, position
					// 2 formats as 3 and 5.
					CharSequence text = getString(R.string.viewpager_indicator, position + 1,
							mPager.getAdapter().getCount());
					indicator.setText(text);
					indicator.setVisibility(View.VISIBLE);
				} else {
					indicator.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}
		});
		// The saved position overrides the intent index, so a rotation keeps the page the user had
		// reached.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		// This runs after the listener is attached, so moving off page 0 also passes through
		// onPageSelected and updates the indicator.
		mPager.setCurrentItem(pagerPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	/**
	 * Builds one detail fragment per URL on demand. FragmentStatePagerAdapter keeps only saved
	 * state for pages far from the current one, not the fragments themselves.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public ArrayList<String> fileList;

		public ImagePagerAdapter(FragmentManager fm, ArrayList<String> fileList) {
			super(fm);
			this.fileList = fileList;
		}

		@Override
		public int getCount() {
			// A null URL list gives an empty pager instead of a NullPointerException.
			return fileList == null ? 0 : fileList.size();
		}

		@Override
		public Fragment getItem(int position) {
			String url = fileList.get(position);
			// Every page gets the same activity-level flag along with its own URL.
			return ImageDetailFragment.newInstance(url, flag);
		}

	}
}
