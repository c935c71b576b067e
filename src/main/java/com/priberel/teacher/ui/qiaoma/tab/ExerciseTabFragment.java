/*
 * Shows the activities web page in a WebView tab, built the same way as the other tab fragments.
 * onCreateView sets up the WebView, wires a long press on images to save them, and loads the page
 * with user and session data added by QiaomaHelper.checkUrl. Selecting the tab updates the host
 * TaskmsgActivity's menu, title and left icon, logs a tab event and refreshes the page. The back
 * key is passed on to the host.
 */
package com.priberel.teacher.ui.qiaoma.tab;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.ui.BaseTabFragment;
import com.priberel.teacher.ui.TaskmsgActivity;
import com.priberel.teacher.ui.qiaoma.helper.QiaomaHelper;
import com.priberel.teacher.ui.qiaoma.helper.UmengHelper;
import com.priberel.teacher.util.WebHelper;

import java.util.ArrayList;
import java.util.Map;

/** 活动 */
public class ExerciseTabFragment extends BaseTabFragment {
    private MeansApplication app;
    private Local_user currentUser;
    private WebView webView;
    private Handler handler;

    /**
     * The context stored here is only provisional; onCreateView overwrites it with the inflated
     * view's context.
     */
    public static ExerciseTabFragment newInstance(Context context) {
        ExerciseTabFragment fragment = new ExerciseTabFragment();
        fragment.context = context;
        return fragment;
    }

    public ExerciseTabFragment() {
        this.title = "活动";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout parameters are not applied.
        View root = inflater.inflate(R.layout.fragment_exercise, null);
        this.context = root.getContext();
        webView = (WebView) root.findViewById(R.id.webview);

        WebHelper.InitWebView(webView, this.context);

        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView view = (WebView) v;
                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                // False is returned only when there is no hit result; all other long presses are
                // consumed, whether or not they hit an image.
                if (hitTestResult == null) {
                    return false;
                }
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                    String extra = hitTestResult.getExtra();
                    if (!TextUtils.isEmpty(extra)) {
                        QiaomaHelper qiaomaHelper = new QiaomaHelper(ExerciseTabFragment.this.context);
                        qiaomaHelper.onSaveImage(extra);
                    }
                }
                return true;
            }
        });

        // The Handler is bound to the looper of the thread calling onCreateView.
        handler = new Handler();
        // getApp uses the context assigned from the root view above.
        this.app = getApp(context);
        this.currentUser = app.getCurrentUser(false);

        String url = app.getServerUrl() + "app/qiaoma/y_activity/index.html";
        webView.loadUrl(QiaomaHelper.checkUrl(url, currentUser, app.getSessionId()));
        return root;
    }

    @Override
    public void onSelect() {
        // An empty list is passed so the host builds its More menu without entries for this tab.
        ArrayList<Map<String, Object>> menu = new ArrayList<>();
        ((TaskmsgActivity) context).createMoreMenu(menu);
        ((TaskmsgActivity) context).changeTitle(title);
        ((TaskmsgActivity) context).changeLeftIcon(false);

        UmengHelper.onEvent(context, "tab", title);
        // webView is only set in onCreateView, so the tab must have created its view before it is
        // selected.
        QiaomaHelper.webRefresh(webView, context, true);
    }

    @Override
    public void onBackKey(int keyCode) {
        // Only KEYCODE_BACK is handled; other keys do nothing.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                ((TaskmsgActivity) context).onBackKey();
                break;
        }
    }
}
