/*
 * Binds a list of message threads to rows: avatar, sender name, send-status dot, optional coloured
 * tag, attachment icon, discussion count, a time, the title and a last-reply summary with
 * emoticons. In selection mode each row also shows a check mark. setShow toggles selection mode
 * and changeSortType chooses which time is shown. Both only store a value that getView reads, so
 * they take effect the next time rows are bound. Avatars load asynchronously through an image
 * loader configured once in the constructor. A separate HumanDate method formats a date as a clock
 * time for today and as a full date-time otherwise.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Msg_group;
import com.priberel.teacher.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RenxinAdapter extends BaseAdapter
{
   private List<RenXinElement> msgList;
   private List<Msg_group> unReadLists;
   private LayoutInflater inflater; // 通过inflater获得item布局
   private Context context;
   /**
    * Selection mode; when true every row shows the checkbox frame and only checked elements show
    * the tick.
    */
   private boolean isShow = false;
   /**
    * Holds the label given to changeSortType; getView checks only whether it begins with the
    * send-time label.
    */
   private String sortType;// 类型 发送时间，接收时间
   private DisplayImageOptions defaultDisplayImageOptions; // 头像
   private ImageLoader imageLoader;// 用户头像

   public RenxinAdapter(Context context, List<RenXinElement> msgList, List<Msg_group> unReadLists)
   {
      super();
      this.context = context;
      this.msgList = msgList;
      this.unReadLists = unReadLists;
      inflater = LayoutInflater.from(context);
      // Avatars are decoded as RGB_565, cached in memory but not on disk, stretched to the view
      // size and drawn through the circular displayer.
      defaultDisplayImageOptions = new DisplayImageOptions.Builder()
              .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(false)
              .displayer(new CircleBitmapDisplayer(true)) // 圆角显示
              .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
      imageLoader = BitmapHelper.getImageLoader(context,
              BitmapHelper.ImageLoaderType_userHead);
   }

   @Override
   public int getCount()
   {
      return msgList.size();
   }

   @Override
   public Object getItem(int arg0)
   {
      return msgList.get(arg0);
   }

   @Override
   public long getItemId(int arg0)
   {
      return arg0;
   }

   /**
    * Removes from the same list object the caller passed in, then refreshes; a position outside
    * the list throws IndexOutOfBoundsException.
    */
   public void remove(int position)
   {
      msgList.remove(position);
      notifyDataSetChanged();
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      // 获取一行的数据，数据来源于msgList
      RenXinElement renxinData = msgList.get(position);
      ViewHolder viewHolder;
      if (convertView == null)
      {
         viewHolder = new ViewHolder();
         convertView = inflater.inflate(R.layout.listview_renxin, null);
         // 控件的实例化
         viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
         viewHolder.sender_name = (TextView) convertView.findViewById(R.id.sender_name);
         viewHolder.status = convertView.findViewById(R.id.status);
         viewHolder.tag_color = convertView.findViewById(R.id.tag_color);
         viewHolder.iv_attch = (ImageView) convertView.findViewById(R.id.iv_attch);
         viewHolder.discuss = (RelativeLayout) convertView.findViewById(R.id.discuss);
         viewHolder.discuss_count = (TextView) convertView
                 .findViewById(R.id.discuss_count);
         viewHolder.sender_time = (TextView) convertView.findViewById(R.id.sender_time);
         viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
         viewHolder.ll_last = (LinearLayout) convertView.findViewById(R.id.ll_last);
         viewHolder.last_content = (TextView) convertView.findViewById(R.id.last_content);
         viewHolder.last_time = (TextView) convertView.findViewById(R.id.last_time);
         viewHolder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
         viewHolder.fl_checkbox = (FrameLayout) convertView.findViewById(R.id.fl_checkbox);

         // 将ViewHolder存储在View中（即将控件的引用添加到View中）
         convertView.setTag(viewHolder);
      }
      else
      {
         // 因为每个Item会复用convertView ,所以每个item的视图，可以直接从convertView.getTag()中获得。
         viewHolder = (ViewHolder) convertView.getTag();
      }
      convertView.setBackgroundResource(R.drawable.list_message_bg);
      // Any other failure while binding is printed and the row is returned partly filled.
      try
      {
         // 加载发送者头像
         int id = -1;
         // The avatar id starts as the current user's id and is replaced below only for rows whose
         // type is not 0.
         MeansApplication app = (MeansApplication) Utility.GetApplication(context);
         id = app.getCurrentUser(false).getUser_id();
         // Type 0 marks a message sent by the current user, so both name and avatar come from the
         // logged-in user; any other type shows the other party's name and avatar.
         if (renxinData.getType() == 0)
         {// 发送人
            String user_name = Utility.GetApplication(context).getCurrentUser(false)
                    .getName();
            viewHolder.sender_name.setText(user_name);
         }
         else
         {// 接收人
            viewHolder.sender_name.setText(renxinData.getOther_name());
            // The other party's id is stored as a string. A non-numeric value leaves the id at -1.
            try
            {
               id = Integer.parseInt(renxinData.getOther_id());
            }
            catch (NumberFormatException e)
            {
               id = -1;
            }
         }

         // -- 设置分组用户头像开始 --
         imageLoader.displayImage(
                 UserHelper.getUserHeadPath(id, Utility.GetApplication(context)),
                 viewHolder.imgIcon, defaultDisplayImageOptions);
         // -- 设置分组用户头像结束 --

         int status_icon = renxinData.getSend_status();
         // The dot is hidden first and the flag starts false, so a send_status outside 0 to 3
         // leaves it hidden, even on a recycled row that showed one before. Example: send_status 0
         // with receive_status 1 gets the red colour, with receive_status 2 it stays blue.
         boolean status_visible = false;
         // The colour is set on the status view's background, which is cast to GradientDrawable,
         // not on the view itself.
         GradientDrawable status_drawable = (GradientDrawable) viewHolder.status.getBackground();
         viewHolder.status.setVisibility(View.GONE);
         switch (status_icon)
         {
         case 0:
            // 蓝色，接收状态小于2时改为红色
            status_visible = true;
            status_drawable.setColor(Color.parseColor("#0099ff"));
            if (renxinData.getReceive_status() < 2)
               status_drawable.setColor(Color.parseColor("#f00000"));// 颜色
            break;
         case 1:
            // 不显示状态
            status_visible = false;
            break;
         case 2:
            status_visible = true;
            status_drawable.setColor(Color.parseColor("#9999ff"));
            break;
         case 3:
            // 浅灰色
            status_visible = true;
            status_drawable.setColor(Color.parseColor("#999999"));
            break;
         }
         if (status_visible)
            viewHolder.status.setVisibility(View.VISIBLE);
         else
            viewHolder.status.setVisibility(View.GONE);
         // Hidden first so a recycled row never keeps the previous element's tag.
         viewHolder.tag_color.setVisibility(View.GONE);
         // Three forms are accepted. An "rgb(r, g, b)" value is stripped and split on commas, so
         // "rgb(12, 34, 56)" gives 12, 34, 56; fewer than three parts fall back to red. A
         // seven-character value such as "#1a2b3c" is parsed as it is. Any other value drops its
         // first character, writes "#" and follows each remaining character with a zero, so "#abc"
         // becomes "#a0b0c0".
         if (!TextUtils.isEmpty(renxinData.getTag_color()))
         {
            GradientDrawable drawable = (GradientDrawable) viewHolder.tag_color
                    .getBackground();
            viewHolder.tag_color.setVisibility(View.VISIBLE);
            try
            {
            if (renxinData.getTag_color().toLowerCase().startsWith("rgb("))
            {
               String rgb = renxinData.getTag_color().toLowerCase()
                       .replace("rgb(", "").replace(")", "");
               String[] rgbs = rgb.split(",");
               if (rgbs.length < 3)
               {
                  drawable.setColor(Color.RED);
               }
               else
               {
                  drawable.setColor(Color.rgb(Integer.parseInt(rgbs[0].trim()),
                          Integer.parseInt(rgbs[1].trim()),
                          Integer.parseInt(rgbs[2].trim())));
               }
            }
            else if (renxinData.getTag_color().length() == 7)
            {
               drawable.setColor(Color.parseColor(renxinData.getTag_color()));
            }
            else
            {
               StringBuffer sb = new StringBuffer();
               sb.append("#");
               for (int i = 1; i < renxinData.getTag_color().length(); i++)
               {
                  sb.append(renxinData.getTag_color().charAt(i));
                  sb.append("0");
               }
               drawable.setColor(Color.parseColor(sb.toString()));
            }
            }
            catch (IllegalArgumentException e)
            {
               // Non-numeric rgb parts throw NumberFormatException, a subclass of
               // IllegalArgumentException, and strings parseColor rejects throw
               // IllegalArgumentException; either way the tag is hidden.
               viewHolder.tag_color.setVisibility(View.GONE);
            }
         }
         // 是否含有附件
         if ((renxinData.getAttch_count() != null && renxinData.getAttch_count() > 0)
                 || (renxinData.getPhoto_count() != null && renxinData.getPhoto_count() > 0)
                 || (renxinData.getVoice_seconds() != null && renxinData
                 .getVoice_seconds() > 0))
         {
            // Reached when any of the file, photo or voice counts is non-null and positive; a null
            // count is treated as none.
            viewHolder.iv_attch.setVisibility(View.VISIBLE);
         }
         else
         {
            viewHolder.iv_attch.setVisibility(View.GONE);
         }
         // 是否包含讨论
         if (renxinData.getDiscuss_count() == null || renxinData.getDiscuss_count() <= 0)
         {
            // A null, zero or negative discussion count hides the badge.
            viewHolder.discuss.setVisibility(View.GONE);
         }
         else
         {
            // The badge colour is set in code on its GradientDrawable background, and the count is
            // written as plain text.
            GradientDrawable drawable = (GradientDrawable) viewHolder.discuss.getBackground();
            drawable.setColor(Color.parseColor("#949494"));
            viewHolder.discuss.setVisibility(View.VISIBLE);
            viewHolder.discuss_count.setText(renxinData.getDiscuss_count() + "");
         }
         // A null or empty sortType counts as not sorting by send time: the row then shows
         // last_update, falling back to sendtime when that is null. With the send-time sort the
         // row shows sendtime.
         if (TextUtils.isEmpty(sortType) || !sortType.startsWith("发送时间"))
         {
            if (renxinData.getLast_update() != null)
               viewHolder.sender_time.setText(DateHelper.HumanDate(
                       renxinData.getLast_update(), true));
            else
               viewHolder.sender_time
                       .setText(DateHelper.HumanDate(renxinData.getSendtime(), true));
         }
         else
         {
            viewHolder.sender_time.setText(DateHelper.HumanDate(renxinData.getSendtime(),
                    true));
         }

         viewHolder.txtTitle.setText(renxinData.getTitle());
         // The summary block appears only for a non-empty summary, and its text goes through
         // setContent so emoticon codes are rendered.
         if (!TextUtils.isEmpty(renxinData.getLast_summary()))
         {
            viewHolder.ll_last.setVisibility(View.VISIBLE);
            setContent(viewHolder.last_content, renxinData.getLast_summary());
         }
         else
         {
            viewHolder.ll_last.setVisibility(View.GONE);
         }
         // In selection mode the frame is shown on every row and the tick only on checked
         // elements; otherwise the whole frame is hidden.
         if (isShow)
         {
            viewHolder.fl_checkbox.setVisibility(View.VISIBLE);
            viewHolder.checkbox
                    .setVisibility(renxinData.isCheck() ? View.VISIBLE : View.GONE);
         }
         else
         {
            viewHolder.fl_checkbox.setVisibility(View.GONE);
         }
      }
      catch (Exception ex)
      {

         ex.printStackTrace();
      }
      return convertView;
   }

   public static class ViewHolder
   {
      ImageView imgIcon;
      TextView txtTitle;
      View status;
      View tag_color;
      ImageView iv_attch;
      RelativeLayout discuss;
      TextView discuss_count;
      TextView last_time;
      LinearLayout ll_last;
      TextView last_content;
      TextView sender_name;
      TextView sender_time;
      FrameLayout fl_checkbox;
      ImageView checkbox;
   }

   /**
    * The text is set first so the builder starts from what the view holds. Its spans are cleared,
    * EmoticonsRexgexUtils then fills the builder from msg, and the builder is set back as the
    * final text.
    */
   private void setContent(TextView contentText, String msg)
   {
      contentText.setText(msg);
      CharSequence content = contentText.getText();
      SpannableStringBuilder builder = new SpannableStringBuilder(content);
      builder.clearSpans();
      EmoticonsRexgexUtils.setTextFace(context, contentText, msg, builder, -2, -2);
      contentText.setText(builder);
   }

   /**
    * Only stores the flag; rows change once the caller triggers a rebind, such as
    * notifyDataSetChanged.
    */
   public void setShow(boolean isShow)
   {
      this.isShow = isShow;
   }

   /**
    * Stores the label as sortType; like setShow, it does not refresh the rows itself.
    */
   public void changeSortType(String button)
   {
      this.sortType = button;
   }

   public boolean getShow()
   {
      return this.isShow;
   }

   /**
    * Compares the date's year, month and day with today's. On the same day it returns hours and
    * minutes, each padded to two digits, so 9:05 gives "09:05". Every other case, earlier this
    * month, this year or before, returns year-month-day and then hours:minutes, with month, day,
    * hour and minute padded to two digits. Seconds are collected but are not part of any output.
    */
   public String HumanDate(Date date)
   {
      Calendar now = Calendar.getInstance();
      // 当前时间年月日
      int year = now.get(Calendar.YEAR);
      // Shifted by one like the stored month below, so both sides of the month comparison count 1
      // to 12.
      int month = now.get(Calendar.MONTH) + 1;
      int day = now.get(Calendar.DAY_OF_MONTH);
      // 给定时间年月日
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      HashMap<String, Integer> parts = new HashMap<String, Integer>();
      // Calendar months start at 0, hence the plus one; the hour comes from the 24-hour field.
      parts.put("M", calendar.get(Calendar.MONTH) + 1);
      parts.put("d", calendar.get(Calendar.DAY_OF_MONTH));
      parts.put("h", calendar.get(Calendar.HOUR_OF_DAY));
      parts.put("m", calendar.get(Calendar.MINUTE));
      parts.put("s", calendar.get(Calendar.SECOND));
      // 判断时间是否超过今天、本月、今年以及以前
      if (calendar.get(Calendar.YEAR) == year)
        if (parts.get("M") == month)
            if (parts.get("d") == day)
               return "" + (parts.get("h") < 10 ? "0" + parts.get("h") : parts.get("h")) + ":" + (parts.get("m") < 10 ? "0" + parts.get("m") : parts.get("m"));// today
            else
               return calendar.get(Calendar.YEAR) + "-"
                    + (parts.get("M") < 10 ? "0" + parts.get("M") : parts.get("M")) + "-"
                    + (parts.get("d") < 10 ? "0" + parts.get("d") : parts.get("d")) + " " + (parts.get("h") < 10 ? "0" + parts.get("h") : parts.get("h")) + ":" + (parts.get("m") < 10 ? "0" + parts.get("m") : parts.get("m"));// this month
         else
            return calendar.get(Calendar.YEAR) + "-"
                 + (parts.get("M") < 10 ? "0" + parts.get("M") : parts.get("M")) + "-"
                 + (parts.get("d") < 10 ? "0" + parts.get("d") : parts.get("d")) + " " + (parts.get("h") < 10 ? "0" + parts.get("h") : parts.get("h")) + ":" + (parts.get("m") < 10 ? "0" + parts.get("m") : parts.get("m"));// this year
      else
         return calendar.get(Calendar.YEAR) + "-"
              + (parts.get("M") < 10 ? "0" + parts.get("M") : parts.get("M")) + "-"
              + (parts.get("d") < 10 ? "0" + parts.get("d") : parts.get("d")) + " " + (parts.get("h") < 10 ? "0" + parts.get("h") : parts.get("h")) + ":" + (parts.get("m") < 10 ? "0" + parts.get("m") : parts.get("m"));// over year
   }
}
