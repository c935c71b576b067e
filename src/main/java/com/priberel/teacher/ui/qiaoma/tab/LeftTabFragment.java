/*
 * Shows the side-panel web page in a WebView, using the hosting activity as context rather than a
 * stored one. Analytics page tracking is gated by isUmeng. onSelect turns it on and starts a page
 * record, and onBackKey ends the record and turns it off. While the flag is on, onResume and
 * onPause start and end the record around lifecycle changes. The page name reported is the title
 * "侧滑页".
 */
package com.priberel.teacher.ui.qiaoma.tab;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.ui.qiaoma.helper.QiaomaHelper;
import com.priberel.teacher.util.Utility;
import com.priberel.teacher.util.WebHelper;
import com.umeng.analytics.MobclickAgent;

/** LeftTabFragment 侧滑页面 */
public class LeftTabFragment extends Fragment {
    /**
     * Used as the analytics page name; the constructor sets it.
     */
    private String title = "";
    private Context context;
    private WebView webView;
    private MeansApplication app;
    private Local_user currentUser;
    /**
     * Stays false until onSelect, so lifecycle callbacks record nothing before the panel is first
     * selected.
     */
    private boolean isUmeng;

    public LeftTabFragment() {
        this.title = "侧滑页";
    }

    public static LeftTabFragment newInstance(Context context) {
        LeftTabFragment fragment = new LeftTabFragment();
        fragment.context = context;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the common fragment layout, which supplies the webview id.
        View root = inflater.inflate(R.layout.fragment_common, null);
        webView = (WebView) root.findViewById(R.id.webview);

        WebHelper.InitWebView(webView, getActivity());

        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView view = (WebView) v;
                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                // Returns false only when there is no hit result; any other long press is
                // consumed.
                if (hitTestResult == null) {
                    return false;
                }
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                    String extra = hitTestResult.getExtra();
                    if (!TextUtils.isEmpty(extra)) {
                        QiaomaHelper qiaomaHelper = new QiaomaHelper(getActivity());
                        qiaomaHelper.onSaveImage(extra);
                    }
                }
                return true;
            }
        });

        // getActivity() is used here, so the context passed to newInstance is not used in this
        // method.
        app = Utility.GetApplication(getActivity());
        currentUser = app.getCurrentUser(false);
        String url = app.getServerUrl() + "app/qiaoma/y_home/master.html";
        webView.loadUrl(QiaomaHelper.checkUrl(url, currentUser, app.getSessionId()));
        return root;
    }

    public void onSelect() {
        // Uses the two-argument refresh overload, unlike the tab fragments.
        QiaomaHelper.webRefresh(webView, getActivity());

        isUmeng = true;
        umengStart();
    }

    public void onBackKey() {
        // The record is ended before the flag is cleared; in the reverse order, umengEnd would
        // skip onPageEnd.
        umengEnd();

        isUmeng = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        umengStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        umengEnd();
    }


    private void umengStart() {
        // Only runs while isUmeng is true, so each onPageStart here matches an onPageEnd from
        // umengEnd or onBackKey.
        if (isUmeng) {
            Utility.DebugMsg("------onFragmentResume()------" + title);
            MobclickAgent.onPageStart(title);
        }
    }

    private void umengEnd() {
        if (isUmeng) {
            Utility.DebugMsg("------onFragmentPause()------" + title);
            MobclickAgent.onPageEnd(title);
        }
    }
}
