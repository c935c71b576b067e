package com.priberel.teacher.keyboard.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priberel.teacher.keyboard.bean.EmoticonSetBean;
import com.priberel.teacher.keyboard.utils.EmoticonsKeyboardBuilder;
import com.priberel.teacher.keyboard.utils.Utils;
import com.priberel.teacher.keyboard.utils.imageloader.ImageBase;

import java.util.ArrayList;

/**
 * Tab bar under the emoticon pages: one tab per emoticon set (then any added with addData), in a
 * row that scrolls sideways, with fixed views (such as a delete key) at either end. A tap on a
 * tab selects it and tells the listeners its position.
 */
public class EmoticonsToolBarView extends LinearLayout {

	public interface OnToolBarItemClickListener {
		public void onToolBarItemClick(int position);
	}

	private static final int COLOR_SELECTED = Color.parseColor("#DDDDDD");

	private final LinearLayout leftFixed;
	private final LinearLayout rightFixed;
	private final HorizontalScrollView scrollView;
	private final LinearLayout tabs;
	private final int tabWidth;
	private final int tabPadding;

	private OnToolBarItemClickListener listener;
	private final ArrayList<OnToolBarItemClickListener> listeners = new ArrayList<OnToolBarItemClickListener>();

	public EmoticonsToolBarView(Context context) {
		this(context, null);
	}

	public EmoticonsToolBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		tabWidth = Utils.dip2px(context, 56);
		tabPadding = Utils.dip2px(context, 8);

		leftFixed = new LinearLayout(context);
		addView(leftFixed, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		scrollView = new HorizontalScrollView(context);
		scrollView.setHorizontalScrollBarEnabled(false);
		tabs = new LinearLayout(context);
		tabs.setOrientation(HORIZONTAL);
		// The tabs take their own width inside the scroll view, so they can run wider than the bar
		// and scroll.
		scrollView.addView(tabs, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Weight 1 makes the scrolling part fill whatever space the fixed ends leave.
		addView(scrollView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		rightFixed = new LinearLayout(context);
		addView(rightFixed, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The listener that the keyboard itself uses; it is called before the added ones.
	 */
	public void setOnToolBarItemClickListener(OnToolBarItemClickListener listener) {
		this.listener = listener;
	}

	public void addOnToolBarItemClickListener(OnToolBarItemClickListener listener) {
		listeners.add(listener);
	}

	/**
	 * One tab per set of the builder, the first one selected.
	 */
	public void setBuilder(EmoticonsKeyboardBuilder builder) {
		// This removes every tab, including those added with addData. The fixed views at the ends
		// stay.
		tabs.removeAllViews();
		if (builder == null)
			return;
		for (EmoticonSetBean set : builder.getEmoticonSetBeanList()) {
			addTab(ImageBase.getDrawable(getContext(), set.getIconUri()));
		}
		// With no sets there are no tabs, and nothing is selected.
		setToolBtnSelect(0);
	}

	/**
	 * Adds a tab showing the drawable resource imgId.
	 */
	public void addData(int imgId) {
		// An id that is not a drawable resource throws Resources.NotFoundException.
		addTab(getResources().getDrawable(imgId));
	}

	private void addTab(Drawable icon) {
		ImageView tab = new ImageView(getContext());
		tab.setImageDrawable(icon);
		tab.setScaleType(ImageView.ScaleType.FIT_CENTER);
		tab.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
		// The tab's index is fixed when it is added. It holds because tabs are only appended or
		// all removed together.
		final int position = tabs.getChildCount();
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tab is selected before the listeners run, so a listener may still move the
				// selection elsewhere.
				setToolBtnSelect(position);
				if (listener != null)
					listener.onToolBarItemClick(position);
				for (OnToolBarItemClickListener l : new ArrayList<OnToolBarItemClickListener>(listeners)) {
					l.onToolBarItemClick(position);
				}
			}
		});
		tabs.addView(tab, new LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Adds a view that does not scroll with the tabs, at the right end when isRight.
	 */
	public void addFixedView(View view, boolean isRight) {
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		if (isRight)
			rightFixed.addView(view, params);
		else
			leftFixed.addView(view, params);
	}

	/**
	 * Marks the tab at position as selected and scrolls it into view.
	 */
	public void setToolBtnSelect(int position) {
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabs.getChildAt(i).setBackgroundColor(i == position ? COLOR_SELECTED : Color.TRANSPARENT);
		}
		if (position >= 0 && position < tabs.getChildCount()) {
			final View tab = tabs.getChildAt(position);
			// Posted so that it runs after pending layout, when a tab that was just added has its
			// position.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					// Scrolls only as far as needed: to the left edge if the tab is cut off on the
					// left, otherwise to the right edge.
					if (tab.getLeft() < scrollView.getScrollX())
						scrollView.smoothScrollTo(tab.getLeft(), 0);
					else if (tab.getRight() > scrollView.getScrollX() + scrollView.getWidth())
						scrollView.smoothScrollTo(tab.getRight() - scrollView.getWidth(), 0);
				}
			});
		}
	}
}
