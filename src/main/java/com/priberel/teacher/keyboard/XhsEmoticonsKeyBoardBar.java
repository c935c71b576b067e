package com.priberel.teacher.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.audio.RecordButton;
import com.priberel.teacher.audio.RecordStrategy;
import com.priberel.teacher.keyboard.bean.EmoticonBean;
import com.priberel.teacher.keyboard.utils.EmoticonsKeyboardBuilder;
import com.priberel.teacher.keyboard.utils.Utils;
import com.priberel.teacher.keyboard.view.AutoHeightLayout;
import com.priberel.teacher.keyboard.view.EmoticonsEditText;
import com.priberel.teacher.keyboard.view.EmoticonsIndicatorView;
import com.priberel.teacher.keyboard.view.EmoticonsPageView;
import com.priberel.teacher.keyboard.view.EmoticonsToolBarView;
import com.priberel.teacher.keyboard.view.I.IEmoticonsKeyboard;
import com.priberel.teacher.keyboard.view.I.IView;

/**
 * Input bar for chat and comments, built in code. The bar row holds, left to right: a voice key
 * (setVideoVisibility) that swaps the text field for a hold-to-talk RecordButton, the text field,
 * an emoticon key (setFaceVisibility), and a "+" key (setMultimediaVisibility) that becomes the
 * send key once there is text. Below the row a panel takes the soft keyboard's place: its first
 * view is the emoticon pages with their indicator and set tabs, further views come from add (the
 * "+" key opens the first of them). The caller gets the send text and the key events through
 * KeyBoardBarViewListener; sending does not clear the field (clearEditText does).
 */
public class XhsEmoticonsKeyBoardBar extends AutoHeightLayout implements IEmoticonsKeyboard {

	/**
	 * The bar calls these on the UI thread, from click and touch handlers and from the soft
	 * keyboard callbacks.
	 */
	public interface KeyBoardBarViewListener {
		/**
		 * state is mKeyboardState and height is keyHight. A call comes only when either differs
		 * from the last report.
		 */
		public void OnKeyBoardStateChange(int state, int height);

		/**
		 * The text is passed exactly as typed and may be empty. The field keeps it until
		 * clearEditText.
		 */
		public void OnSendBtnClick(String msg);

		/**
		 * Called after the mode has switched, so the new label and input are already showing.
		 */
		public void OnVideoBtnClick();

		/**
		 * Called after togglePanel(FUNC_CHILLDVIEW_APPS), even when no view was added and nothing
		 * opened.
		 */
		public void OnMultimediaBtnClick();
	}

	/** Panel child with the emoticon pages. */
	public static final int FUNC_CHILLDVIEW_EMOTICON = 0;
	/** Panel child opened by the "+" key: the first view given to add. */
	public static final int FUNC_CHILLDVIEW_APPS = 1;

	private final LinearLayout ll_keyboard;
	private final EmoticonsEditText et_chat;
	private final RecordButton btn_voice;
	private final TextView btn_voice_or_text;
	private final ImageView btn_face;
	private final TextView btn_multimedia;
	private final TextView btn_send;
	private final FrameLayout ly_foot_func;
	private final EmoticonsPageView mEmoticonsPageView;
	private final EmoticonsIndicatorView mEmoticonsIndicatorView;
	private final EmoticonsToolBarView mEmoticonsToolBarView;

	private KeyBoardBarViewListener mListener;
	/**
	 * When false, the send key shows even with an empty field.
	 */
	private boolean multimediaVisible = true;
	private boolean voiceMode = false;
	/**
	 * The panel child shown last; -1 until show is first called.
	 */
	private int mChildViewPosition = -1;
	/**
	 * These hold the last values reported, so that stateChanged reports only changes.
	 */
	private int lastState = KEYBOARD_STATE_NONE;
	private int lastHeight = 0;

	public XhsEmoticonsKeyBoardBar(Context context) {
		this(context, null);
	}

	public XhsEmoticonsKeyBoardBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		int pad = Utils.dip2px(context, 6);
		// Keys are keySize high. keyParams gives each key pad / 2 on each side.
		int keySize = Utils.dip2px(context, 36);

		ll_keyboard = new LinearLayout(context);
		ll_keyboard.setOrientation(LinearLayout.VERTICAL);
		ll_keyboard.setBackgroundColor(Color.parseColor("#f6f6f6"));
		// Gravity rather than a parent-bottom rule, so the bar also works with a wrap_content height.
		setGravity(Gravity.BOTTOM);
		addView(ll_keyboard, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// the bar row
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad, pad);
		ll_keyboard.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		btn_voice_or_text = createKey(context, "语音");
		row.addView(btn_voice_or_text, keyParams(ViewGroup.LayoutParams.WRAP_CONTENT, keySize, pad));

