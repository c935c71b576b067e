/*
 * Shows one work-circle post and lets the current user praise it, comment on it, add it to
 * favorites or delete it. The post is picked by the "msgId" intent extra. loadData calls
 * workcircle/get on a worker thread and parses the response with Gson into element, praises,
 * discusses, images and attachs. It then posts the five onUpdate* renderers to the main thread
 * through handler. Praises and comments are added to the in-memory lists and redrawn at once while
 * their server calls run on worker threads, and only a failed comment is rolled back. Child
 * screens opened with request code 1001 that return RESULT_OK cause a full reload.
 */
package com.priberel.teacher.ui.workcircle;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.teacher.keyboard.bean.EmoticonBean;
import com.priberel.teacher.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.teacher.keyboard.view.EmoticonsToolBarView;
import com.priberel.teacher.keyboard.view.I.IView;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.chat.EmoticonsUtils;
import com.priberel.teacher.ui.widget.NoScrollGridView;
import com.priberel.teacher.ui.widget.VerticalImageSpan;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for the post detail screen; every network call runs on a new Thread, and every UI
 * change from those threads goes through handler.
 */
public class WorkcircleDetailItem extends BaseActivity {
    private static final String TAG = "MainActivity";
    private ImageView attachment;
    private List<String> attachs;
    private TextView back;
    private ImageView comments;
    private LinearLayout container;
    /**
     * Id of the post being shown, read from the "msgId" extra; it is 0 when the extra is missing,
     * and every request for this post sends it as "msgId".
     */
    private int data;
    private TextView delete;
    /**
     * Comments as parsed by loadData; OnSendBtnClick appends new ones locally, and onUpdateDiscuss
     * redraws the whole list from it.
     */
    private List<WorkcircleDiscuss> discusses;
    /**
     * Stays null until loadData parses a successful response, which is why the delete listener
     * checks it before use.
     */
    private WorkcircleElement element;
    private ImageView footerImageView;
    private ProgressBar footerProgressBar;
    private TextView footerTextView;
    private ImageView good;
    private NoScrollGridView gv_img;
    private Handler handler;
    private ImageView headerImageView;
    private ProgressBar headerProgressBar;
    private TextView headerTextView;
    private ImageLoader imageLoader;
    private List<String> images;
    private ImageView iv_article;
    private ImageView iv_line;
    private ImageView iv_userHead;
    private XhsEmoticonsKeyBoardBar kv_bar;
    private LinearLayout ll_article;
    private LinearLayout ll_discusses;
    GoodView mGoodView;
    /**
     * Menu entries as maps with the keys "text", optional "img" (a drawable id) and "onClick" (a
     * View.OnClickListener); set only when the menu has more than one entry.
     */
    List<Map<String, Object>> moreMenuList;
    /**
     * Created by createMoreMenu only when there is more than one menu entry.
     */
    PopupWindow popMoreMenu;
    /**
     * Praises as parsed by loadData; onSetPraises appends the current user's praise locally.
     */
    private List<WorkcirclePraises> praises;
    private RelativeLayout rl_praises;
    private TextView shoucang;
    private TextView tv_article;
    private TextView tv_content;
    private TextView tv_location;
    private TextView tv_praises;
    private TextView tv_tag;
    private TextView tv_time;
    private TextView tv_userName;
    private DisplayImageOptions userHeadImageOptions;
    private Integer userId = null;
    private boolean isLvChatScrolling = false;
    private String[] pics = null;
    /**
     * User a comment replies to; null means a plain comment on the post. showKeyBoard sets it, and
     * OnSendBtnClick reads it.
     */
    private Integer toUserId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workcircle_detail);
        // Defaults to 0 when the extra is absent, so the requests would then ask for post 0.
        this.data = getIntent().getIntExtra("msgId", 0);
        this.delete = (TextView) findViewById(R.id.delete);
        this.attachment = (ImageView) findViewById(R.id.fujian);
        this.tv_praises = (TextView) findViewById(R.id.tv_praises);
        this.rl_praises = (RelativeLayout) findViewById(R.id.rl_praises);
        this.ll_discusses = (LinearLayout) findViewById(R.id.ll_discusses);
        this.good = (ImageView) findViewById(R.id.good);
        this.comments = (ImageView) findViewById(R.id.comments);
        this.iv_line = (ImageView) findViewById(R.id.iv_line);
        this.gv_img = (NoScrollGridView) findViewById(R.id.gv_img);
        this.iv_userHead = (ImageView) findViewById(R.id.iv_userHead);
        this.tv_tag = (TextView) findViewById(R.id.tv_tag);
        this.tv_content = (TextView) findViewById(R.id.tv_content);
        this.iv_article = (ImageView) findViewById(R.id.iv_article);
        this.tv_article = (TextView) findViewById(R.id.tv_article);
        this.tv_userName = (TextView) findViewById(R.id.tv_userName);
        this.tv_location = (TextView) findViewById(R.id.tv_location);
        this.tv_time = (TextView) findViewById(R.id.tv_time);
        this.ll_article = (LinearLayout) findViewById(R.id.ll_article);
        this.kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
        this.container = (LinearLayout) findViewById(R.id.container);
        // Kept invisible until the finally block in loadData shows it, so empty views never flash
        // before the first response.
        this.container.setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.txt_title)).setText("详情");
        // A single entry with no "img" key, so createMoreMenu puts its text on the more button
        // itself instead of building a popup.
        List<Map<String, Object>> moreMenu = new ArrayList<>();
        Map<String, Object> item = new HashMap<>();
        item.put("text", "收藏");
        item.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favorite request runs off the main thread; the Runnable's message field
                // carries the result text into the toast that is posted back through handler.
                new Thread(new Runnable() {
                    String message = null;

                    @Override
                    public void run() {
                        HashMap<String, Object> params = ServerHelper.createArgsMap(Utility.GetApplication(WorkcircleDetailItem.this), true);
                        params.put("msgId", Integer.valueOf(WorkcircleDetailItem.this.data));
                        try {
                            try {
                                HashMap<String, Object> res = ServerHelper.RequestService("sys", "workcircle/favorite", params, Utility.GetApplication(WorkcircleDetailItem.this));
                                // Success needs a "code" key whose string form is "0"; otherwise
                                // the server's "message" is shown if present, or else the fixed
                                // failure text.
                                if (!res.containsKey("code") || !res.get("code").toString().equals("0")) {
                                    if (res.containsKey("message")) {
                                        this.message = res.get("message").toString();
                                    } else {
                                        this.message = "收藏失败";
                                    }
                                } else {
                                    this.message = "收藏成功";
                                }
                                WorkcircleDetailItem.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(WorkcircleDetailItem.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                Utility.DebugError(e);
                                // The exception message is appended to the failure text so the
                                // toast shows why the request failed.
                                this.message = "收藏失败: " + e.getMessage();
                                WorkcircleDetailItem.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(WorkcircleDetailItem.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (Throwable th) {
                            WorkcircleDetailItem.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(WorkcircleDetailItem.this, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                            throw th;
                        }
                    }
                }).start();
            }
        });
        moreMenu.add(item);
        createMoreMenu(moreMenu);
        this.good.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkcircleDetailItem.this.hideKeyBoard();
                WorkcircleDetailItem.this.onSetPraises();
            }
        });
        // Null target, so whatever is sent becomes a plain comment on the post rather than a
        // reply.
        this.comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkcircleDetailItem.this.showKeyBoard(null);
            }
        });
        // The lists start empty and are replaced as wholes by loadData; onSetPraises and
        // OnSendBtnClick then add to the replaced lists.
        this.praises = new ArrayList();
        this.discusses = new ArrayList();
        this.images = new ArrayList();
        this.attachs = new ArrayList();
        // Created on the main thread, so runnables posted from worker threads run on the UI
        // thread.
        this.handler = new Handler();
        this.mGoodView = new GoodView(this);
        this.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkcircleDetailItem.this.hideKeyBoard();
                if (WorkcircleDetailItem.this.element == null)
                    return;
                WorkcircleDetailItem.this.delete(WorkcircleDetailItem.this.element);
            }
        });
        // Avatar options: RGB_565 bitmaps, memory cache only, drawn as circles by
        // CircleBitmapDisplayer and stretched to the view size.
        this.userHeadImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false).displayer(new CircleBitmapDisplayer(false)).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        this.imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_userHead);
        initKeyboard();
        // Runs after handler and the lists exist, because loadData's worker thread posts to
        // handler.
        loadData();
    }

    /**
     * Asks for confirmation first. On confirm, it starts the workcircle/delete request and calls
     * onDeal right away without waiting for the reply, so the screen closes even if the delete
     * fails; errors are only logged.
     */
    public void delete(final WorkcircleElement element) {
        DialogHelper dlg = new DialogHelper(this, null);
        dlg.showDelDialog(new DialogHelper.OnDialogListener() {
            @Override
            public void onClick() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, Object> params = ServerHelper.createArgsMap(Utility.GetApplication(WorkcircleDetailItem.this), true);
                        params.put("msgId", element.getId());
                        try {
                            ServerHelper.RequestService("sys", "workcircle/delete", params, Utility.GetApplication(WorkcircleDetailItem.this));
                        } catch (Exception e) {
                            Utility.DebugError(e);
                        }
                    }
                }).start();
                WorkcircleDetailItem.this.onDeal();
            }
        });
    }

    /**
     * Result code -1 equals RESULT_OK, which tells the caller the post was removed so it can
     * refresh.
     */
    private void onDeal() {
        setResult(-1, new Intent());
        finish();
    }

    /**
     * Sets up the more button from the entries. With none, the button stays invisible. With one,
     * the button shows that entry's text or icon and runs its onClick directly. With more, the
     * entries go into a popup list that the button opens through onToolButtonClick.
     */
    @Override
    public void createMoreMenu(List<Map<String, Object>> items) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkcircleDetailItem.this.onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        if (items.size() != 0) {
            if (items.size() == 1) {
                // The cast requires entries to be HashMap instances, as the one built in onCreate
                // is.
                HashMap<String, Object> item = (HashMap) items.get(0);
                Integer imgSrc = (Integer) item.get("img");
                if (imgSrc == null) {
                    btnMore.setText(item.get("text").toString());
                    btnMore.setCompoundDrawables(null, null, null, null);
                } else {
                    btnMore.setText("");
                    // setCompoundDrawables draws with the drawable's bounds as given, so the
                    // bounds are set to its minimum size first.
                    Drawable drawable = getResources().getDrawable(imgSrc.intValue());
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    btnMore.setCompoundDrawables(null, null, drawable, null);
                }
                btnMore.setOnClickListener((View.OnClickListener) item.get("onClick"));
                btnMore.setVisibility(View.VISIBLE);
                return;
            }
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView lv = (ListView) view.findViewById(R.id.list_moremenu);
            this.moreMenuList = items;
            // SimpleAdapter binds "img" to the row's image view and "text" to its text view, for
            // each map in moreMenuList.
            SimpleAdapter adapter = new SimpleAdapter(this, this.moreMenuList, R.layout.listview_moremenu, new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int id, long arg3) {
                    ((View.OnClickListener) WorkcircleDetailItem.this.moreMenuList.get(id).get("onClick")).onClick(arg1);
                    if (WorkcircleDetailItem.this != null && !WorkcircleDetailItem.this.isFinishing()) {
                        WorkcircleDetailItem.this.popMoreMenu.dismiss();
                    }
                }
            });
            // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both width and height.
            this.popMoreMenu = new PopupWindow(view, -2, -2);
            this.popMoreMenu.setFocusable(true);
            this.popMoreMenu.setOutsideTouchable(true);
            // A non-null background together with outside-touchable lets a tap outside the popup
            // dismiss it.
            this.popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * btn_more opens the popup under the button; popMoreMenu exists only when createMoreMenu built
     * a multi-entry menu.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_more) {
            this.popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * Shows a loading dialog and fetches the post on a worker thread. On success it parses
     * everything into fields and posts the renderers; in every case the finally block reveals the
     * content and closes the dialog. Also called again from onActivityResult, which replaces all
     * lists.
     */
    public void loadData() {
        // One-element array so the anonymous Runnable can set a failure flag from inside.
        final String[] error = new String[1];
        final ProgressDialog dialog = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> params = ServerHelper.createArgsMap(Utility.GetApplication(WorkcircleDetailItem.this), true);
                    params.put("msgId", Integer.valueOf(WorkcircleDetailItem.this.data));
                    HashMap<String, Object> res = ServerHelper.RequestService("sys", "workcircle/get", params, Utility.GetApplication(WorkcircleDetailItem.this));
                    // Any code other than "0" marks a failure and nothing is parsed; a missing
                    // "code" key throws here and reaches the catch, which sets the same flag.
                    if (!res.get("code").toString().equals("0")) {
                        error[0] = "加载数据失败";
                    } else {
                        HashMap<String, Object> msgJson = (HashMap) res.get("msg");
                        Gson gson = Utility.CreateGson();
                        // The response holds generic maps and Object arrays; writing them back to
                        // JSON and reading with a TypeToken turns them into typed beans and lists.
                        String json = gson.toJson(msgJson);
                        Utility.DebugMsg(json);
                        WorkcircleDetailItem.this.element = gson.fromJson(json, WorkcircleElement.class);
                        Object[] praises = (Object[]) res.get("praiseList");
                        String json2 = gson.toJson(praises);
                        Utility.DebugMsg(json2);
                        WorkcircleDetailItem.this.praises = gson.fromJson(json2, new TypeToken<ArrayList<WorkcirclePraises>>() {
                        }.getType());
                        Object[] discusss = (Object[]) res.get("discussList");
                        String json3 = gson.toJson(discusss);
                        Utility.DebugMsg(json3);
                        WorkcircleDetailItem.this.discusses = gson.fromJson(json3, new TypeToken<ArrayList<WorkcircleDiscuss>>() {
                        }.getType());
                        Object[] imgs = (Object[]) res.get("images");
                        String json4 = gson.toJson(imgs);
                        Utility.DebugMsg(json4);
                        WorkcircleDetailItem.this.images = gson.fromJson(json4, new TypeToken<ArrayList<String>>() {
                        }.getType());
                        Object[] attachs = (Object[]) res.get("attachs");
                        String json5 = gson.toJson(attachs);
                        Utility.DebugMsg(json5);
                        WorkcircleDetailItem.this.attachs = gson.fromJson(json5, new TypeToken<ArrayList<String>>() {
                        }.getType());
                        // Renderers run in one main-thread batch after every field is assigned.
                        // onUpdateMsg reads praises to choose the heart icon, and onUpdateDiscuss
                        // reads praises to decide whether the divider line shows.
                        WorkcircleDetailItem.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WorkcircleDetailItem.this.onUpdateImage();
                                WorkcircleDetailItem.this.onUpdateMsg();
                                WorkcircleDetailItem.this.onUpdatePraise();
                                WorkcircleDetailItem.this.onUpdateDiscuss();
                                WorkcircleDetailItem.this.onUpdateAttach();
                            }
                        });
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error[0] = "加载数据失败";
                } finally {
                    // Runs on both success and failure, so the container is shown and the dialog
                    // closed even when parsing throws.
                    WorkcircleDetailItem.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            WorkcircleDetailItem.this.container.setVisibility(View.VISIBLE);
                            UIHelper.dismissLoadingDialog(dialog, WorkcircleDetailItem.this);
                        }
                    });
                }
                // Checked after the finally block, so the failure toast comes after the
                // dialog-dismiss runnable has been posted.
                if (error[0] != null) {
                    ApplicationHelper.toastShort(WorkcircleDetailItem.this, "加载数据失败");
                }
            }
        }).start();
    }

    /**
     * Sets up the emoticon bar: it adds a right-hand tool button that calls kv_bar.del(), hides
     * the multimedia and video buttons, and connects sending to the comment upload.
     */
    public void initKeyboard() {
        this.kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));
        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View toolbtn_right = mInflater.inflate(R.layout.view_toolbtn_right_simple, null);
        toolbtn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkcircleDetailItem.this.kv_bar.del();
            }
        });
        this.kv_bar.addFixedView(toolbtn_right, true);
        this.kv_bar.setMultimediaVisibility(false);
        this.kv_bar.setVideoVisibility(false);
        this.kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
                // Only toolbar positions 3, 4 and 5 switch the bar to the matching page; other
                // positions are ignored.
                if (position == 3) {
                    WorkcircleDetailItem.this.kv_bar.show(3);
                } else if (position == 4) {
                    WorkcircleDetailItem.this.kv_bar.show(4);
                } else if (position == 5) {
                    WorkcircleDetailItem.this.kv_bar.show(5);
                }
            }
        });
        this.kv_bar.getEmoticonsPageView().addIViewListener(new IView() {
            @Override
            public void onItemClick(EmoticonBean v) {
                v.getEventType();
            }

            @Override
            public void onItemDisplay(EmoticonBean bean) {
            }

            @Override
            public void onPageChangeTo(int position) {
            }
        });
        this.kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
            @Override
            public void OnKeyBoardStateChange(int state, int height) {
            }

            // The msg argument is not used; the text is read from the bar's edit field, and empty
            // text sends nothing.
            @Override
            public void OnSendBtnClick(String msg) {
                final String content = WorkcircleDetailItem.this.kv_bar.getEt_chat().getText().toString();
                if (!content.isEmpty()) {
                    // The comment is built locally from the current user and toUserId, so it can
                    // be shown before the server answers.
                    final WorkcircleDiscuss discuss = new WorkcircleDiscuss();
                    discuss.setContent(content);
                    discuss.setCreater_id(Utility.GetApplication(WorkcircleDetailItem.this).getCurrentUser(false).getUser_id());
                    discuss.setCreater_name(Utility.GetApplication(WorkcircleDetailItem.this).getCurrentUser(false).getName());
                    discuss.setCreatetime(new Date());
                    discuss.setTo_user_id(WorkcircleDetailItem.this.toUserId);
                    // The field is cleared and the keyboard hidden before the upload starts, so
                    // the text survives only in content and discuss.
                    WorkcircleDetailItem.this.kv_bar.getEt_chat().getText().clear();
                    WorkcircleDetailItem.this.hideKeyBoard();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, Object> params = ServerHelper.createArgsMap(Utility.GetApplication(WorkcircleDetailItem.this), true);
                            params.put("msgId", Integer.valueOf(WorkcircleDetailItem.this.data));
                            params.put("content", content);
                            params.put("toUser", WorkcircleDetailItem.this.toUserId);
                            boolean posted = false;
                            try {
                                HashMap<String, Object> map = ServerHelper.RequestService("sys", "workcircle/discuss", params, Utility.GetApplication(WorkcircleDetailItem.this));
                                // String.valueOf turns a missing code into "null", so a missing
                                // code counts as a failure just like any other code or an
                                // exception.
                                posted = "0".equals(String.valueOf(map.get("code")));
                                WorkcircleDetailItem.this.hideKeyBoard();
                            } catch (Exception e) {
                                Utility.DebugError(e);
                            }
                            if (!posted) {
                                WorkcircleDetailItem.this.handler.post(new Runnable() {
                                    public void run() {
                                        // Removes this same discuss object, then redraws so the
                                        // rolled-back comment disappears before the toast.
                                        WorkcircleDetailItem.this.discusses.remove(discuss);
                                        WorkcircleDetailItem.this.onUpdateDiscuss();
                                        ApplicationHelper.toastShort(WorkcircleDetailItem.this, "评论发送失败");
                                    }
                                });
                            }
                        }
                    }).start();
                    // The comment is added to the list at once, without waiting for the server; a
                    // failed request removes it again and shows a toast.
                    WorkcircleDetailItem.this.discusses.add(discuss);
                    WorkcircleDetailItem.this.onUpdateDiscuss();
                }
            }

            @Override
            public void OnMultimediaBtnClick() {
            }

            @Override
            public void OnVideoBtnClick() {
            }
        });
        // Any touch on the content closes the emoticon bar, and returning true consumes the touch.
        this.container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WorkcircleDetailItem.this.hideKeyBoard();
                return true;
            }
        });
    }

    /**
     * Records who the next comment replies to (null for a plain comment), shows the input area,
     * focuses the edit field and toggles the soft keyboard.
     */
    public void showKeyBoard(Integer to) {
        this.toUserId = to;
        this.kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
        this.kv_bar.getEt_chat().setFocusable(true);
        this.kv_bar.getEt_chat().setFocusableInTouchMode(true);
        this.kv_bar.getEt_chat().requestFocus();
        InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Arguments 0 and 2 are the show flags and InputMethodManager.HIDE_NOT_ALWAYS.
        m.toggleSoftInput(0, 2);
    }

    public void hideKeyBoard() {
        this.kv_bar.hideAutoView();
    }

    /**
     * Fills the post header from element. Must run after loadData has set element and praises. The
     * delete button appears only to the author, and the heart icon is set if the current user is
     * already among the praisers.
     */
    private void onUpdateMsg() {
        String userHeadUrl = UserHelper.getUserHeadPath(this.element.getUser_id(), Utility.GetApplication(this), null, null);
        if (userHeadUrl != null) {
            this.imageLoader.displayImage(userHeadUrl, this.iv_userHead, this.userHeadImageOptions);
        }
        int iUserId = Utility.GetApplication(this).getCurrentUser(false).getUser_id().intValue();
        if (this.element.getUser_id().intValue() == iUserId) {
            this.delete.setVisibility(View.VISIBLE);
        } else {
            this.delete.setVisibility(View.INVISIBLE);
        }
        for (WorkcirclePraises praises : this.praises) {
            if (praises.getPraiser_id().intValue() == iUserId) {
                // Only switches to the filled heart; nothing here resets it, so after a reload the
                // icon stays as it was.
                this.good.setImageResource(R.drawable.heart);
                break;
            }
        }
        if (!TextUtils.isEmpty(this.element.gettag())) {
            this.tv_tag.setVisibility(View.VISIBLE);
            this.tv_tag.setText(this.element.gettag());
        } else {
            this.tv_tag.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(this.element.getContent())) {
            this.tv_content.setVisibility(View.GONE);
        } else {
            this.tv_content.setText(this.element.getContent());
            this.tv_content.setVisibility(View.VISIBLE);
            setTextMsgLongClick(this.tv_content, this.element.getContent());
        }
        if (TextUtils.isEmpty(this.element.getArticle_url())) {
            this.ll_article.setVisibility(View.GONE);
        } else {
            this.ll_article.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(this.element.getArticle_image())) {
                this.iv_article.setVisibility(View.VISIBLE);
                this.imageLoader.displayImage(this.element.getArticle_image(), this.iv_article);
            } else {
                this.iv_article.setVisibility(View.GONE);
            }
            String title = this.element.getArticle_title();
            if (TextUtils.isEmpty(title)) {
                // Without a title, the article link shows its URL as the label, for example a post
                // with only article_url set shows that URL in bold.
                title = this.element.getArticle_url();
            }
            this.tv_article.setText(title);
            this.tv_article.getPaint().setFakeBoldText(true);
            this.ll_article.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WorkcircleDetailItem.this.hideKeyBoard();
                    Intent it = new Intent();
                    it.setClass(WorkcircleDetailItem.this, WorkcircleWeb.class);
                    it.putExtra("msgId", WorkcircleDetailItem.this.element.getId());
                    it.putExtra("url", WorkcircleDetailItem.this.element.getArticle_url());
                    // Request code 1001 means a RESULT_OK return from the web view reloads this
                    // post.
                    WorkcircleDetailItem.this.startActivityForResult(it, 1001);
                }
            });
        }
        this.tv_userName.setText(this.element.getUser_name());
        this.tv_userName.getPaint().setFakeBoldText(true);
        // The name and the avatar both just close this screen and return to the previous one.
        this.tv_userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkcircleDetailItem.this.finish();
            }
        });
        this.iv_userHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkcircleDetailItem.this.finish();
            }
        });
        this.tv_time.setText(DateHelper.HumanDate(this.element.getCreatetime(), false, false));
        if (!TextUtils.isEmpty(this.element.getLocation())) {
            this.tv_location.setVisibility(View.VISIBLE);
            this.tv_location.setText(this.element.getLocation());
            // Returning here leaves the location visible; falling through hides it when the
            // location is empty.
            return;
        }
        this.tv_location.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the praise line from scratch: a praise icon, a space, then each praiser's name as a
     * tappable span, separated by "、". For praisers A and B it reads "[icon] A、B", and tapping a
     * name opens WorkcircleDetailed for that user. An empty or null list hides the whole row.
     */
    private void onUpdatePraise() {
        this.tv_praises.setText("");
        if (this.praises == null || this.praises.size() <= 0) {
            this.rl_praises.setVisibility(View.GONE);
            return;
        }
        this.rl_praises.setVisibility(View.VISIBLE);
        SpannableString spannableStringBuilder = new SpannableString(" ");
        Drawable d = getResources().getDrawable(R.drawable.workcircle_praise);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE; the image span covers the single
        // placeholder space.
        spannableStringBuilder.setSpan(new VerticalImageSpan(d), 0, spannableStringBuilder.length() - 0, 33);
        this.tv_praises.append(spannableStringBuilder);
        this.tv_praises.append(" ");
        for (int i = 0; i < this.praises.size(); i++) {
            final WorkcirclePraises wp = this.praises.get(i);
            // Praisers with an empty name get no span. The separator after an entry depends only
            // on its index, not on whether later names are empty.
            if (!TextUtils.isEmpty(wp.getPraiser_name())) {
                SpannableString spannableString = new SpannableString(wp.getPraiser_name());
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(Color.parseColor("#7888a9"));
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(View widget) {
                        WorkcircleDetailItem.this.hideKeyBoard();
                        Intent it = new Intent(WorkcircleDetailItem.this, WorkcircleDetailed.class);
                        it.putExtra("userid", wp.getPraiser_id());
                        it.putExtra("name", wp.getPraiser_name());
                        WorkcircleDetailItem.this.startActivityForResult(it, 1001);
                    }
                }, 0, spannableString.length(), 33);
                this.tv_praises.append(spannableString);
                if (i < this.praises.size() - 1) {
                    this.tv_praises.append("、");
                }
            }
        }
        // LinkMovementMethod is what routes taps on the text to the ClickableSpans.
        this.tv_praises.setMovementMethod(LinkMovementMethod.getInstance());
        this.tv_praises.setBackgroundResource(R.drawable.tapable_dark_selector);
        // Returns true so a long press on the praise line is consumed and does nothing.
        this.tv_praises.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * Refuses a second praise from the same user id with a toast. Otherwise it sends
     * workcircle/praise on a worker thread and at once adds a local praise, plays the +1 animation
     * and fills the heart. The server result is not checked, and request errors are only logged.
     */
    public void onSetPraises() {
        for (WorkcirclePraises praises : this.praises) {
            if (praises.getPraiser_id().intValue() == Utility.GetApplication(this).getCurrentUser(false).getUser_id().intValue()) {
                Toast.makeText(this, "您已经赞过了", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        WorkcirclePraises praises2 = new WorkcirclePraises();
        praises2.setCreatetime(new Date());
        praises2.setPraiser_id(Utility.GetApplication(this).getCurrentUser(false).getUser_id());
        praises2.setPraiser_name(Utility.GetApplication(this).getCurrentUser(false).getName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> params = ServerHelper.createArgsMap(Utility.GetApplication(WorkcircleDetailItem.this), true);
                params.put("msgId", Integer.valueOf(WorkcircleDetailItem.this.data));
                try {
                    ServerHelper.RequestService("sys", "workcircle/praise", params, Utility.GetApplication(WorkcircleDetailItem.this));
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        }).start();
        // Floating "+1" text in red at size 18, drawn over the good button.
        this.mGoodView.setTextInfo("+1", Color.parseColor("#ffcc0000"), 18);
        this.mGoodView.show(this.good);
        this.good.setImageResource(R.drawable.heart);
        this.praises.add(praises2);
        onUpdatePraise();
    }

    /**
     * Recreates one TextView per comment each time it is called. There are three cases: no reply
     * target gives "creator：content"; a target different from the creator gives
     * "creator回复target：content"; a target equal to the creator renders like the first case.
     * Comments whose creator name is empty are skipped entirely.
     */
    private void onUpdateDiscuss() {
        this.ll_discusses.removeAllViews();
        for (final WorkcircleDiscuss wd : this.discusses) {
            TextView tv_discuss = new TextView(this);
            if (!TextUtils.isEmpty(wd.getCreater_name())) {
                SpannableString spannableStringBuilder = null;
                if (wd.getTo_user_id() == null) {
                    spannableStringBuilder = setSpannable(wd.getCreater_id(), wd.getCreater_name());
                } else if (!wd.getTo_user_id().equals(wd.getCreater_id())) {
                    tv_discuss.append(setSpannable(wd.getCreater_id(), wd.getCreater_name()));
                    tv_discuss.append("回复");
                    // The reply target's name is looked up by id, because the comment only carries
                    // the target's id.
                    String to_user_name = UserHelper.getUserNameById(wd.getTo_user_id(), this, null);
                    spannableStringBuilder = setSpannable(wd.getTo_user_id(), to_user_name);
                } else {
                    spannableStringBuilder = setSpannable(wd.getCreater_id(), wd.getCreater_name());
                }
                tv_discuss.append(spannableStringBuilder);
                tv_discuss.append("：");
                // Appended after the name spans so emoticon parsing only touches the comment body.
                setContent(tv_discuss, wd.getContent());
                tv_discuss.setPadding(DensityHelper.dip2px(this, 5.0f), DensityHelper.dip2px(this, 2.0f), DensityHelper.dip2px(this, 5.0f), DensityHelper.dip2px(this, 2.0f));
                tv_discuss.setMovementMethod(LinkMovementMethod.getInstance());
                tv_discuss.setBackgroundResource(R.drawable.tapable_dark_selector);
                setTextMsgLongClick(tv_discuss, wd.getContent());
                // Tapping someone else's comment opens the keyboard as a reply to that author;
                // tapping one's own comment or one with no creator id does nothing.
                tv_discuss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int iUserId = Utility.GetApplication(WorkcircleDetailItem.this).getCurrentUser(false).getUser_id().intValue();
                        if (wd.getCreater_id() != null && wd.getCreater_id().intValue() != iUserId) {
                            WorkcircleDetailItem.this.showKeyBoard(wd.getCreater_id());
                        }
                    }
                });
                this.ll_discusses.addView(tv_discuss);
            }
        }
        // The divider between praises and comments shows whenever either list has entries.
        if (this.discusses.size() > 0 || this.praises.size() > 0) {
            this.iv_line.setVisibility(View.VISIBLE);
        } else {
            this.iv_line.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the image grid with a column count chosen by image count: 1 image gives 1 column, 2 or
     * 4 give 2 columns (4 becomes a 2x2 square), and any other count gives 3, so 5 images fill
     * rows of 3 and 2. With no images the grid's visibility is left untouched.
     */
    private void onUpdateImage() {
        if (this.images != null && this.images.size() > 0) {
            this.gv_img.setVisibility(View.VISIBLE);
            if (this.images.size() == 1) {
                this.gv_img.setNumColumns(1);
            } else if (this.images.size() == 2 || this.images.size() == 4) {
                this.gv_img.setNumColumns(2);
            } else {
                this.gv_img.setNumColumns(3);
            }
            this.gv_img.setAdapter(new WorkcircleImageGridAdapter(this.images, this));
            this.gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int id, long arg3) {
                    WorkcircleDetailItem.this.hideKeyBoard();
                    // The tapped grid position becomes the starting index in the image pager.
                    WorkcircleDetailItem.this.imageBrower(id, WorkcircleDetailItem.this.images);
                }
            });
        }
    }

    /**
     * Wraps a user name in a tappable span with the same look and target screen as the praise
     * names. The span length comes from name.length(), so name must not be null.
     */
    private SpannableString setSpannable(final Integer id, final String name) {
        SpannableString spannableString = new SpannableString(name);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#7888a9"));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                WorkcircleDetailItem.this.hideKeyBoard();
                Intent it = new Intent(WorkcircleDetailItem.this, WorkcircleDetailed.class);
                it.putExtra("userid", id);
                it.putExtra("name", name);
                WorkcircleDetailItem.this.startActivityForResult(it, 1001);
            }
        }, 0, name.length(), 33);
        return spannableString;
    }

    /**
     * Shows the attachment icon only when the post has attachments. The click listener is set in
     * every case and passes the whole element under the extra key "attachemnt".
     */
    private void onUpdateAttach() {
        if (this.attachs == null || this.attachs.size() <= 0) {
            this.attachment.setVisibility(View.GONE);
        } else {
            this.attachment.setVisibility(View.VISIBLE);
        }
        this.attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkcircleDetailItem.this.hideKeyBoard();
                Intent it = new Intent(WorkcircleDetailItem.this, WorkcircleAttachment.class);
                it.putExtra("attachemnt", WorkcircleDetailItem.this.element);
                WorkcircleDetailItem.this.startActivityForResult(it, 1001);
            }
        });
    }

    /**
     * Takes the emoticon path only when the text contains both '[' and ']'; for example "a[b" is
     * appended as plain text. content must not be null.
     */
    private void setContent(TextView tv, String content) {
        if (!content.contains("[") || !content.contains("]")) {
            tv.append(content);
            return;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        // Starts the builder with no spans so setTextFace adds the only ones.
        ssb.clearSpans();
        EmoticonsRexgexUtils.setTextFace(this, tv, content, ssb, -2, -2);
        tv.append(ssb);
    }

    /**
     * A long press hides the keyboard and asks for confirmation, and confirming copies the
     * original text, not the rendered spans, to the clipboard.
     */
    private void setTextMsgLongClick(final TextView tv, final String content) {
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WorkcircleDetailItem.this.hideKeyBoard();
                DialogHelper dlg = new DialogHelper(tv.getContext(), "复制");
                dlg.showDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                        Utility.CopyText(content, tv.getContext());
                    }
                });
                return true;
            }
        });
    }

    /**
     * Opens the full-screen pager at the given index. The list goes in as a Serializable extra,
     * which works for the ArrayList that Gson builds in loadData.
     */
    protected void imageBrower(int position, List<String> urls) {
        Intent intent = new Intent(this, WorkcircleImagePagerActivity.class);
        intent.putExtra("image_urls", (Serializable) urls);
        intent.putExtra("image_index", position);
        intent.putExtra("image_flag", "web");
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Any child started with request code 1001 that returns RESULT_OK causes loadData to run
     * again, refreshing every part of the post.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1001) {
            loadData();
        }
    }
}
