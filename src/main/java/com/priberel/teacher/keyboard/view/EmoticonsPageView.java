/*
 * setBuilder flattens every set into one list of Page records, notes each set's first page index
 * and page count, and gives that list to an adapter that builds each page's grid on demand. Each
 * ViewPager selection goes through pageSelected, which compares the new page's set with the
 * previous page's set to choose between an in-set indicator move and a set change. Cell clicks and
 * cell creation go to the main IView listener first, then to the added ones.
 */
package com.priberel.teacher.keyboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.teacher.keyboard.bean.EmoticonBean;
import com.priberel.teacher.keyboard.bean.EmoticonSetBean;
import com.priberel.teacher.keyboard.utils.EmoticonsKeyboardBuilder;
import com.priberel.teacher.keyboard.utils.imageloader.ImageBase;
import com.priberel.teacher.keyboard.view.I.IView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of emoticons, set after set: each page holds line rows of row emoticons (the last cell a
 * delete key when the set asks for one). Taps go to the IView listeners; moving between pages
 * drives the indicator listener, and moving into another set is reported with onPageChangeTo.
 */
public class EmoticonsPageView extends ViewPager {

	public interface OnEmoticonsPageViewListener {
		/** The pages were built; count is the page count of the first set. */
		public void emoticonsPageViewInitFinish(int count);

		/** Another set is shown; count is its page count. */
		public void emoticonsPageViewCountChanged(int count);

		/** The page at position of the current set is shown. */
		public void playTo(int position);

		/** Moved from one page of the current set to another. */
		public void playBy(int startPosition, int nextPosition);
	}

	/** One page: the emoticons of one set shown on it. */
	private static class Page {
		/**
		 * Index of the owning set in the builder's list, and this page's place within that set.
		 */
		int setIndex;
		int pageInSet;
		EmoticonSetBean set;
		/**
		 * A subList view onto the set's emoticon list, taken in setBuilder.
		 */
		List<EmoticonBean> items;
	}

	private final ArrayList<Page> pages = new ArrayList<Page>();
	/**
	 * For set s, setFirstPage.get(s) is the index in pages of its first page and
	 * setPageCount.get(s) is its page count; setBuilder fills both in set order.
	 */
	private final ArrayList<Integer> setFirstPage = new ArrayList<Integer>();
	private final ArrayList<Integer> setPageCount = new ArrayList<Integer>();
	private OnEmoticonsPageViewListener indicatorListener;
	private IView iViewListener;
	private final ArrayList<IView> iViewListeners = new ArrayList<IView>();
	/**
	 * The page selected last, compared with the next selection to tell a move inside one set from
	 * a move into another.
	 */
	private int oldPosition = 0;

	public EmoticonsPageView(Context context) {
		this(context, null);
	}