		FrameLayout inputFrame = new FrameLayout(context);
		et_chat = new EmoticonsEditText(context);
		// After four lines the field scrolls. The minimum height matches the keys so that one line
		// aligns with them.
		et_chat.setMaxLines(4);
		et_chat.setMinHeight(keySize);
		inputFrame.addView(et_chat, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
		btn_voice = new RecordButton(context);
		// Shares inputFrame with et_chat. setVoiceMode keeps exactly one of the two visible.
		btn_voice.setVisibility(View.GONE);
		inputFrame.addView(btn_voice, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				keySize + pad, Gravity.CENTER_VERTICAL));
		// Zero width with weight 1 gives the input all the width the keys leave.
		row.addView(inputFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		btn_face = new ImageView(context);
		btn_face.setImageResource(R.drawable.icon_face_nomal);
		btn_face.setScaleType(ImageView.ScaleType.FIT_CENTER);
		row.addView(btn_face, keyParams(keySize, keySize, pad));

		btn_multimedia = createKey(context, "+");
		btn_multimedia.setTextSize(22);
		row.addView(btn_multimedia, keyParams(keySize, keySize, pad));

		btn_send = createKey(context, "发送");
		// It starts hidden with "+" shown. updateSendKey then keeps exactly one of the two
		// visible.
		btn_send.setVisibility(View.GONE);
		row.addView(btn_send, keyParams(ViewGroup.LayoutParams.WRAP_CONTENT, keySize, pad));

		// the panel under the row, first child: emoticon pages, dots and set tabs
		ly_foot_func = new FrameLayout(context);
		// Starts at the mAutoViewHeight that AutoHeightLayout holds when this runs.
		ll_keyboard.addView(ly_foot_func, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				mAutoViewHeight));
		LinearLayout emoticonPanel = new LinearLayout(context);
		emoticonPanel.setOrientation(LinearLayout.VERTICAL);
		mEmoticonsPageView = new EmoticonsPageView(context);
		// Zero height with weight 1 takes what the indicator and the 44 dp tab bar leave.
		emoticonPanel.addView(mEmoticonsPageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		mEmoticonsIndicatorView = new EmoticonsIndicatorView(context);
		emoticonPanel.addView(mEmoticonsIndicatorView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mEmoticonsToolBarView = new EmoticonsToolBarView(context);
		mEmoticonsToolBarView.setBackgroundColor(Color.WHITE);
		emoticonPanel.addView(mEmoticonsToolBarView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Utils.dip2px(context, 44)));
		// Added first, so it is child 0 (FUNC_CHILLDVIEW_EMOTICON). Views from add follow it from
		// index 1.
		ly_foot_func.addView(emoticonPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setAutoHeightLayoutView(ly_foot_func);

		// Runs last because the listeners use the views created above.
		initListeners();
	}

	private static TextView createKey(Context context, String text) {
		Button key = new Button(context);
		key.setText(text);
		key.setMinWidth(0);
		// TextView's setMinWidth and View's setMinimumWidth are separate minimums. Both must be 0
		// for the key to shrink to its layout params.
		key.setMinimumWidth(0);
		key.setMinHeight(0);
		key.setMinimumHeight(0);
		key.setPadding(Utils.dip2px(context, 8), 0, Utils.dip2px(context, 8), 0);
		return key;
	}

	private static LinearLayout.LayoutParams keyParams(int width, int height, int margin) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		// Integer halving: a pad of 13 px gives 6 px on each side, so 12 px between keys.
		params.leftMargin = margin / 2;
		params.rightMargin = margin / 2;
		return params;
	}

