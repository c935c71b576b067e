/*
 * Shows the "教学" tab, a server calendar page in a WebView whose URL carries the current user and
 * session id. When the tab is selected it clears the activity's more menu, sets the title and left
 * icon, records a tab event and refreshes the page; the back key is passed to the activity.
 */
package com.priberel.teacher.ui.qiaoma.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.WebHelper;

import java.util.ArrayList;
import java.util.Map;

public class TeachTabFragment extends BaseTabFragment{
    private MeansApplication app;
    private Local_user currentUser;
    public WebView webView;
    private Handler handler;

    /**
     * The context is kept for use before the view exists; onCreateView replaces it with the
     * inflated view's context.
     */
    public static TeachTabFragment newInstance(Context context){
        TeachTabFragment fragment = new TeachTabFragment();
        fragment.context = context;
        return fragment;
    }

    public TeachTabFragment(){
        title = "教学";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_teach, null);
        context = view.getContext();
        webView = (WebView) view.findViewById(R.id.webview);
        WebHelper.InitWebView(webView, context);
        webView.setLongClickable(true);
        handler = new Handler();

        app = getApp(context);
        currentUser = app.getCurrentUser(false);

        // The calendar URL is built from the server address and passed through
        // QiaomaHelper.checkUrl with the current user and session id.
        String url = app.getServerUrl() + "app/qiaoma/y_home/calendar.html";
        String newUrl = QiaomaHelper.checkUrl(url, currentUser, app.getSessionId());
        webView.loadUrl(newUrl);

        return view;
    }

    @Override
    public void onSelect() {
        // An empty list means no more-menu entries, and false sets this tab's left icon
        // differently from the "我的" tab.
        ArrayList<Map<String, Object>> menus = new ArrayList<>();
        ((TaskmsgActivity)context).createMoreMenu(menus);
        ((TaskmsgActivity)context).changeTitle(title);
        ((TaskmsgActivity)context).changeLeftIcon(false);
        UmengHelper.onEvent(context, "tab", title);

        //设置刷新界面
        QiaomaHelper.webRefresh(webView, context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode== MediaHelper.ActivityRequestCode.QiaoMaSelector.value()) {

            }
        }
    }

    @Override
    public void onBackKey(int keyCode) {
        // Key code 4 is Android's back key; the activity decides what back does.
        if (keyCode == 4) {
            ((TaskmsgActivity)context).onBackKey();
        }
    }
}
