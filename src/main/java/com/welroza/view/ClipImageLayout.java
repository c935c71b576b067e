/*
 * Stacks a zoomable image view beneath a clipping border view, with both filling the layout. The
 * two views share one horizontal padding, converted from dp to px in the constructor, and clip()
 * delegates to the zoom view. init decodes an image file sized to the screen, then retries at half
 * and at quarter size on OutOfMemoryError.
 */
package com.welroza.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.photoselector.R;
import com.photoselector.util.CommonUtils;

/**
 * 综合控制圆形头像编辑
 */
public class ClipImageLayout extends RelativeLayout
{

	private ClipZoomImageView mZoomImageView;
	private ClipImageBorderView mClipImageView;
	/**
	 * 水平边距，单位dp，构造时换算为px
	 */
	private int					mHorizontalPadding = 20;

	public ClipImageLayout(Context context , AttributeSet attrs)
	{
		super(context , attrs);
		mZoomImageView = new ClipZoomImageView(getContext());
		mClipImageView = new ClipImageBorderView(getContext());

		android.widget.RelativeLayout.LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT , LayoutParams.MATCH_PARENT);
		mZoomImageView.setImageDrawable(getResources().getDrawable(
				R.drawable.a));
		this.addView(mZoomImageView , lp);
		this.addView(mClipImageView , lp);
		// 计算padding的px
		mHorizontalPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP , mHorizontalPadding , getResources()
						.getDisplayMetrics());
		mZoomImageView.setHorizontalPadding(mHorizontalPadding);
		mClipImageView.setHorizontalPadding(mHorizontalPadding);
	}

	public void init(String imgpath){
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Bitmap bm = null;

		// 内存不足时逐步缩小解码尺寸
		try{
			bm = CommonUtils.OptimizeBitmap(imgpath , dm.widthPixels , dm.heightPixels);
		}catch(OutOfMemoryError e){
			try{
				bm = CommonUtils.OptimizeBitmap(imgpath , (dm.widthPixels / 2) , (dm.heightPixels / 2));
			}catch(OutOfMemoryError e2){
				// An OutOfMemoryError at quarter size is not caught here and propagates to the
				// caller.
				bm = CommonUtils.OptimizeBitmap(imgpath , (dm.widthPixels / 4) , (dm.heightPixels / 4));
			}
		}
		mZoomImageView.setImageBitmap(bm);
	}

	/**
	 * Only stores the value; the child views received their padding in the constructor and are not
	 * updated here.
	 */
	public void setHorizontalPadding(int mHorizontalPadding)
	{
		this.mHorizontalPadding = mHorizontalPadding;
	}
	
	/**
	 * 裁切图片
	 */
	public Bitmap clip()
	{
		return mZoomImageView.clip();
	}

}