	private void initListeners() {
		mEmoticonsPageView.setOnIndicatorListener(new EmoticonsPageView.OnEmoticonsPageViewListener() {
			@Override
			public void emoticonsPageViewInitFinish(int count) {
				mEmoticonsIndicatorView.init(count);
			}

			@Override
			public void emoticonsPageViewCountChanged(int count) {
				mEmoticonsIndicatorView.setIndicatorCount(count);
			}

			@Override
			public void playTo(int position) {
				mEmoticonsIndicatorView.playTo(position);
			}

			@Override
			public void playBy(int startPosition, int nextPosition) {
				mEmoticonsIndicatorView.playBy(startPosition, nextPosition);
			}
		});
		mEmoticonsPageView.setIViewListener(new IView() {
			@Override
			public void onItemClick(EmoticonBean bean) {
				// Delete is checked first, so the content of a delete cell is never inserted.
				if (bean.getEventType() == EmoticonBean.FACE_TYPE_DEL) {
					del();
				} else if (bean.getContent() != null) {
					int start = et_chat.getSelectionStart();
					Editable editable = et_chat.getEditableText();
					// getSelectionStart returns -1 when the field has no cursor; the emoticon then
					// goes at the end.
					if (start < 0)
						editable.append(bean.getContent());
					else
						editable.insert(start, bean.getContent());
				}
			}

			@Override
			public void onItemDisplay(EmoticonBean bean) {
			}

			@Override
			public void onPageChangeTo(int position) {
				// Tab and pages stay in step both ways; a tab click calls setPageSelect below.
				mEmoticonsToolBarView.setToolBtnSelect(position);
			}
		});
		mEmoticonsToolBarView.setOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
			@Override
			public void onToolBarItemClick(int position) {
				mEmoticonsPageView.setPageSelect(position);
			}
		});

		et_chat.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every change, including emoticon inserts and clearEditText.
				updateSendKey();
			}
		});
		// Touching the field brings back the soft keyboard in place of the panel.
		et_chat.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a press while the panel shows swaps in the keyboard. Other touches pass
				// straight through.
				if (event.getAction() == MotionEvent.ACTION_DOWN && ly_foot_func.getVisibility() == View.VISIBLE) {
					hidePanel();
					Utils.openSoftKeyboard(et_chat);
				}
				// Returning false lets the field still handle the touch and place the cursor.
				return false;
			}
		});

		btn_face.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePanel(FUNC_CHILLDVIEW_EMOTICON);
			}
		});
		btn_multimedia.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is notified even when the toggle did nothing.
				togglePanel(FUNC_CHILLDVIEW_APPS);
				if (mListener != null)
					mListener.OnMultimediaBtnClick();
			}
		});
		btn_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.OnSendBtnClick(et_chat.getText().toString());
			}
		});
		btn_voice_or_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setVoiceMode(!voiceMode);
				if (mListener != null)
					mListener.OnVideoBtnClick();
			}
		});
	}

	/**
	 * Opens the panel on child index, or, when it already shows that child, goes back to the soft
	 * keyboard.
	 */
	private void togglePanel(int index) {
		// A second tap on the key of the open child closes the panel and brings back the keyboard.
		if (mKeyboardState == KEYBOARD_STATE_FUNC && mChildViewPosition == index
				&& ly_foot_func.getVisibility() == View.VISIBLE) {
			hidePanel();
			Utils.openSoftKeyboard(et_chat);
			return;
		}
		// An index past the children does nothing, e.g. index 1 before any add, when the count is
		// 1.
		if (index >= ly_foot_func.getChildCount())
			return;
		// Leaves voice mode first, so the text field shows again along with the panel.
		if (voiceMode)
			setVoiceMode(false);
		show(index);
		showView("func");
		Utils.closeSoftKeyboard(mContext);
		// The face key shows the keyboard icon only while the emoticon child is open.
		btn_face.setImageResource(index == FUNC_CHILLDVIEW_EMOTICON ? R.drawable.icon_softkeyboard_nomal
				: R.drawable.icon_face_nomal);
		stateChanged();
	}

	private void hidePanel() {
		// Calls the parent's version, not this class's hideAutoView, which would also close the
		// soft keyboard that callers may reopen.
		super.hideAutoView();
		btn_face.setImageResource(R.drawable.icon_face_nomal);
		stateChanged();
	}

	private void setVoiceMode(boolean voice) {
		voiceMode = voice;
		if (voice) {
			// Voice mode hides both the panel and the soft keyboard.
			hidePanel();
			Utils.closeSoftKeyboard(mContext);
			et_chat.setVisibility(View.GONE);
			btn_voice.setVisibility(View.VISIBLE);
			btn_voice_or_text.setText("键盘");
		} else {
			btn_voice.setVisibility(View.GONE);
			et_chat.setVisibility(View.VISIBLE);
			btn_voice_or_text.setText("语音");
		}
		updateSendKey();
	}

	/**
	 * Send key while there is text (or without the "+" key), otherwise the "+" key.
	 */
	private void updateSendKey() {
		// In voice mode hasText is false, so "+" shows unless it is disabled. Text "a" with "+"
		// enabled shows send and hides "+".
		boolean hasText = !voiceMode && !TextUtils.isEmpty(et_chat.getText());
		btn_send.setVisibility(hasText || !multimediaVisible ? View.VISIBLE : View.GONE);
		btn_multimedia.setVisibility(!hasText && multimediaVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Tells the listener about a new state or height; repeated calls without a change say nothing.
	 */
	private void stateChanged() {
		// Compares both state and height, so a height change alone still reports.
		if (mKeyboardState == lastState && keyHight == lastHeight)
			return;
		lastState = mKeyboardState;
		lastHeight = keyHight;
		if (mListener != null)
			mListener.OnKeyBoardStateChange(mKeyboardState, keyHight);
	}

	public void setOnKeyBoardBarViewListener(KeyBoardBarViewListener listener) {
		this.mListener = listener;
	}

	@Override
	public void setBuilder(EmoticonsKeyboardBuilder builder) {
		mEmoticonsPageView.setBuilder(builder);
		mEmoticonsToolBarView.setBuilder(builder);
	}

	public EmoticonsToolBarView getEmoticonsToolBarView() {
		return mEmoticonsToolBarView;
	}

	public EmoticonsPageView getEmoticonsPageView() {
		return mEmoticonsPageView;
	}

	/**
	 * The whole bar: the key row and the panel under it.
	 */
	public LinearLayout getKeyboardLayout() {
		return ll_keyboard;
	}

	public EmoticonsEditText getEt_chat() {
		return et_chat;
	}

	public void clearEditText() {
		// setText fires afterTextChanged, which brings back the "+" key.
		et_chat.setText("");
	}

	/**
	 * Deletes the emoticon or character before the cursor.
	 */
	public void del() {
		// Only a down event is sent; no up event follows it.
		et_chat.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	}

	/**
	 * Adds a view to the set tabs that does not scroll with them, at the right end when isRight.
	 */
	public void addFixedView(View view, boolean isRight) {
		mEmoticonsToolBarView.addFixedView(view, isRight);
	}

	public void setFaceVisibility(boolean visible) {
		btn_face.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Shows or hides the voice key. */
	public void setVideoVisibility(boolean visible) {
		btn_voice_or_text.setVisibility(visible ? View.VISIBLE : View.GONE);
		// Hiding the voice key leaves voice mode, so the text field never stays hidden without a
		// key to get it back.
		if (!visible && voiceMode)
			setVoiceMode(false);
	}

	/** Shows or hides the "+" key that opens the views given to add. */
	public void setMultimediaVisibility(boolean visible) {
		multimediaVisible = visible;
		updateSendKey();
	}

	public void setAudioRecorder(RecordStrategy recorder) {
		btn_voice.setAudioRecord(recorder);
	}

	public void setRecordListener(RecordButton.RecordListener listener) {
		btn_voice.setRecordListener(listener);
	}

	/**
	 * Adds a view to the panel (the first one is what the "+" key opens).
	 */
	public void add(View child) {
		// Added views start hidden; show picks the visible one.
		child.setVisibility(View.GONE);
		ly_foot_func.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Makes the panel child at index the visible one; an index past the children is ignored.
	 */
	public void show(int index) {
		int childCount = ly_foot_func.getChildCount();
		// A negative index is not rejected: it hides every child and is stored as
		// mChildViewPosition.
		if (index >= childCount)
			return;
		for (int i = 0; i < childCount; i++) {
			ly_foot_func.getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
		}
		mChildViewPosition = index;
	}

	/**
	 * Hides the panel and the soft keyboard.
	 */
	@Override
	public void hideAutoView() {
		// Also resets the face icon and reports the state, unlike the parent's version.
		hidePanel();
		Utils.closeSoftKeyboard(mContext);
	}

	@Override
	public void OnSoftPop(int height) {
		super.OnSoftPop(height);
		// The soft keyboard takes the panel's place, so the face key goes back to the face icon.
		btn_face.setImageResource(R.drawable.icon_face_nomal);
		stateChanged();
	}

	@Override
	public void OnSoftClose(int height) {
		super.OnSoftClose(height);
		stateChanged();
	}

	@Override
	public void OnSoftChanegHeight(int height) {
		super.OnSoftChanegHeight(height);
		stateChanged();
	}

	/**
	 * Back closes an open panel first.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && ly_foot_func.getVisibility() == View.VISIBLE) {
			// Both the down and up events are consumed while the panel shows, so neither reaches
			// the activity. The panel hides on the up event.
			if (event.getAction() == KeyEvent.ACTION_UP)
				hidePanel();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
