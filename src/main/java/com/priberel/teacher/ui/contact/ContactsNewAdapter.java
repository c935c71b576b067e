/*
 * Binds a flat list of ContactsElement tree nodes to list rows, indenting each row by its level
 * and drawing it in one of three row styles chosen by the look field. The constructor reads the
 * current user's cell settings into leftKey, rightKey and bottomKey and builds the image options
 * used for every picture shown. getView reuses rows through ViewHolder. It first puts every
 * optional child view back into a hidden, non-clickable state and then fills the row for its
 * element: person rows get a picture, side texts and tap-to-dial or tap-to-mail actions, while
 * folder-like rows get an open or closed arrow. A change made by setLook only appears when getView
 * runs again, for example after notifyDataSetChanged.
 */
package com.priberel.teacher.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DensityHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ContactsNewAdapter extends BaseAdapter {
    private Context context;
    private List<ContactsElement> elements;
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;
    /**
     * Row style selector; getView handles only 0, 1 and 2, and any other value leaves a row with
     * just the indentation and the reset state, with no text set.
     */
    private int look = 0;//0为仿手机版 1为部门版，2为仿企业微信版
    private String leftKey;
    /**
     * Both stay null when the user has no setting for that cell; they name which field the right
     * and bottom texts hold, and getView uses them to decide whether those texts dial or send
     * mail.
     */
    private String rightKey;
    private String bottomKey;
    /**
     * Extra left padding in dp for each tree level, added to a fixed 15 dp in getView.
     */
    private int indentionBase;
    /**
     * Letter-avatar tints for style 2, picked by row position modulo the six entries, so the
     * colours repeat every six rows.
     */
    private String[] headColors = {
            "#cc0000",
            "#f000f0",
            "#ff9900",
            "#00ddff",
            "#669900",
            "#0000ff"
    };

    /**
     * Keeps the caller's list by reference, so the caller's later edits show up once the adapter
     * is notified.
     */
    public ContactsNewAdapter(Context context, List<ContactsElement> elements) {
        this.context = context;
        this.elements = elements;

        indentionBase = 20;//缩进单位

        // The cell layout is read once from the logged-in user's settings, so later changes to
        // those settings need a new adapter.
        Local_user user = Utility.GetApplication(context).getCurrentUser(false);
        // With no left-cell setting the left key falls back to "name".
        if(TextUtils.isEmpty(user.getUser_cell_left_info())){
            leftKey = "name";
        }else{
            leftKey = user.getUser_cell_left_info();
        }
        if(!TextUtils.isEmpty(user.getUser_cell_right_info())){
            rightKey = user.getUser_cell_right_info();
        }
        if(!TextUtils.isEmpty(user.getUser_cell_bottom_info())){
            bottomKey = user.getUser_cell_bottom_info();
        }

        // RGB_565 uses two bytes per pixel instead of four. Pictures are cached in memory only.
        // resetViewBeforeLoading clears the picture left by a reused row while the new one loads.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)    //设置图片的解码类型
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)//设置图片的显示比例
                .build();
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int i) {
        return elements.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not stay with an element when the list
        // changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.out_tree_item,
                    null);
            holder = new ViewHolder();
            holder.disclosureImg = (ImageView) view.findViewById(R.id.nodeImage);//打开关闭的箭头
            holder.img_head = view.findViewById(R.id.img_head);//头像
            holder.userPhoto = (ImageView) view.findViewById(R.id.userPhoto);//头像
            holder.tv_head = (TextView) view.findViewById(R.id.tv_head);//头像上面的文字
            holder.tv_left = (TextView) view.findViewById(R.id.tv_left);//左边的文字
            holder.tv_status = (TextView) view.findViewById(R.id.tv_status);//状态文字
            holder.rl_contact = (RelativeLayout) view.findViewById(R.id.rl_contact);//左侧缩进控制组件
            holder.tv_right = (TextView) view.findViewById(R.id.tv_right);//右边的文字
            holder.tv_bottom = (TextView) view.findViewById(R.id.tv_bottom);//底部的文字
            // The holder is stored in the tag so reused rows skip the findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final ContactsElement element = elements.get(i);
        // Left padding is (level × 20 + 15) dp, converted to pixels by DensityHelper, and the
        // other three paddings are kept as they are; for example level 2 gives 55 dp.
        int ind = element.getLevel();

        //设置缩进
        holder.rl_contact.setPadding(DensityHelper.dip2px(view.getContext(), (ind * indentionBase + 15))
                , holder.rl_contact.getPaddingTop()
                , holder.rl_contact.getPaddingRight()
                , holder.rl_contact.getPaddingBottom());

        // Rows are reused, so alpha, visibility and click state set for an earlier element must be
        // undone before any branch runs; without this a dimmed offline photo or a dial listener
        // from another contact would carry into this row.
        holder.disclosureImg.setAlpha(1.0f);
        holder.userPhoto.setAlpha(1.0f);

        holder.disclosureImg.setVisibility(View.VISIBLE);
        holder.userPhoto.setVisibility(View.GONE);
        holder.img_head.setVisibility(View.GONE);
        holder.tv_head.setVisibility(View.GONE);
        holder.tv_right.setVisibility(View.GONE);
        holder.tv_bottom.setVisibility(View.GONE);
        holder.tv_status.setVisibility(View.GONE);

        // Listeners are cleared as well as made unclickable, so a reused row can never dial or
        // mail the previous element's number or address.
        holder.tv_right.setOnClickListener(null);
        holder.tv_right.setClickable(false);
        holder.tv_bottom.setOnClickListener(null);
        holder.tv_bottom.setClickable(false);

        //0为仿手机版 1为部门版，2为仿企业微信版
        if(look == 0){
            // Default text for style 0; person rows replace it just below.
            holder.tv_left.setText(element.getContentText());

            // Only the type "user" gets a photo and info texts; every other type is drawn as an
            // expandable node.
            if(element.getType().equals("user")){
                holder.userPhoto.setVisibility(View.VISIBLE);
                holder.disclosureImg.setVisibility(View.GONE);

                // UserHelper builds the head picture path from the element id, head id and sex,
                // and the loader shows it in userPhoto.
                String url = UserHelper.getUserHeadPath(Integer.valueOf(element.getId()), Utility.GetApplication(context), element.getHeadId() + "", element.getSex() + "");
                //显示图片
                imageLoader.displayImage(url, holder.userPhoto, defaultDisplayImageOptions);

                holder.tv_left.setTextSize(17f);
                holder.tv_left.setTextColor(Color.parseColor("#555555"));

                // The left text prefers leftInfo and falls back to contentText when leftInfo is
                // empty.
                if(!TextUtils.isEmpty(element.getLeftInfo())) {
                    holder.tv_left.setText(element.getLeftInfo());
                }else{
                    holder.tv_left.setText(element.getContentText());
                }

                // The right text appears only when rightInfo is non-empty, and each check below
                // depends on that.
                if(!TextUtils.isEmpty(element.getRightInfo())) {
                    holder.tv_right.setText(element.getRightInfo());
                    holder.tv_right.setVisibility(View.VISIBLE);

                    // With the "net_status" key and a non-empty status, the shown text is
                    // replaced: "0" shows offline and halves the photo's opacity, "1" shows online
                    // on a computer, "2" shows online on a phone, and any other value, for example
                    // "3", shows online on both.
                    if(rightKey.equals("net_status") && !TextUtils.isEmpty(element.getOnlineStatus())){
                        if(element.getOnlineStatus().equals("0")){
                            //离线
                            holder.userPhoto.setAlpha(0.5f);
                            holder.tv_right.setText("离线");
                        }else if(element.getOnlineStatus().equals("1")){
                            //电脑在线
                            holder.tv_right.setText("电脑在线");
                        }else if(element.getOnlineStatus().equals("2")){
                            //手机在线
                            holder.tv_right.setText("手机在线");
                        }else{
                            holder.tv_right.setText("电脑&手机在线");
                        }
                    }

                    // For the three phone keys the right text becomes tap-to-dial. ACTION_DIAL
                    // opens the dialer with the number filled in and does not place the call
                    // itself.
                    if(rightKey.equals("mobile") || rightKey.equals("tel_short") || rightKey.equals("tel_work")){
                        holder.tv_right.setClickable(true);
                        holder.tv_right.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // element is final, so the listener keeps this row's element even
                                // after the holder is reused.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + element.getRightInfo()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intent);
                            }
                        });
                    }else if(rightKey.equals("email")){
                        // For the "email" key, a tap opens a mail app addressed through a mailto
                        // URI.
                        holder.tv_right.setClickable(true);
                        holder.tv_right.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("mailto:" + element.getRightInfo()));
                                context.startActivity(intent);
                            }
                        });
                    }
                }

                // The bottom text follows the same rules as the right text, keyed by bottomKey.
                if(!TextUtils.isEmpty(element.getBottomInfo())){
                    holder.tv_bottom.setText(element.getBottomInfo());
                    holder.tv_bottom.setVisibility(View.VISIBLE);

                    if(bottomKey.equals("mobile") || bottomKey.equals("tel_short") || bottomKey.equals("tel_work")){
                        holder.tv_bottom.setClickable(true);
                        holder.tv_bottom.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + element.getBottomInfo()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intent);
                            }
                        });

                    }else if(bottomKey.equals("email")){
                        holder.tv_bottom.setClickable(true);
                        holder.tv_bottom.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("mailto:" + element.getBottomInfo()));
                                context.startActivity(intent);
                            }
                        });
                    }
                }
            }else{
                // Node rows have three cases: a collapsed node with children gets a closed arrow
                // and lighter grey text, an expanded node gets an open arrow and darker text, and
                // a node with no children gets a closed arrow at 30% opacity. Style 0 reads
                // isHasChildren here, while styles 1 and 2 read isHaveChildren.
                if (element.isHasChildren() && !element.isExpanded()) {
                    holder.disclosureImg.setImageResource(R.drawable.node_close);
                    holder.tv_left.setTextColor(Color.parseColor("#777777"));
                } else if (element.isHasChildren() && element.isExpanded()) {
                    holder.disclosureImg.setImageResource(R.drawable.node_open);
                    holder.tv_left.setTextColor(Color.parseColor("#555555"));
                } else if(!element.isHasChildren()){
                    holder.disclosureImg.setImageResource(R.drawable.node_close);
                    holder.disclosureImg.setAlpha(0.3f);
                    holder.tv_left.setTextColor(Color.parseColor("#777777"));
                }
                // Node text is 15sp, against 17sp for person rows.
                holder.tv_left.setTextSize(15f);
            }
        }else if(look == 1){
            // Style 1: level 0 is drawn as an expandable node, and every deeper level as an icon
            // row with a member count.
            holder.tv_left.setText(element.getName());

            if(element.getLevel() == 0) {
                //第一层
                if (element.isHaveChildren() && !element.isExpanded()) {
                    holder.disclosureImg.setImageResource(R.drawable.node_close);
                    holder.tv_left.setTextColor(Color.parseColor("#777777"));
                } else if (element.isHaveChildren() && element.isExpanded()) {
                    holder.disclosureImg.setImageResource(R.drawable.node_open);
                    holder.tv_left.setTextColor(Color.parseColor("#555555"));
                } else if(!element.isHaveChildren()){
                    holder.disclosureImg.setImageResource(R.drawable.node_close);
                    holder.disclosureImg.setAlpha(0.3f);
                    holder.tv_left.setTextColor(Color.parseColor("#777777"));
                }
                holder.tv_left.setTextSize(15f);
            }else{
                //有图标的版
                holder.userPhoto.setVisibility(View.VISIBLE);
                // Deeper rows load a fixed drawable resource through the same loader and options
                // as the photos.
                holder.disclosureImg.setVisibility(View.GONE);
                //部门头像
                imageLoader.displayImage("drawable://2131165730", holder.userPhoto, defaultDisplayImageOptions);

                holder.tv_left.setTextSize(17f);
                holder.tv_left.setTextColor(Color.parseColor("#555555"));

                // The count gets the suffix "人" (people), so 12 becomes "12人".
                String userCount = element.getUserCount()+"人";
                holder.tv_right.setText(userCount);
                holder.tv_right.setVisibility(View.VISIBLE);
            }
        }else if(look == 2){
            // Style 2: level 0 is drawn as an expandable node, and deeper rows as a coloured
            // letter avatar with a phone number and email.
            holder.tv_left.setText(element.getName());

            if(element.getLevel() == 0) {
                //第一层
                if (element.isHaveChildren() && !element.isExpanded()) {
                    holder.disclosureImg.setImageResource(R.drawable.node_close);
                    holder.tv_left.setTextColor(Color.parseColor("#777777"));
                } else if (element.isHaveChildren() && element.isExpanded()) {
                    holder.disclosureImg.setImageResource(R.drawable.node_open);
                    holder.tv_left.setTextColor(Color.parseColor("#555555"));
                } else if(!element.isHaveChildren()){
                    holder.disclosureImg.setImageResource(R.drawable.node_close);
                    holder.disclosureImg.setAlpha(0.3f);
                    holder.tv_left.setTextColor(Color.parseColor("#777777"));
                }
                holder.tv_left.setTextSize(15f);
            }else{
                //有图标的版
                holder.disclosureImg.setVisibility(View.GONE);
                holder.img_head.setVisibility(View.VISIBLE);
                // mutate() gives this row its own copy of the drawable's state, so tinting it does
                // not recolour other rows that share the drawable. The tint is headColors[i % 6],
                // so position 8 gets index 2.
                holder.tv_head.setVisibility(View.VISIBLE);
                // An empty name shows no letter, as charAt(0) would throw.
                holder.tv_head.setText(TextUtils.isEmpty(element.getName()) ? "" : ""+element.getName().toUpperCase().charAt(0));
                ((GradientDrawable)holder.img_head.getBackground().mutate()).setColor(Color.parseColor(headColors[i%headColors.length]));

                holder.tv_left.setTextSize(17f);
                holder.tv_left.setTextColor(Color.parseColor("#555555"));

                holder.tv_left.setText(element.getName());

                // Uses the first non-empty number among mobile, short and work. For example, with
                // mobile empty and short "601", the row shows 601. When all three are empty the
                // right text stays hidden.
                String tel = "";
                if(!TextUtils.isEmpty(element.getMobile())){
                    tel = element.getMobile();
                }else if(!TextUtils.isEmpty(element.getTel_short())){
                    tel = element.getTel_short();
                }else if(!TextUtils.isEmpty(element.getTel_work())){
                    tel = element.getTel_work();
                }
                if(!TextUtils.isEmpty(tel)){
                    holder.tv_right.setText(tel);
                    holder.tv_right.setVisibility(View.VISIBLE);
                    // tel is reassigned above, so the anonymous listener needs this final copy to
                    // capture it.
                    final String finalTel = tel;
                    holder.tv_right.setClickable(true);
                    holder.tv_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + finalTel));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                        }
                    });
                }

                // The email line is shown whether or not the email is empty.
                holder.tv_bottom.setText(element.getEmail());
                holder.tv_bottom.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    /**
     * Sets only the field; rows take the new style the next time getView draws them.
     */
    public void setLook(int look) {
        this.look = look;
    }

    public int getLook() {
        return this.look;
    }

    // view holder模式
    public class ViewHolder {
        ImageView disclosureImg, userPhoto;//左边的小图标
        TextView tv_head, tv_left, tv_right, tv_bottom, tv_status;//文字
        RelativeLayout rl_contact;
        View img_head;//用来显示头像背景色
    }
}