	public EmoticonsPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pageSelected(position);
			}
		});
	}

	public void setOnIndicatorListener(OnEmoticonsPageViewListener listener) {
		this.indicatorListener = listener;
	}

	/**
	 * The listener that the keyboard itself uses; it is called before the added ones.
	 */
	public void setIViewListener(IView listener) {
		this.iViewListener = listener;
	}

	public void addIViewListener(IView listener) {
		iViewListeners.add(listener);
	}

	public void setBuilder(EmoticonsKeyboardBuilder builder) {
		pages.clear();
		setFirstPage.clear();
		setPageCount.clear();
		if (builder != null) {
			ArrayList<EmoticonSetBean> sets = builder.getEmoticonSetBeanList();
			for (int s = 0; s < sets.size(); s++) {
				EmoticonSetBean set = sets.get(s);
				List<EmoticonBean> list = set.getEmoticonList() == null ? new ArrayList<EmoticonBean>()
						: set.getEmoticonList();
				// A page holds line*row cells, minus one when the delete key is shown: 3 lines of
				// 7 leave 20 emoticons. The value is at least 1, so the division below is never by
				// zero.
				int perPage = Math.max(1, set.getLine() * set.getRow() - (set.isShowDelBtn() ? 1 : 0));
				// Ceiling division with at least one page, so an empty set still gets one blank
				// page: 45 emoticons at 20 per page give (45+19)/20 = 3 pages.
				int count = Math.max(1, (list.size() + perPage - 1) / perPage);
				setFirstPage.add(pages.size());
				setPageCount.add(count);
				for (int p = 0; p < count; p++) {
					Page page = new Page();
					page.setIndex = s;
					page.pageInSet = p;
					page.set = set;
					// Both bounds are clamped to the list size, so the last page takes the
					// remainder: page 2 of those 45 gets items 40 to 44.
					page.items = list.subList(Math.min(p * perPage, list.size()),
							Math.min((p + 1) * perPage, list.size()));
					pages.add(page);
				}
			}
		}
		// The new adapter starts at page 0, so the remembered selection is reset to match it.
		oldPosition = 0;
		setAdapter(new EmoticonsPagerAdapter());
		// Only a builder with at least one set is reported, with the first set's page count.
		if (indicatorListener != null && !setPageCount.isEmpty())
			indicatorListener.emoticonsPageViewInitFinish(setPageCount.get(0));
	}

	/**
	 * Shows the first page of the set at setIndex.
	 */
	public void setPageSelect(int setIndex) {
		// Set indexes out of range are ignored; false jumps straight to the page without scrolling
		// through the pages between.
		if (setIndex >= 0 && setIndex < setFirstPage.size())
			setCurrentItem(setFirstPage.get(setIndex), false);
	}

	private void pageSelected(int position) {
		if (position < 0 || position >= pages.size())
			return;
		Page newPage = pages.get(position);
		// After the page list shrinks, oldPosition can lie past its end; then there is no previous
		// page and the move counts as a set change.
		Page oldPage = oldPosition < pages.size() ? pages.get(oldPosition) : null;
		oldPosition = position;
		// Within one set only the indicator moves, by in-set page numbers; the IView listeners
		// hear nothing.
		if (oldPage != null && oldPage.setIndex == newPage.setIndex) {
			if (indicatorListener != null)
				indicatorListener.playBy(oldPage.pageInSet, newPage.pageInSet);
			return;
		}
		// The indicator is first resized to the new set's page count and then pointed at the page
		// reached, which is the set's last page when scrolling back into it.
		if (indicatorListener != null) {
			indicatorListener.emoticonsPageViewCountChanged(setPageCount.get(newPage.setIndex));
			indicatorListener.playTo(newPage.pageInSet);
		}
		if (iViewListener != null)
			iViewListener.onPageChangeTo(newPage.setIndex);
		// A copy is iterated, so a listener that adds listeners while it runs does not disturb the
		// loop.
		for (IView l : new ArrayList<IView>(iViewListeners)) {
			l.onPageChangeTo(newPage.setIndex);
		}
	}

	private void itemClick(EmoticonBean bean) {
		if (iViewListener != null)
			iViewListener.onItemClick(bean);
		for (IView l : new ArrayList<IView>(iViewListeners)) {
			l.onItemClick(bean);
		}
	}

	private void itemDisplay(EmoticonBean bean) {
		if (iViewListener != null)
			iViewListener.onItemDisplay(bean);
		for (IView l : new ArrayList<IView>(iViewListeners)) {
			l.onItemDisplay(bean);
		}
	}

	private View createPageView(Page page) {
		Context context = getContext();
		EmoticonSetBean set = page.set;
		LinearLayout pageView = new LinearLayout(context);
		pageView.setOrientation(LinearLayout.VERTICAL);
		int spacing = set.getVerticalSpacing();
		pageView.setPadding(0, spacing, 0, spacing);
		// index runs across all rows, so the delete key always takes the last slot of the page,
		// even on a short last page, and slots past the items become blank views.
		int cells = set.getLine() * set.getRow();
		int index = 0;
		for (int r = 0; r < set.getLine(); r++) {
			LinearLayout rowView = new LinearLayout(context);
			rowView.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
			if (r > 0)
				rowParams.topMargin = spacing;
			pageView.addView(rowView, rowParams);
			for (int c = 0; c < set.getRow(); c++, index++) {
				View cell;
				if (set.isShowDelBtn() && index == cells - 1) {
					cell = createDeleteCell(context);
				} else if (index < page.items.size()) {
					final EmoticonBean bean = page.items.get(index);
					cell = new FaceView(context, ImageBase.getDrawable(context, bean.getIconUri()),
							set.getItemPadding());
					cell.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							itemClick(bean);
						}
					});
					// Called each time a page view is built, so a page that the adapter destroys
					// and rebuilds reports its emoticons again.
					itemDisplay(bean);
				} else {
					cell = new View(context);
				}
				// Zero width with weight 1 splits each row evenly among its cells, just as the
				// rows share the page height by weight.
				rowView.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
		}
		return pageView;
	}

	private View createDeleteCell(Context context) {
		TextView del = new TextView(context);
		del.setText("删除");
		del.setTextColor(Color.GRAY);
		del.setGravity(Gravity.CENTER);
		del.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete key reports a bean of type FACE_TYPE_DEL with its other two fields
				// null, through the same listeners as emoticon taps.
				itemClick(new EmoticonBean(EmoticonBean.FACE_TYPE_DEL, null, null));
			}
		});
		return del;
	}

	private class EmoticonsPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is its own key, because instantiateItem returns the view it adds.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = createPageView(pages.get(position));
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Emoticon cell: the picture centred and kept square, inset by the set's item padding (at
	 * most a quarter of the cell, so small cells still show it).
	 */
	private static class FaceView extends View {
		private final Drawable drawable;
		private final int padding;

		FaceView(Context context, Drawable drawable, int padding) {
			super(context);
			this.drawable = drawable;
			this.padding = padding;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (drawable == null)
				return;
			int min = Math.min(getWidth(), getHeight());
			// In a 60x50 cell with padding 20, min is 50, the padding is capped at 12 and size is
			// 26, so the picture is drawn at left 17, top 12.
			int size = min - 2 * Math.min(padding, min / 4);
			if (size <= 0)
				return;
			int left = (getWidth() - size) / 2;
			int top = (getHeight() - size) / 2;
			drawable.setBounds(left, top, left + size, top + size);
			drawable.draw(canvas);
		}
	}
}
