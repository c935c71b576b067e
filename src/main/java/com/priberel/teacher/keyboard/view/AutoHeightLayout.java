package com.priberel.teacher.keyboard.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.priberel.teacher.keyboard.utils.Utils;

/**
 * Bottom input area that follows the soft keyboard. It watches the window for the keyboard
 * opening, closing and changing height (OnSoftPop, OnSoftClose, OnSoftChanegHeight), and owns a
 * panel (setAutoHeightLayoutView) that takes the keyboard's place with the keyboard's height:
 * showView shows it, hideAutoView hides it. mKeyboardState says what is open; keyHight is the
 * height the keyboard or the panel takes now, 0 when neither is open.
 */
public class AutoHeightLayout extends RelativeLayout {

	/** Neither the soft keyboard nor the panel is open. */
	public static final int KEYBOARD_STATE_NONE = 100;
	/** The panel is open. */
	public static final int KEYBOARD_STATE_FUNC = 102;
	/** The soft keyboard is open. */
	public static final int KEYBOARD_STATE_BOTH = 103;

	protected Context mContext;
	public int mKeyboardState = KEYBOARD_STATE_NONE;
	public int keyHight = 0;

	/** Height of the panel: the last keyboard height seen, or a default before that. */
	protected int mAutoViewHeight;
	protected View mAutoHeightLayoutView;

	private boolean mSoftOpen = false;
	private int mSoftHeight = 0;
	private final Rect mVisibleRect = new Rect();

	private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			checkSoftKeyboard();
		}
	};

	public AutoHeightLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// 230 dp is used until a keyboard height has been measured.
		mAutoViewHeight = Utils.dip2px(context, 230);
	}

	/**
	 * The panel that stands in for the keyboard; it starts hidden.
	 */
	public void setAutoHeightLayoutView(View view) {
		mAutoHeightLayoutView = view;
		// The panel gets the remembered height right away. Nothing changes while the view has no
		// layout params yet.
		setAutoViewHeight(mAutoViewHeight);
		view.setVisibility(View.GONE);
	}

	private void setAutoViewHeight(int height) {
		mAutoViewHeight = height;
		if (mAutoHeightLayoutView == null)
			return;
		ViewGroup.LayoutParams params = mAutoHeightLayoutView.getLayoutParams();
		// setLayoutParams asks for a new layout, which fires onGlobalLayout again. It is therefore
		// called only when the height really changes.
		if (params != null && params.height != height) {
			params.height = height;
			mAutoHeightLayoutView.setLayoutParams(params);
		}
	}

	/**
	 * Shows the panel at the keyboard's height. The argument names why; it does not change what
	 * is shown.
	 */
	public void showView(String reason) {
		if (mAutoHeightLayoutView == null)
			return;
		setAutoViewHeight(mAutoViewHeight);
		mAutoHeightLayoutView.setVisibility(View.VISIBLE);
		mKeyboardState = KEYBOARD_STATE_FUNC;
		keyHight = mAutoViewHeight;
	}

	/**
	 * Hides the panel.
	 */
	public void hideAutoView() {
		if (mAutoHeightLayoutView != null)
			mAutoHeightLayoutView.setVisibility(View.GONE);
		// Hiding the panel falls back to whatever the soft keyboard is doing now.
		mKeyboardState = mSoftOpen ? KEYBOARD_STATE_BOTH : KEYBOARD_STATE_NONE;
		keyHight = mSoftOpen ? mSoftHeight : 0;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with the removal in onDetachedFromWindow, so a detached layout is no longer
		// called on every layout pass.
		getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
		super.onDetachedFromWindow();
	}

	/**
	 * The keyboard covers the bottom of the window: whatever of the root view lies below the
	 * visible frame, when that is more than a quarter of it.
	 */
	private void checkSoftKeyboard() {
		View root = getRootView();
		int rootHeight = root.getHeight();
		// Before the first layout the root has no height, and nothing can be judged.
		if (rootHeight <= 0)
			return;
		root.getWindowVisibleDisplayFrame(mVisibleRect);
		int hidden = rootHeight - mVisibleRect.bottom;
		// For example, with a root of 1920 px and a visible bottom of 1100, 820 px are hidden,
		// which is more than 480, so the keyboard is open. A navigation bar of about 126 px under
		// the frame counts as closed.
		boolean open = hidden > rootHeight / 4;
		if (open && !mSoftOpen) {
			mSoftOpen = true;
			mSoftHeight = hidden;
			OnSoftPop(hidden);
		} else if (!open && mSoftOpen) {
			mSoftOpen = false;
			// The last open height is passed, since what is hidden now is only the small rest.
			OnSoftClose(mSoftHeight);
		} else if (open && hidden != mSoftHeight) {
			mSoftHeight = hidden;
			OnSoftChanegHeight(hidden);
		}
	}

	/**
	 * The soft keyboard opened with the given height: the panel gives way to it and will open at
	 * that height from now on.
	 */
	public void OnSoftPop(int height) {
		// From now on the panel opens at the keyboard's height. The panel is hidden because the
		// keyboard takes its place.
		setAutoViewHeight(height);
		if (mAutoHeightLayoutView != null)
			mAutoHeightLayoutView.setVisibility(View.GONE);
		mKeyboardState = KEYBOARD_STATE_BOTH;
		keyHight = height;
	}

	/**
	 * The soft keyboard closed; an open panel stays open.
	 */
	public void OnSoftClose(int height) {
		// If the panel is showing when the keyboard goes away, the panel's height becomes the
		// height in use.
		if (mAutoHeightLayoutView != null && mAutoHeightLayoutView.getVisibility() == View.VISIBLE) {
			mKeyboardState = KEYBOARD_STATE_FUNC;
			keyHight = mAutoViewHeight;
		} else {
			mKeyboardState = KEYBOARD_STATE_NONE;
			keyHight = 0;
		}
	}

	/**
	 * The open soft keyboard changed its height (another input mode, for example).
	 */
	public void OnSoftChanegHeight(int height) {
		// Only the sizes follow the keyboard. The panel's visibility stays as it is.
		setAutoViewHeight(height);
		keyHight = height;
	}
}
