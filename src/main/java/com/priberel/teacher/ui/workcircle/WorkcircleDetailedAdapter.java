/*
 * Binds a list of WorkcircleElement posts to list rows. Each row gets an image grid, text, a topic
 * tag, an optional article link, the author, a date label and a location. setData must supply the
 * list before the host list asks for a count, because mList starts as null. Tapping a row opens
 * WorkcircleDetailItem for result 1001 with the post id. Tapping the attachment view opens
 * WorkcircleAttachment with the whole element. The grid's column count here follows the same
 * image-count cases that WorkcircleImageGridAdapter uses to size its cells.
 */
package com.priberel.teacher.ui.workcircle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.widget.NoScrollGridView;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class WorkcircleDetailedAdapter extends BaseAdapter {

    /**
     * Circular, memory-only image options. This getView never passes them to a load call.
     */
    private   DisplayImageOptions userHeadImageOptions;
    private List<WorkcircleElement> mList;
    private Context context;
    /**
     * Loader obtained with the user-head type; getView uses it for the article picture without
     * passing any options.
     */
    private ImageLoader imageLoader;
    private int msgId = 0;

    /**
     * The detail screen is stored as a plain Context, and the row click listener later casts it
     * back to Activity to call startActivityForResult.
     */
    public WorkcircleDetailedAdapter(WorkcircleDetailed context) {
        this.context = context;

        userHeadImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(false))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        imageLoader = BitmapHelper.getImageLoader(this.context, BitmapHelper.ImageLoaderType_userHead);
    }

    /**
     * Keeps the caller's list itself, not a copy, and does not notify the view, so the caller must
     * call notifyDataSetChanged after changing it.
     */
    public void setData(List<WorkcircleElement> list) {
        mList = list;

    }

    @Override
    public int getCount() {
        // Throws NullPointerException if setData has not been called yet.
        return mList.size();
    }

    @Override
    public WorkcircleElement getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Some fields resolve the same view id, so they point at the same view: lan and rl_praises,
     * lan1 and ll_discusses, xian and iv_line.
     */
    public class ViewHolder {
        TextView chakan;
        ImageView good;
        TextView tv_praises;
        LinearLayout ll_discusses;
        ImageView xian;
        TextView day;
        TextView month;
        ImageView comments;
        ImageView iv_userHead;
        RelativeLayout lan;
        LinearLayout lan1;
        ImageView iv_line;  

        TextView delete;
        TextView tv_userName;
        TextView tv_location;
        TextView tv_time;
        TextView tv_article;
        TextView tv_content;
        TextView tv_tag;
        ImageView iv_article;
        LinearLayout ll_article;
        RelativeLayout rl_praises;
        NoScrollGridView gv_img;
        LinearLayout show;
        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View view = convertView;

        // Inflates and looks up views only for a new row; recycled rows reuse the holder stored in
        // the tag.
        if (view == null) {

            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.workcircle_xiang, parent, false);
            holder.show = (LinearLayout) view.findViewById(R.id.xiang);
            holder.gv_img = (NoScrollGridView) view.findViewById(R.id.gv_img);
            holder.chakan = (TextView) view.findViewById(R.id.chakan);
            holder.day = (TextView) view.findViewById(R.id.day);
            holder.month = (TextView) view.findViewById(R.id.month);
            holder.delete = (TextView) view.findViewById(R.id.delete);
            holder.lan = (RelativeLayout) view.findViewById(R.id.rl_praises);
            holder.lan1 = (LinearLayout) view.findViewById(R.id.ll_discusses);
            holder.xian = (ImageView) view.findViewById(R.id.iv_line);
            holder.good = (ImageView) view.findViewById(R.id.good);
            holder.comments = (ImageView) view.findViewById(R.id.comments);
            holder.tv_tag = (TextView) view.findViewById(R.id.tv_tag);// 话题
            holder.tv_content = (TextView) view.findViewById(R.id.tv_content);// 话题内容
            holder.iv_article = (ImageView) view.findViewById(R.id.iv_article);// 话题文章配图
            holder.tv_article = (TextView) view.findViewById(R.id.tv_article);
            holder.tv_userName = (TextView) view.findViewById(R.id.tv_userName);
            holder.tv_location = (TextView) view.findViewById(R.id.tv_location);
            holder.iv_line = (ImageView) view.findViewById(R.id.iv_line);
            holder.tv_praises = (TextView) view.findViewById(R.id.tv_praises);
            holder.ll_discusses = (LinearLayout) view.findViewById(R.id.ll_discusses);
            holder.ll_article = (LinearLayout) view.findViewById(R.id.ll_article);
            holder.rl_praises = (RelativeLayout) view.findViewById(R.id.rl_praises);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final WorkcircleElement element = getItem(position);
        // The listener is set again on every bind so that it captures this position's element; a
        // recycled row would otherwise open the post it showed before.
        holder.show.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WorkcircleDetailItem.class);
                intent.putExtra("msgId", element.getId());
                ((Activity) context).startActivityForResult(intent, 1001);
            }
        });


        // The attachment entry is shown only for a non-null, non-empty attachment list.
        if (element.getAttachs() != null && element.getAttachs().size()>0) {
            holder.chakan.setVisibility(View.VISIBLE);
        } else {
            holder.chakan.setVisibility(View.GONE);
        }

        // Praise, comment and divider views are hidden on every bind, whatever the post contains.
        holder.good.setVisibility(View.INVISIBLE);
        holder.comments.setVisibility(View.INVISIBLE);
        holder.xian.setVisibility(View.GONE);
        holder.lan.setVisibility(View.GONE);
        holder.lan1.setVisibility(View.GONE);
        

        // getItem above has already read from the list, so this condition holds for every row that
        // gets this far.
        if (mList != null && mList.size() > 0) {
            // 设置图片
            holder.gv_img.setVisibility(View.VISIBLE);
            // Column cases: 1 image gives 1 column, 2 or 4 images give 2 columns (4 becomes a 2x2
            // block), and any other count, including 0 or 5, gives 3 columns.
            if (element.getImages().size() == 1) {
                holder.gv_img.setNumColumns(1);

            } else if (element.getImages().size() == 2 || element.getImages().size() == 4) {
                holder.gv_img.setNumColumns(2);
            } else {
                holder.gv_img.setNumColumns(3);
            }
            // A fresh grid adapter is built on each bind with this element's image codes.
            holder.gv_img.setAdapter(new WorkcircleImageGridAdapter(element.getImages(), context));
            
            // The grid is made non-clickable and disabled, so its cells don't react to presses.
            holder.gv_img.setClickable(false);
            holder.gv_img.setPressed(false);
            holder.gv_img.setEnabled(false);
            

            holder.chakan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, WorkcircleAttachment.class);
                    // The element goes in under the key "attachemnt", so it must be Serializable
                    // or Parcelable, and the receiver must read that exact spelling.
                    intent.putExtra("attachemnt", element);
                    context.startActivity(intent);
                }
            });

            holder.tv_content.setText(element.getContent());
            // Only a null content hides the text; an empty string keeps the view visible with no
            // text.
            if (element.getContent() == null) {
                holder.tv_content.setVisibility(View.GONE);
            } else {
                holder.tv_content.setVisibility(View.VISIBLE);
            }
            
            // 话题  #
            if (!TextUtils.isEmpty(element.gettag())) {
                holder.tv_tag.setVisibility(View.VISIBLE);
                holder.tv_tag.setText(element.gettag());
            } else {
                holder.tv_tag.setVisibility(View.GONE);
            }

            // The article block appears only when the URL is non-empty.
            if (TextUtils.isEmpty(element.getArticle_url())) {
                holder.ll_article.setVisibility(View.GONE);
            } else {
                holder.ll_article.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(element.getArticle_image())) {
                    holder.iv_article.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(element.getArticle_image(),
                            holder.iv_article);
                } else {
                    holder.iv_article.setVisibility(View.GONE);
                }

                // The link text uses the title, or the raw URL when the title is empty.
                String tag = element.getArticle_title();
                if (TextUtils.isEmpty(tag)) {
                    tag = element.getArticle_url();
                }
                holder.tv_article.setText(tag);
                holder.tv_article.getPaint().setFakeBoldText(true);
            }

            holder.tv_userName.setText(element.getUser_name());
            holder.tv_userName.getPaint().setFakeBoldText(true);

            // 处理时间
            Calendar now = Calendar.getInstance();
            Calendar tweetTime = Calendar.getInstance();
            // getCreatetime must return a non-null Date.
            tweetTime.setTime(element.getCreatetime());

            HashMap<String, Integer> tweetMap = new HashMap<String, Integer>();
            // Calendar months count from 0, so 1 is added; March is stored as 3.
            tweetMap.put("M", tweetTime.get(Calendar.MONTH) + 1);
            tweetMap.put("d", tweetTime.get(Calendar.DAY_OF_MONTH));
            // 今天/昨天 的显示文字，其余日期为 null
            String label = null ;
            String day = null ;
            String month = null ;

            int tabYear = tweetTime.get(Calendar.YEAR);
            int nowYear = now.get(Calendar.YEAR);

            // Same year, month and day gives the "今天" label, and one day earlier gives "昨天". Any
            // other date gives a two-digit day plus "N月". Example: a post from March 5 viewed on
            // March 6 shows "昨天", and viewed on March 7 shows "05" over "3月". A post from Feb 28
            // viewed on March 1 falls in a different month, so it shows "28" and "2月".
            if (tabYear == nowYear) {
                // 与今天日期比较
                if (tweetMap.get("M") == now.get(Calendar.MONTH) + 1) {
                    if (tweetMap.get("d") == now.get(Calendar.DAY_OF_MONTH)) {
                        label = "今天" ;
                    } else if ((tweetMap.get("d") == now.get(Calendar.DAY_OF_MONTH) - 1)) {
                        label = "昨天" ;
                    } else {
                        // Single-digit days are padded with a zero: 7 becomes "07".
                        day = tweetMap.get("d") < 10 ? "0" + tweetMap.get("d") + "" : tweetMap.get("d") + "" ;
                        month = tweetMap.get("M") + "月" ;
                    }
                } else {
                    day = tweetMap.get("d") < 10 ? "0" + tweetMap.get("d") + "" : tweetMap.get("d") + "" ;
                    month = tweetMap.get("M") + "月" ;
                }
            } else {
                day = tweetMap.get("d") < 10 ? "0" + tweetMap.get("d") + "" : tweetMap.get("d") + "" ;
                month = tweetMap.get("M") + "月" ;
            }
            // A label fills the day view alone and clears the month, so a recycled row keeps no
            // old month text.
            if(label != null) {
                holder.day.setText(label);
                holder.day.getPaint().setFakeBoldText(true);
                holder.month.setText("");
            } else {
                holder.day.setText(day);
                holder.month.setText(month);
                holder.day.getPaint().setFakeBoldText(true);
                holder.month.getPaint().setFakeBoldText(true);
            }
            
            // Location is hidden when null or empty.
            if (!TextUtils.isEmpty(element.getLocation())) {
                holder.tv_location.setVisibility(View.VISIBLE);
                holder.tv_location.setText(element.getLocation());
            } else {
                holder.tv_location.setVisibility(View.GONE);
            }

        }

        return view;
    }

}
