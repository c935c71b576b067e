/*
 * Shows a swipeable pager of the image paths passed in the launching intent, lets the user delete
 * the image on screen, and hands the remaining list back to the caller in the result extra "pics".
 * onCreate builds the pager from the saved list when the activity is recreated, and from the
 * intent otherwise. A page listener keeps the shown index in currentPostion, which onImageDelClick
 * uses to remove an entry and rebuild the adapter. Deleting the last remaining image and pressing
 * OK both end in onDeal, which sets RESULT_OK and finishes.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.workcircleImage.HackyViewPager;

import java.util.ArrayList;

public class RenXinImageViewActivity extends FragmentActivity {
    public static final String EXTRA_IMAGE_URLS = "image_urls";
    public static final String EXTRA_IMAGE_INDEX = "image_index";
    private static final String STATE_POSITION = "state_position";

    private HackyViewPager mPager;
    private int pagerPosition;
    private ImagePagerAdapter mAdapter;
    private Button btn_del;
    private Button btn_ok;
    private int currentPostion;
    private String flag;

    ArrayList<String> pics = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.renxin_image_view);

		Intent intent = this.getIntent();
		pagerPosition = intent.getIntExtra(EXTRA_IMAGE_INDEX, 0);
		// A saved list takes priority over the intent list, so after recreation the pager shows
		// the list as the user edited it, not as it was launched.
		pics = savedInstanceState != null ? savedInstanceState.getStringArrayList(EXTRA_IMAGE_URLS)
				: intent.getStringArrayListExtra(EXTRA_IMAGE_URLS);
		
		this.mPager = (HackyViewPager) findViewById(R.id.viewPager);
		this.btn_del = (Button)this.findViewById(R.id.btn_del);
		this.btn_ok = (Button)this.findViewById(R.id.btn_ok);
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), pics);
		mPager.setAdapter(mAdapter);
		// 更新下标
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int currentItem) {
				currentPostion = currentItem;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The saved page index likewise takes priority over the start index from the intent.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		mPager.setCurrentItem(pagerPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The page index and the list are saved, so deletions made before recreation are kept.
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
		outState.putStringArrayList(EXTRA_IMAGE_URLS, pics);
	}

	public void onImageDelClick(View v)
	{
		// Deleting the only image finishes at once with an empty list instead of leaving an empty
		// pager.
		if(pics.size() == 1)
		{
			pics.clear();
			onDeal();
		}else
		{
			int size = pics.size();
			// currentPostion is set by onPageSelected and reset below on a jump to page 0.
			pics.remove(currentPostion);
			// A new adapter over the same, now shorter list makes the pager rebuild its pages from
			// the current contents.
			mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), pics);
			mPager.setAdapter(mAdapter);
			// size is the count before removal. With 5 images, deleting index 2 stays at index 2,
			// which now shows the former fourth image. Deleting index 4, the old last page, jumps
			// to page 0 because index 4 no longer exists.
			if((currentPostion ==0) || (currentPostion == (size -1)))
			{
				mPager.setCurrentItem(0);
				currentPostion = 0;
			}else
			{
				mPager.setCurrentItem(currentPostion);
			}
		}
	}
	public void onImageOkClick(View v)
	{
		onDeal();
	}
	private void onDeal()
	{
		Intent i = new Intent();
		i.putExtra("pics", pics);
		this.setResult(RESULT_OK, i);
		this.finish();
	}
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public ArrayList<String> images;

		public ImagePagerAdapter(FragmentManager fm, ArrayList<String> images) {
			super(fm);
			this.images = images;
		}

		@Override
		public int getCount() {
			return images == null ? 0 : images.size();
		}

		@Override
		public Fragment getItem(int position) {
			// A path containing a dot or a slash is treated as a local file ("native") and
			// anything else as a web image. For example, "a/b.jpg" gives native and "abc123" gives
			// web. The result is written to the activity's shared flag field before being passed
			// to the fragment.
			String url = this.images.get(position);
			if (url.contains(".") || url.contains("/")) {
				flag = "native";

			} else {
				flag = "web";

			}
			return RenXinImageDetailFragment.newInstance(url, flag);
		}

	}
}
