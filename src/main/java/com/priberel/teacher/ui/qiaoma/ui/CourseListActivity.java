/*
 * Shows the courses of one curricula as a list, loads them from a server and fetches thumbnails
 * for the rows on screen. onCreate reads the id, name, type and class_type extras, registers
 * Receiver, sets up the adapter and list listeners, and then calls loadData. The course list comes
 * back as a ListCourseRet message in a "com.priberel.teacher.msgRet" broadcast. Receiver refills
 * elements and requests thumbnails for the first rows, and the scroll listener requests them again
 * for the visible range when scrolling stops. Each image reply reaches onMsg, which stores it on
 * the matching course; CourseListAdapter shares elements and reads hasSelect.
 */
package com.priberel.teacher.ui.qiaoma.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.qiaoma.bean.CourseInfo;
import com.priberel.teacher.ui.qiaoma.msg.GetImgB64;
import com.priberel.teacher.ui.qiaoma.msg.GetImgB64Ret;
import com.priberel.teacher.ui.qiaoma.msg.ListCourseRet;
import com.priberel.teacher.ui.qiaoma.msg.Response;
import com.priberel.teacher.ui.qiaoma.server.ClientMsgListener;
import com.priberel.teacher.ui.qiaoma.server.ClientThread;
import com.priberel.teacher.ui.qiaoma.server.MsgUtil;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class CourseListActivity extends BaseActivity implements ClientMsgListener {

    /**
     * Taken from the "id" extra and sent with every list request, including refreshes.
     */
    private String curriculaId;
    private Button btn_back, btn_ok;
    private TextView txt_title;
    private Handler handler;

    private ListView listView;
    private CourseListAdapter adapter;

    private List<CourseInfo> elements;
    /**
     * start is the first visible position and end is one past the last, both kept by onScroll and
     * reset by Receiver; lastSatrt holds start as it was when a touch scroll began.
     */
    private int start, end, lastSatrt;

    private Receiver receiver;
    /**
     * Both come from the intent and default to 0; both go into the list request, and curType is
     * also passed on to LessonListActivity.
     */
    private int curType = 0;
    private int curClass_type = 0;
    /**
     * Positions tapped in this screen, each held once; CourseListAdapter reads it through its
     * Context to grey out those rows. It stores positions, not course ids, and a reload does not
     * clear it.
     */
    public List<Integer> hasSelect = new ArrayList<Integer>();
    /**
     * Made visible only when a successful list reply holds no courses.
     */
    private TextView notice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);

        listView = (ListView) this.findViewById(R.id.listview);
        btn_back = (Button) this.findViewById(R.id.btn_ok);
        btn_ok = (Button) this.findViewById(R.id.btn_ok);
        txt_title = (TextView) this.findViewById(R.id.txt_title);
        notice = (TextView) this.findViewById(R.id.notice);
        // Made in onCreate on the main thread, so everything posted to it runs there, including
        // the dialog, adapter refreshes and thumbnail updates.
        handler = new Handler();

        elements = new ArrayList<CourseInfo>();

        Intent i = getIntent();
        curriculaId = i.getStringExtra("id");
        pageTitle = i.getStringExtra("name");
        curType = i.getIntExtra("type", 0);
        curClass_type = i.getIntExtra("class_type", 0);

        txt_title.setText(pageTitle);
        btn_ok.setText("刷新");

        // Registered before loadData so the receiver is already listening when the first request
        // goes out.
        initReceiver();
        // The adapter must exist before any reply arrives, because Receiver and onMsg call
        // notifyDataSetChanged on it.
        onListClick();
        loadData();
    }

    /**
     * Posts a loading dialog and sends the list request; Receiver dismisses that dialog on any
     * msgRet broadcast, whether or not it succeeded. The refresh button also lands here.
     */
    private void loadData() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                DialogHelper.dialogLoading(handler, CourseListActivity.this,
                        "数据加载中...");
            }
        });

        // request
        MsgUtil.GetListCourse(this, curriculaId, curType, curClass_type);
    }

    /**
     * Chooses by view id: back finishes the screen and ok reloads the list.
     */
    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            onBackKey();
        } else if (view.getId() == R.id.btn_ok) {
            loadData();
        }
    }

    private void onListClick() {
        adapter = new CourseListAdapter(this, elements);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Checked first so a row tapped twice is stored only once.
                if (!hasSelect.contains(position)) {
                    hasSelect.add(position);
                }

                // Builds a new CourseInfo from eight fields of the tapped course; the thumbnail
                // string is not among them, so the extra passed on does not carry the image data.
                CourseInfo info = new CourseInfo();
                info.setCurricula_id(elements.get(position).getCurricula_id());
                info.setDesc(elements.get(position).getDesc());
                info.setGoal(elements.get(position).getGoal());
                info.setId(elements.get(position).getId());
                info.setImg(elements.get(position).getImg());
                info.setName(elements.get(position).getName());
                info.setPlan(elements.get(position).getPlan());
                info.setPrepare(elements.get(position).getPrepare());
                Intent i = new Intent(CourseListActivity.this, LessonListActivity.class);
                i.putExtra("obj", info);
                i.putExtra("type", curType);
                // Request code 1000 is not checked in onActivityResult, which only looks at the
                // result code.
                startActivityForResult(i, 1000);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                         @Override
                                         public void onScrollStateChanged(AbsListView view,
                                                                          int scrollState) {
                                             switch (scrollState) {
                                                 case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                                                     // On reaching idle, start is compared with its value
                                                     // when the touch began: for example, lastSatrt 0 and
                                                     // start 5 means new rows came into view, so
                                                     // thumbnails for rows 5 up to end are requested. If
                                                     // start has not moved, nothing is fetched.
                                                     if (lastSatrt < start) {
                                                         Utility.DebugMsg("listview 下滑");
                                                         getThumbnails();
                                                     } else if (lastSatrt > start) {
                                                         Utility.DebugMsg("listview 上滑");
                                                         getThumbnails();
                                                     } else {
                                                         Utility.DebugMsg("listview 滑动");
                                                     }

                                                     break;
                                                 case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                                                     lastSatrt = start;
                                                     break;
                                                 case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

                                                     break;
                                             }
                                         }

                                         @Override
                                         public void onScroll(AbsListView view, int firstVisibleItem,
                                                              int visibleItemCount, int totalItemCount) {
                                             // end is exclusive: firstVisibleItem 3 with 5 visible
                                             // gives end 8, meaning rows 3 to 7.
                                             start = firstVisibleItem;
                                             end = firstVisibleItem + visibleItemCount;
                                         }
                                     }
        );
    }

    /**
     * Walks rows start to end-1 and requests an image only for those with no thumbnail yet and a
     * non-empty image code. Requests are spaced 100 ms apart by idx, so the first goes out at
     * once, the second after 100 ms and the third after 200 ms. Rows that already hold a thumbnail
     * are skipped, but a row whose reply has not yet arrived can be requested again.
     */
    private void getThumbnails() {
        try {
            Utility.DebugMsg("start:" + start + " end:" + end);
            int idx = 0;
            for (int i = start; i < end; i++) {
                final CourseInfo t = elements.get(i);
                if (t.getThumbnail() == null
                        && !TextUtils.isEmpty(t.getImg())) {
                    try {
                        // request
                        final GetImgB64 msg = new GetImgB64(app.QIAOMA_TOKEN);
                        msg.setCode(t.getImg());
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Every request gets its own thread, with this activity as
                                // listener, so the reply comes back through onMsg.
                                ClientThread client = new ClientThread(
                                        app.boxServerAddress, CourseListActivity.this,
                                        msg);
                                new Thread(client).start();
                            }
                        }, idx++ * 100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paired with unregisterReceiver in onDestroy.
     */
    private void initReceiver() {
        // Broadcast Receivers starts
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priberel.teacher.msgRet");
        registerReceiver(receiver, filter);
        // Broadcast Receivers end
    }

    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Broadcasts that arrive while another activity is on top are dropped, including a
                // list reply that arrives then.
                if (!(app.getTopActivity() instanceof CourseListActivity)) {
                    return;
                }
                String action = intent.getAction();
                String args = intent.getStringExtra("args");
                if (action.equals("com.priberel.teacher.msgRet")) {
                    // Dismissed before the code is checked, so the dialog also closes on a failed
                    // reply.
                    DialogHelper.dismissLoading();

                    Gson gson = Utility.CreateGson();
                    // First parsed only as Response to read the code and type, then parsed again
                    // as the full ListCourseRet.
                    Response resposne = gson.fromJson(args, Response.class);
                    if (resposne.getCode() == 0) {
                        if (resposne.getType().equals("ListCourseRet")) {
                            ListCourseRet result = gson.fromJson(args, ListCourseRet.class);
                            // A null list leaves the current rows untouched, while an empty list
                            // clears them and shows the notice.
                            if (result.getCourseList() != null) {
                                // The same list object that the adapter holds is cleared and
                                // refilled, so notifyDataSetChanged is enough to show the new
                                // data.
                                elements.clear();
                                elements.addAll(result.getCourseList());
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();

                                        if (elements.size() > 0) {
                                            notice.setVisibility(View.GONE);
                                        } else {
                                            notice.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });

                                // Resets the visible window to the first six rows, clamped to the
                                // list size: 4 courses give end 4 and 10 courses keep end 6.
                                // Thumbnails are then requested for that window.
                                start = 0;
                                end = 6;
                                if (elements.size() < end) {
                                    end = elements.size();
                                }
                                getThumbnails();
                            }
                        }
                    } else {
                        // A failed reply shows a toast only when the server sent a message.
                        if (!TextUtils.isEmpty(resposne.getMessage())) {
                            Toast.makeText(CourseListActivity.this,
                                    resposne.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onMsg(final String msg) {
        // Handles replies to the thumbnail requests; anything that is not a successful
        // GetImgB64Ret with a non-empty image is ignored.
        Response resposne = Utility.CreateGson().fromJson(msg, Response.class);
        if (resposne.getCode() == 0) {
            if (resposne.getType().equals("GetImgB64Ret")) {
                final GetImgB64Ret result = Utility.CreateGson().fromJson(msg,
                        GetImgB64Ret.class);
                if (!TextUtils.isEmpty(result.getImg())) {
                    // Only the first course whose image code matches receives the thumbnail,
                    // because of the break. elements is read on the main thread, where the
                    // receiver refills it.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            for (CourseInfo c : elements) {
                                if (!TextUtils.isEmpty(c.getImg())
                                        && c.getImg().equals(result.getImgCode())) {
                                    c.setThumbnail(result.getImg());
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK the rows are redrawn, which also shows the grey mark that was added to
        // hasSelect when the row was tapped.
        if (resultCode == RESULT_OK) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in initReceiver before the activity is destroyed.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBackKey() {
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and only finishes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackKey();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
