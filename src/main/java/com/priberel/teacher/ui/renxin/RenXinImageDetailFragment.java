/*
 * Shows one image full screen, zoomable through PhotoViewAttacher, and a tap on the photo closes
 * the host activity with a fade. newInstance stores url and flag as arguments, onCreate reads them
 * back, and onActivityCreated picks the source. With flag "native" the url is a local path decoded
 * directly. Otherwise it is a server file code: the fragment shows the thumbnail first and then
 * swaps in the full image, and it skips the thumbnail when the full image is already cached.
 */
package com.priberel.teacher.ui.renxin;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.workcircleImage.Bimp;
import com.priberel.teacher.ui.workcircleImage.PhotoViewAttacher;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class RenXinImageDetailFragment extends Fragment {
	private String url;
	private String flag;
	private String path;
	private String imagePath;
	private ImageView mImageView;
	private ProgressBar progressBar;
	private PhotoViewAttacher mAttacher;
	private DisplayImageOptions displayImageOptions;

	public static RenXinImageDetailFragment newInstance(String url, String flag) {
		final RenXinImageDetailFragment f = new RenXinImageDetailFragment();

		final Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("flag", flag);
		// Values travel as arguments so they survive the fragment being recreated.
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getArguments() != null ? getArguments().getString("url") : null;
		flag = getArguments() != null ? getArguments().getString("flag") : null;
		
		// Images are decoded as RGB_565, kept on disk but not in memory, and left unscaled. The
		// view keeps its current image while the next one loads, so the full image replaces the
		// thumbnail without a blank frame.
		displayImageOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(false).cacheInMemory(false)
		.cacheOnDisk(true).imageScaleType(ImageScaleType.NONE).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ImageView) v.findViewById(R.id.image);
		progressBar = (ProgressBar) v.findViewById(R.id.loading);

		mAttacher = new PhotoViewAttacher(mImageView);
		mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
					@Override
					public void onPhotoTap(View view, float x, float y) {
						getActivity().finish();
						getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
				});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MeansApplication app = Utility.GetApplication(getActivity());
		// flag must be non-null, since a missing flag argument throws here.
		if (flag.equals("native")) {
			mImageView.setBackgroundColor(0xFF000000);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			mImageView.setLayoutParams(layoutParams);
			mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mAttacher.update();
			try {
				mImageView.setImageBitmap(Bimp
						.revitionImageSize(url));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// One file code gives two URLs. For server S, code abc and session x, the thumbnail
			// URL is S + "TaskMsgDownload?thumbnail=true&fileCode=abc&sessionId=x" and the full
			// image URL is the same without thumbnail=true.
			this.path = app.getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode=" + url
					+ "&sessionId=" + app.getSessionId();
			this.imagePath = app.getServerUrl() + "TaskMsgDownload?fileCode=" + url
					+ "&sessionId=" + app.getSessionId();
			
			// When the full image is already in both caches the thumbnail step is skipped.
			if(this.isImageCacheAvailable(imagePath))
			{
				showDetail();
			}
			else
			{
				ImageLoader imageLoader = BitmapHelper
						.getImageLoader(getActivity(),
								BitmapHelper.ImageLoaderType_gallery);

				imageLoader.displayImage(path, mImageView, displayImageOptions, new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// The thumbnail is centered in the view and only scaled down if it is
						// larger.
						mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
						mAttacher.update();
						// The full image is requested only after the thumbnail has loaded.
						showDetail();
					}
				});
			}
			
		}
	}

	/**
	 * Loads the full-size image into the same view through the splash-type loader. The work is
	 * posted to the view's queue so it runs after the current callback.
	 */
	private void showDetail() {
		mImageView.post(new Runnable() {
			@Override
			public void run() {
				ImageLoader imageLoader = BitmapHelper
						.getImageLoader(mImageView.getContext(),
								BitmapHelper.ImageLoaderType_splash);
				imageLoader.displayImage(imagePath, mImageView,
						displayImageOptions, new SimpleImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								// The spinner appears only when the full image is not already
								// cached.
								if(!isImageCacheAvailable(imagePath))
									progressBar.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								progressBar.setVisibility(View.GONE);
								
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								progressBar.setVisibility(View.GONE);
								
								// The cast needs the image view's layout params to be FrameLayout
								// ones, matching the type the native branch sets.
								FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mImageView
										.getLayoutParams();
								layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
								layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
								mImageView.setLayoutParams(layoutParams);
								
								mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
								mAttacher.update();
							}
						});
			}
		});
	}
	
	/**
	 * Returns true only when the URL is found in both the disk cache and the memory cache of the
	 * shared ImageLoader instance; a disk-only hit returns false.
	 */
	public boolean isImageCacheAvailable(String imageUri) {
		return DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache()) != null 
				&& MemoryCacheUtils.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache()) != null;
	}

}
