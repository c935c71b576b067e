/*
 * A custom emoticon keyboard built on AutoHeightLayout. It inflates its own layout, connects the
 * page view, page indicator and toolbar to one another, and writes chosen emoticons into an
 * external EmoticonsEditText given through setEdit. The face button switches between the soft
 * keyboard and the emoticon panel based on the inherited mKeyboardState. The back key hides a
 * visible panel. setBuilder feeds emoticon data to both the page view and the toolbar.
 */
package com.priberel.teacher.ui.workcircle;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.priberel.teacher.R;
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
import com.priberel.teacher.util.Utility;

/**
 * 自定义表情键盘
 */
public class WorkcircleEmotionKey extends AutoHeightLayout implements IEmoticonsKeyboard,
        View.OnClickListener,
        EmoticonsToolBarView.OnToolBarItemClickListener {
    private EmoticonsToolBarView mEmoticonsToolBarView;
    private LinearLayout ly_foot_func;
    private LinearLayout ll_keyboard;
    private EmoticonsPageView mEmoticonsPageView;
    private EmoticonsIndicatorView mEmoticonsIndicatorView;
    /**
     * Null until setEdit is called. Emoticon clicks are ignored while it is null, but showKey
     * dereferences it with no check.
     */
    private EmoticonsEditText et_chat;// 外部传进
    private ImageView btn_face;
    private RelativeLayout rl_emotion;
    /**
     * Child indexes within ly_foot_func; showKey always shows index 0.
     */
    public static int FUNC_CHILLDVIEW_EMOTICON = 0; // 第一个View
    public static int FUNC_CHILLDVIEW_APPS = 1; // 第二个View

    /**
     * Stays -1 until show() makes a child visible.
     */
    public int mChildViewPosition = -1; // 显示的View

    public WorkcircleEmotionKey(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lf.inflate(R.layout.emotion_key_view, this);

        initView();
    }

    private void initView() {
        ll_keyboard = (LinearLayout) findViewById(R.id.ll_keyboard);
        mEmoticonsPageView = (EmoticonsPageView) findViewById(R.id.view_epv);
        mEmoticonsIndicatorView = (EmoticonsIndicatorView) findViewById(R.id.view_eiv);
        mEmoticonsToolBarView = (EmoticonsToolBarView) findViewById(R.id.view_etv);
        ly_foot_func = (LinearLayout) findViewById(R.id.ly_foot_func);
        btn_face = (ImageView) findViewById(R.id.btn_face);
        rl_emotion = (RelativeLayout) findViewById(R.id.rl_emotion);

        setAutoHeightLayoutView(ly_foot_func);

        btn_face.setOnClickListener(this);

        // Forwards page-view events to the indicator, so its dots follow the page count and
        // scrolling.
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
                if (et_chat != null) {
                    // Focus is taken first so that both the delete key event and the text
                    // insertion act on this field.
                    et_chat.setFocusable(true);
                    et_chat.setFocusableInTouchMode(true);
                    et_chat.requestFocus();

                    // Event type 1 acts as a delete key, type 2 does nothing, and any other type
                    // inserts the emoticon text.
                    if (bean.getEventType() == 1L) {
                        KeyEvent event = new KeyEvent(0, KeyEvent.KEYCODE_DEL);
                        et_chat.onKeyDown(KeyEvent.KEYCODE_DEL, event);
                    } else if (bean.getEventType() == 2L) {

                    } else {
                        int curPosition = et_chat.getSelectionStart();// 光标位置
                        
                        Editable edit = et_chat.getEditableText();// 获取 EditView 中的内容所对应的Editable对象
                        // A negative selection start means there is no cursor, so the text is
                        // appended at the end instead.
                        if (curPosition < 0)
                            edit.append(bean.getContent());// append在文本现尾添加字符串
                        else
                            edit.insert(curPosition, bean.getContent());// insert在文本内部指定位置添加字符串
                    }
                }
            }

            @Override
            public void onItemDisplay(EmoticonBean bean) {

            }

            @Override
            public void onPageChangeTo(int position) {
                // This and the toolbar listener below keep the page view and the toolbar in step
                // in both directions.
                mEmoticonsToolBarView.setToolBtnSelect(position);
            }
        });

        mEmoticonsToolBarView.setOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {

            @Override
            public void onToolBarItemClick(int position) {
                mEmoticonsPageView.setPageSelect(position);
            }
        });

        // Touching this area hides the panel and the soft keyboard and resets the icon. Returning
        // false lets the touch carry on to other handlers.
        rl_emotion.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideAutoView();
                Utils.closeSoftKeyboard(mContext);
                btn_face.setImageResource(R.drawable.icon_face_nomal);
                return false;
            }
        });
    }

    public void setEdit(EmoticonsEditText et_chat) {
        this.et_chat = et_chat;
    }

    public LinearLayout getKeyboardLayout() {
        return ll_keyboard;
    }

    public EmoticonsToolBarView getEmoticonsToolBarView() {
        return mEmoticonsToolBarView;
    }

    public EmoticonsPageView getEmoticonsPageView() {
        return mEmoticonsPageView;
    }

    public void addToolView(int imgId) {
        if (mEmoticonsToolBarView != null) {
            // Non-positive resource ids are ignored.
            if (imgId > 0)
                mEmoticonsToolBarView.addData(imgId);
        }
    }

    public void addFixedView(View imgId, boolean isDel) {
        if (mEmoticonsToolBarView != null) {
            mEmoticonsToolBarView.addFixedView(imgId, isDel);
        }
    }

    /**
     * Sends the same key event as a type-1 emoticon, deleting at the cursor.
     */
    public void del() {
        if (et_chat != null) {
            KeyEvent event = new KeyEvent(0, KeyEvent.KEYCODE_DEL);
            et_chat.onKeyDown(KeyEvent.KEYCODE_DEL, event);
        }
    }

    @Override
    public void setBuilder(EmoticonsKeyboardBuilder builder) {
        mEmoticonsPageView.setBuilder(builder);
        mEmoticonsToolBarView.setBuilder(builder);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        } else {
            // Back is consumed only while the panel is on screen; otherwise it passes through
            // normally.
            if (ly_foot_func != null && ly_foot_func.isShown()) {
                hideAutoView();
                btn_face.setImageResource(R.drawable.icon_face_nomal);
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_face:
                // States 100 and 103 open the emoticon panel. State 102 reopens the soft keyboard
                // and records state 100. Any other state does nothing.
                if (mKeyboardState == 100) {// 如果显示了软键盘
                    showKey();
                } else if (mKeyboardState == 103) {
                    showKey();
                } else if (mKeyboardState == 102) {// 表情面板显示中，切回软键盘
                    btn_face.setImageResource(R.drawable.icon_face_nomal);
                    Utils.openSoftKeyboard(et_chat);
                    mKeyboardState = 100;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows emoticon child 0, swaps the icon, closes the soft keyboard and records state 102, the
     * state onClick uses to switch back.
     */
    public void showKey() {
        et_chat.requestFocus();
        show(FUNC_CHILLDVIEW_EMOTICON);
        btn_face.setImageResource(R.drawable.icon_softkeyboard_nomal);
        showView("showSoft");
        Utils.closeSoftKeyboard(mContext);
        mKeyboardState = 102;
    }

    /**
     * Each added child takes the next index, which is the index that show() accepts.
     */
    public void add(View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ly_foot_func.addView(child, params);
        
    }

    public void show(int index) {
        int childCount = ly_foot_func.getChildCount();
        // An out-of-range index leaves every child as it was. Example: with 2 children, show(1)
        // hides child 0, shows child 1 and sets the position to 1.
        if (index < childCount) {
            for (int i = 0; i < childCount; i++) {
                if (i == index) {
                    ly_foot_func.getChildAt(i).setVisibility(View.VISIBLE);
                    mChildViewPosition = i;
                } else {
                    ly_foot_func.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }
    }

    public ImageView getBtnFace() {
        return btn_face;
    }

    //=================================重写软键盘的监听时间的重载方法
    @Override
    public void OnSoftPop(final int height) {
        super.OnSoftPop(height);
        // The icon change is posted to run later on the view's UI queue rather than inside this
        // callback.
        post(new Runnable() {
            public void run() {
                btn_face.setImageResource(R.drawable.icon_face_nomal);
                Utility.DebugMsg("OnSoftPop");
            }
        });
    }

    @Override
    public void OnSoftClose(final int height) {
        super.OnSoftClose(height);
        btn_face.setImageResource(R.drawable.icon_softkeyboard_nomal);
        // After the keyboard closes, state 100 makes the next face tap open the emoticon panel.
        mKeyboardState = 100;
    }

    @Override
    public void OnSoftChanegHeight(final int height) {
        super.OnSoftChanegHeight(height);
        Utility.DebugMsg("OnSoftChanegHeight");
    }




	/**
	 * Empty; toolbar clicks are handled by the listener registered in initView.
	 */
	@Override
	public void onToolBarItemClick(int position) {
		
	}
}
