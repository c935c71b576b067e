/*
 * Backs a list view of report entries. getView inflates or reuses a row and binds one
 * ReportElement into it: author and avatar, a type label with a date range, text, an image grid,
 * praiser names and discussion lines. Row taps open ReportIteam for a result. Comment taps hand
 * the element to the owning ReportDetail, which keeps the element being commented on and shows the
 * keyboard. Delete and praise call the server on background threads. Delete drops the element only
 * after the server answers with code "0", while praise adds a local entry and redraws at once.
 */
package com.priberel.teacher.ui.workReport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.teacher.ui.widget.NoScrollGridView;
import com.priberel.teacher.ui.widget.VerticalImageSpan;
import com.priberel.teacher.ui.workcircle.GoodView;
import com.priberel.teacher.ui.workcircle.WorkcircleDiscuss;
import com.priberel.teacher.ui.workcircle.WorkcircleImageGridAdapter;
import com.priberel.teacher.ui.workcircle.WorkcircleImagePagerActivity;
import com.priberel.teacher.ui.workcircle.WorkcirclePraises;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.ServerHelper;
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

public class ReportDetailAdapter  extends BaseAdapter{


    /**
     * Avatar options: circular display, RGB_565 bitmaps, memory cache only, and the view reset
     * before loading so a reused row does not keep showing the previous author's avatar while the
     * new one loads.
     */
    private DisplayImageOptions userHeadImageOptions;
    private ImageLoader imageLoader;
    /**
     * Floating "+1" animation shown over the heart icon when the user praises an entry.
     */
    private GoodView mGoodView;
    private String hodler;
    /**
     * Owning screen, used for runOnUiThread after server calls and for the comment input
     * (setCommentWorkcircle, showKeyBoard).
     */
    private ReportDetail reportDetail;
    private Context context;
    private int msgId = 0;
    /**要展示的列表数据*/
    private List<ReportElement> mList;
    /**
     * Starts with an empty list so getCount returns 0 until setData supplies real entries.
     */
    public  ReportDetailAdapter(Context context, ReportDetail reportDetail){
        this.context = context;
        this.reportDetail = reportDetail;
        this.mList = new ArrayList<ReportElement>();
        this.mGoodView = new GoodView(this.context);

        userHeadImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
                .cacheInMemory(true).cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(false))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper.getImageLoader(this.context, BitmapHelper.ImageLoaderType_userHead);
    }

    /**
     * Keeps the caller's list reference as is, so delete later removes items from that same list.
     * It does not redraw; call reflesh or notifyDataSetChanged afterwards.
     */
    public  void setData(List<ReportElement> mList){
        this.mList = mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public ReportElement getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so it does not follow an element when the list shrinks
        // after a delete.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // View-holder pattern: views are looked up once per inflated row and cached in its tag, so
        // reused rows skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.report_adapter, parent, false);
            holder.gv_img = (NoScrollGridView)convertView.findViewById(R.id.gv_img) ;
            holder.good = (ImageView)convertView.findViewById(R.id.good) ;
            holder.comments = (ImageView)convertView.findViewById(R.id.comments) ;
            holder.iv_userHead = (ImageView)convertView.findViewById(R.id.iv_userHead) ;
            holder.tv_content = (TextView)convertView.findViewById(R.id.tv_content) ;
            holder.tv_userName = (TextView)convertView.findViewById(R.id.tv_userName) ;
            holder.tv_location = (TextView)convertView.findViewById(R.id.tv_location) ;
            holder.tv_time = (TextView)convertView.findViewById(R.id.tv_time) ;
            holder.iv_line = (ImageView)convertView.findViewById(R.id.iv_line) ;
            holder.delete = (TextView) convertView.findViewById(R.id.delete);
            holder.tv_praises = (TextView) convertView.findViewById(R.id.tv_praises);
            holder.ll_discusses = (LinearLayout)convertView.findViewById(R.id.ll_discusses);
            holder.tv_type = (TextView)convertView.findViewById(R.id.tv_type) ;
            holder.tv_end_data = (TextView)convertView.findViewById(R.id.tv_end_data) ;
            holder.tv_start_data = (TextView)convertView.findViewById(R.id.tv_start_data) ;
            holder.rl_praises = (RelativeLayout) convertView.findViewById(R.id.rl_praises);
            holder.container = (LinearLayout) convertView.findViewById(R.id.container);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final int  userId = mList.get(position).getUser_id();
        // Current user's id from the application. The delete button shows only when it equals the
        // entry author's id, and the same value is used for the heart state and reply targeting
        // below.
        final int  userid = Utility.GetApplication(this.context).getCurrentUser(false).getUser_id();
        if (userId==userid){
            holder.delete.setVisibility(View.VISIBLE);
        }else {
            // INVISIBLE rather than GONE keeps the button's space, so row layout does not shift
            // between own and other entries.
            holder.delete.setVisibility(View.INVISIBLE);
        }
        final ReportElement element = getItem(position);
        // Listeners are reattached on every bind because a recycled row would otherwise act on the
        // element it showed before.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete(element);
            }

        });

        // The icon is reset to the unpraised state first; without this, a recycled row could keep
        // a heart from another entry. It turns into a heart only if the current user's id is among
        // the praisers.
        holder.good.setImageResource(R.drawable.workcircle_unpraise);
        for (WorkcirclePraises praises : element.getPraises()) {
            if (praises.getPraiser_id() == userid) {
                holder.good.setImageResource(R.drawable.heart);
                break;
            }
        }
        // Final copy so the anonymous listener can reach the holder's heart view.
        final ViewHolder finalHolder = holder;
        holder.good.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                praises(element, finalHolder.good);
            }

        });

        holder.comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this element as the comment target; passing null to showKeyBoard means the
                // comment replies to no particular user.
                reportDetail.setCommentWorkcircle(element);
                reportDetail.showKeyBoard(null);
            }
        });
        if (mList!=null&&mList.size()>0){
            holder.gv_img.setVisibility(View.VISIBLE);
            // Grid columns follow the image count. One image gives one column, 2 or 4 give two
            // columns (4 becomes a 2x2 block), and every other count gives three, so 5 images lay
            // out as 3 plus 2.
            if (element.getImages().size() == 1) {
                holder.gv_img.setNumColumns(1);
            } else if (element.getImages().size() == 2 || element.getImages().size() == 4) {
                holder.gv_img.setNumColumns(2);
            } else {
                holder.gv_img.setNumColumns(3);
            }
            // Type 1 shows only the begin date. Type 2 and every other value show a begin~end
            // range in parentheses split across the two date views.
            if (element.getType()==1){
                holder.tv_type.setText("日报");
                String start_data = element.getBegin_date();

                // Keeps the first ten characters of the date string. This requires the string to
                // have at least ten characters, or substring throws.
                String startData = start_data.substring(0,10);
                holder.tv_start_data.setText("("+startData+")");
                // The end view is cleared because a recycled row may still hold a range end from
                // an earlier entry.
                holder.tv_end_data.setText("");
            }else  if (element.getType()==2){
                holder.tv_type.setText("周报");

                String wstart_data = element.getBegin_date();
                String wend_data = element.getEnd_date();

                String wstartData = wstart_data.substring(0,10);
                String wendData = wend_data.substring(0,10);
                holder.tv_start_data.setText("("+wstartData+"~");
                holder.tv_end_data.setText(wendData+")");
            }else  {
                String mstart_data = element.getBegin_date();
                String mend_data = element.getEnd_date();

                String mstartData = mstart_data.substring(0,10);
                String mendData = mend_data.substring(0,10);

                holder.tv_type.setText("月报");
                holder.tv_start_data.setText("("+mstartData+"~");
                holder.tv_end_data.setText(mendData+")");
            }
            // Tapping the row opens ReportIteam with the element id as "msgId" through
            // startActivityForResult with request code 1001. The cast requires the context to be
            // an Activity.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,ReportIteam.class);
                    intent.putExtra("msgId",element.getId());
                    (((Activity)context)).startActivityForResult(intent, 1001);
                }
            });
            // Empty or null content hides the text view entirely; otherwise the text also gets a
            // long-press copy dialog.
            if (TextUtils.isEmpty(element.getContent())) {
                holder.tv_content.setVisibility(View.GONE);
            } else {
                holder.tv_content.setText(element.getContent());
                holder.tv_content.setVisibility(View.VISIBLE);
                setTextMsgLongClick(holder.tv_content, element.getContent());


            }
            // A fresh image adapter is set on every bind, so the grid always shows this element's
            // images.
            holder.gv_img.setAdapter(new WorkcircleImageGridAdapter(element.getImages(), context));
            holder.gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int positi, long id) {
                    // positi is the tapped image's index inside this element's image list, used as
                    // the starting page of the viewer.
                    imageBrower(positi, element.getImages());
                }
            });

            // Avatar path for the author. When it is null, any pending load for this reused view
            // is cancelled, so a late download cannot fill it, and the image is cleared.
            String imgPath = UserHelper.getUserHeadPath(element.getUser_id(), Utility.GetApplication(context), null, null);
            if (imgPath!=null){
                imageLoader.displayImage(imgPath, holder.iv_userHead, userHeadImageOptions);

            } else {
                imageLoader.cancelDisplayTask(holder.iv_userHead);
                holder.iv_userHead.setImageDrawable(null);
            }
            holder.tv_userName.setText(element.getUser_name());
            holder.tv_userName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,ReportIteam.class);
                    intent.putExtra("msgId",element.getId());
                    (((Activity)context)).startActivityForResult(intent, 1001);
                }
            });
            holder.iv_userHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,ReportIteam.class);
                    intent.putExtra("msgId",element.getId());
                    (((Activity)context)).startActivityForResult(intent, 1001);
                }
            });
            holder.tv_time.setText(DateHelper.HumanDate(element.getCreatetime(), false, false));
            if (!TextUtils.isEmpty(element.getLocation())) {
                holder.tv_location.setVisibility(View.VISIBLE);
                holder.tv_location.setText(element.getLocation());
            }else {
                holder.tv_location.setVisibility(View.GONE);
            }

            // The praise text is cleared first because the code below only appends, and appending
            // to a recycled row would keep the earlier names.
            holder.tv_praises.setText("");
            if (element.getPraises() != null && element.getPraises().size() > 0)
            {
                holder.rl_praises.setVisibility(View.VISIBLE);
                // A one-space string carries the praise icon as an inline image span. setBounds
                // gives the drawable its intrinsic size; without bounds an image span draws
                // nothing.
                SpannableString spannableString = new SpannableString(" ");
                Drawable d = context.getResources().getDrawable(R.drawable.workcircle_praise);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                spannableString.setSpan(new VerticalImageSpan(d), 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tv_praises.append(spannableString);
                holder.tv_praises.append(" ");
                // Named praisers are appended as coloured spans, with the separator written after
                // each one whose index is not the last. Praisers with an empty name are skipped.
                for (int i = 0; i < element.getPraises().size(); i++) {
                    WorkcirclePraises praises = element.getPraises().get(i);
                    if (!TextUtils.isEmpty(praises.getPraiser_name())) {
                        SpannableString subjectSpanString = new SpannableString(praises.getPraiser_name());
                        subjectSpanString.setSpan(new ClickableSpan() {
                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.setColor(Color.parseColor("#7888a9"));   //设置文字颜色
                                ds.setUnderlineText(false);
                            }

                            @Override
                            public void onClick(View view) {
                            }
                        }, 0, praises.getPraiser_name().length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.tv_praises.append(subjectSpanString);
                        if (i < element.getPraises().size() - 1) {
                            holder.tv_praises.append("、");
                        }
                    }
                }
                // LinkMovementMethod is what lets ClickableSpans inside the TextView receive
                // touches.
                holder.tv_praises.setMovementMethod(LinkMovementMethod.getInstance());
                holder.tv_praises.setBackgroundResource(R.drawable.tapable_dark_selector);
                // Returning true consumes the long press, so it does not go on to other handlers.
                holder.tv_praises.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        return true;
                    }
                });
            } else {
                holder.rl_praises.setVisibility(View.GONE);
            }

            // Discussion views are rebuilt from scratch; without removeAllViews a recycled row
            // would stack the previous entry's comments.
            holder.ll_discusses.removeAllViews();
            for (final WorkcircleDiscuss wd : element.getDiscusses()) {

                TextView one = new TextView(context);
                // Discussions with no creator name are skipped and get no line.
                if (TextUtils.isEmpty(wd.getCreater_name())){
                    continue;
                }else {
                    final SpannableString subjectSpanString;
                    // Three shapes. No target gives "creator：content". A target equal to the
                    // creator gives the same. A different target gives "creator回复target：content",
                    // where the target's name is looked up by id through UserHelper.
                    if (wd.getTo_user_id() == null) {
                        subjectSpanString = setSpannable(wd.getCreater_id(), wd.getCreater_name());
                    } else {
                        if (wd.getCreater_id() != null && wd.getCreater_id().equals(wd.getTo_user_id())) {
                            subjectSpanString = setSpannable(wd.getCreater_id(), wd.getCreater_name());
                        } else {
                            one.append(setSpannable(wd.getCreater_id(), wd.getCreater_name()));
                            one.append("回复");
                            String to_name = UserHelper.getUserNameById(wd.getTo_user_id(), context, null);
                            subjectSpanString = setSpannable(wd.getTo_user_id(), to_name);
                        }
                    }


                    one.append(subjectSpanString);
                    one.append("：");
                    setContent(one, wd.getContent());
                    // Padding of 5dp left and right and 2dp top and bottom, converted to pixels
                    // for the device density.
                    one.setPadding(DensityHelper.dip2px(context, 5), DensityHelper.dip2px(context, 2), DensityHelper.dip2px(context, 5), DensityHelper.dip2px(context, 2));
                    one.setMovementMethod(LinkMovementMethod.getInstance());
                    one.setBackgroundResource(R.drawable.tapable_dark_selector);
                    setTextMsgLongClick(one, wd.getContent());
                    one.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reportDetail.setCommentWorkcircle(element);
                            // userid is an int, so the Integer creator id is unboxed and compared
                            // by value. Tapping someone else's comment opens the keyboard as a
                            // reply to that creator, while tapping one's own only sets the comment
                            // target.
                            if (wd.getCreater_id() != null && wd.getCreater_id() != userid) {
                                reportDetail.showKeyBoard(wd.getCreater_id());
                            }
                        }
                    });
                    holder.ll_discusses.addView(one);
                }

            }

            // The divider shows when the entry has any discussion or praise, and hides otherwise.
            if (element.getDiscusses().size()>0||element.getPraises().size()>0){
                holder.iv_line.setVisibility(View.VISIBLE);
            }else {
                holder.iv_line.setVisibility(View.GONE);
            }

        }
        return convertView;
    }

    /**
     * Only text containing both '[' and ']' is run through the emoticon parser, which fills the
     * builder with face images. Other text is appended unchanged.
     */
    private void setContent(TextView one, String content) {
        if (content.contains("[")&&content.contains("]")){
            SpannableStringBuilder spannableString = new SpannableStringBuilder(content);
            // A new builder is built from a plain String and holds no spans yet, so clearSpans
            // only makes sure the parser starts from bare text.
            spannableString.clearSpans();
            EmoticonsRexgexUtils.setTextFace(context, one, content, spannableString,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            one.append(spannableString);
        }else {
            one.append(content);
        }

    }

    /**
     * Caches one row's child views; it is stored as the row's tag in getView.
     */
    public class ViewHolder {
        LinearLayout ll_discusses;
        TextView tv_praises;
        NoScrollGridView gv_img;
        ImageView good;
        ImageView comments;
        ImageView iv_userHead;
        TextView tv_content;
        TextView tv_userName;
        TextView tv_location;
        TextView tv_time;
        ImageView iv_line;
        TextView delete;
        TextView tv_type;
        TextView tv_end_data;
        TextView tv_start_data;
        RelativeLayout rl_praises;
        LinearLayout container;
    }


    /**
     * The list is put into the intent through a Serializable cast, which works only when the list
     * implementation is serializable, such as ArrayList. "web" tells the viewer the entries are
     * remote URLs.
     */
    protected void imageBrower(int position, List<String> urls2) {
        Intent intent = new Intent(context, WorkcircleImagePagerActivity.class);
        intent.putExtra("image_urls", (Serializable) urls2);
        intent.putExtra("image_index", position);
        intent.putExtra("image_flag","web");
        context.startActivity(intent);
    }
    /**
     * Asks for confirmation, then sends report/delete with the element id on a new thread. A code
     * of "0" removes the element and redraws on the UI thread. Any other code, a missing code or
     * an exception ends in a failure toast.
     */
    public    void delete(final ReportElement element){
        new DialogHelper(context, null).showDelDialog(new DialogHelper.OnDialogListener() {
            @Override
            public void onClick() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(context), true);
                        args.put("msgId", element.getId());
                        try {
                            HashMap<String, Object> result = ServerHelper.RequestService("minva", "report/delete", args, Utility.GetApplication(context));
                            if (result.containsKey("code") && result.get("code").toString().equals("0")) {
                                reportDetail.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The list change and the redraw run together on the UI
                                        // thread, so the list view never sees a count that has
                                        // changed without a notify.
                                        mList.remove(element);
                                        reflesh();
                                    }
                                });
                                // Returning here skips the failure toast below, which runs in
                                // every other case.
                                return;
                            }
                        } catch (Exception e) {
                            Utility.DebugError(e);
                        }
                        reportDetail.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).start();
            }
        });
    }
    /**
     * Asks the list view to rebind its visible rows from mList.
     */
    public    void reflesh(){
        notifyDataSetChanged();
    }

    /**
     * Wraps the whole text in a span that draws it in the link colour without an underline. The
     * text must be non-null, since its length sets the span end.
     */
    private SpannableString setSpannable(final Integer name_id, final String iter) {
        SpannableString subjectSpanString = new SpannableString(iter);
        subjectSpanString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#7888a9"));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View view) {
            }
        }, 0, iter.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return subjectSpanString;
    }
    // 文本长按事件，复制
    private void setTextMsgLongClick(final TextView tv, final String content) {
        // Returning true consumes the long press, so a tap listener on the same view does not also
        // fire when it ends.
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new DialogHelper(tv.getContext(), "复制").showDialog(new DialogHelper.OnDialogListener() {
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
     * Praises an entry once per user. If the current user is already a praiser, a toast is shown
     * and nothing else happens; otherwise a server request starts and the entry is updated locally
     * at once.
     */
    public   void praises(final ReportElement element, final ImageView good) {

        // 已经赞过则不再重复点赞
        for (WorkcirclePraises praises : element.getPraises()) {
            // intValue compares the two Integer ids by value rather than by object identity.
            if (praises.getPraiser_id().intValue() == Utility.GetApplication(context).getCurrentUser(false).getUser_id().intValue()) {
                Toast.makeText(context, "您已经赞过了", Toast.LENGTH_SHORT).show();
                return;
            }

        }

        // Local praise record built from the current user's id and name, timestamped now, so the
        // UI can show it before the server replies.
        WorkcirclePraises praises = new WorkcirclePraises();
        praises.setCreatetime(new Date());
        praises.setPraiser_id(Utility.GetApplication(context).getCurrentUser(false).getUser_id());
        praises.setPraiser_name(Utility.GetApplication(context).getCurrentUser(false).getName());

        // 提交点赞到服务器
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(context), true);
                args.put("msgId", element.getId());
                try {
                    // The server result is ignored and exceptions are only logged, so the local
                    // list is updated whatever the request outcome.
                    ServerHelper.RequestService("minva", "report/praise", args, Utility.GetApplication(context));

                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        }).start();

        // Shows "+1" in the given colour at size 18, floating from the heart view.
        mGoodView.setTextInfo("+1", Color.parseColor("#ffcc0000"), 18);
        mGoodView.show(good);

        // Adding the praise and redrawing makes getView turn this row's icon into a heart, because
        // the user's id is now among the praisers, and append the user's name to the praise line.
        element.getPraises().add(praises);
        notifyDataSetChanged();
    }

}
