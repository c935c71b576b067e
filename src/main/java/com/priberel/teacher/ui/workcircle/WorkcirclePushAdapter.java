/*
 * Builds the rows of the push-detail list by index from three lists that WorkcirclePush fills.
 * mList supplies the sender and app code, elements supplies the fetched post, and filecodes
 * supplies either an image code or the "filecode" placeholder. Praise rows show a like icon and
 * the post's time. Other rows look for the discussion that matches the message's sender and time
 * and show its text, rendering emoticons when brackets appear. Tapping a row opens
 * WorkcircleDetailItem for that post with request code 1001.
 */
package com.priberel.teacher.ui.workcircle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.teacher.ui.widget.NoScrollGridView;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.DateHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Date;
import java.util.List;

/**
 * @Description: 点赞评论消息列表查看的的Adapter
 */
public class WorkcirclePushAdapter extends BaseAdapter {
	private List<Msg> mList;// 消息队列
	private List<WorkcircleElement> elements;
	private Context context;
	private ImageLoader imageLoader;
	private List<String> filecodes;
	private DisplayImageOptions userHeadImageOptions;
	private Handler handler;
	private WorkcircleElement element;
	/**
	 * The context is later cast to Activity to call startActivityForResult. The head-image options
	 * decode as RGB_565, cache in memory only and draw a circular bitmap.
	 */
	public WorkcirclePushAdapter(WorkcirclePush context) {
		this.context = context;
		
		this.userHeadImageOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.displayer(new CircleBitmapDisplayer(false))
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

		this.imageLoader = BitmapHelper.getImageLoader(this.context, BitmapHelper.ImageLoaderType_userHead);
	}

	/**
	 * Keeps the given list objects themselves, so the activity's later additions appear after
	 * notifyDataSetChanged.
	 */
	public void setData(List<Msg> mList, List<WorkcircleElement> elements,List<String> filecodes) {
		this.mList = mList;
		this.elements = elements;
		this.filecodes = filecodes;
	}

	@Override
	public int getCount() {
		// The count follows elements rather than mList, so rows appear only as fetches complete.
		return elements.size();
	}

	@Override
	public WorkcircleElement getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 在这里决定每行的消息布局
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		handler = new Handler();
		ViewHolder holder = null;
		// A new row is inflated only when no recycled view is passed; otherwise the holder stored
		// in its tag is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.worickrcle_push,
					parent, false);
			holder.gv_img = (NoScrollGridView) convertView.findViewById(R.id.gv_img);
			holder.neirong = (TextView) convertView.findViewById(R.id.neirong);
			holder.content_image = (ImageView) convertView.findViewById(R.id.content_image);
			/**
			 *  点赞标志
			 */
			holder.good = (ImageView) convertView.findViewById(R.id.good);
			holder.iv_userHead = (ImageView) convertView.findViewById(R.id.iv_userHead);// 发送人的头像
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.tv_userName = (TextView) convertView
					.findViewById(R.id.tv_userName);
			holder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
			holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Msg msg = mList.get(position);
		element = elements.get(position);
		// The element field is overwritten on every getView call, so the listener captures this
		// final copy to open the right post.
		final WorkcircleElement clickedElement = element;
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(context, WorkcircleDetailItem.class);
				intent.putExtra("msgId", clickedElement.getId());
				((Activity) context).startActivityForResult(intent, 1001);
			}
		});
		if (mList != null && mList.size() > 0) {
			try {
				// When there is no head path, any pending load is cancelled and the image cleared.
				// This keeps a recycled view from showing the previous row's head.
				String filePath = UserHelper.getUserHeadPath(msg.getSender_id(),
						Utility.GetApplication(context), null, null);
				if (filePath != null)
					imageLoader.displayImage(filePath, holder.iv_userHead,userHeadImageOptions);
				else {
					imageLoader.cancelDisplayTask(holder.iv_userHead);
					holder.iv_userHead.setImageDrawable(null);
				}
				holder.tv_userName.setText(UserHelper.getUserNameById(
						msg.getSender_id(), context,msg.getContent()));
				// The "filecode" placeholder means no image: the row shows the post text, hidden
				// if empty. Any other value is loaded through TaskMsgDownload with the current
				// session id.
				String filecode = filecodes.get(position);
				if(filecode.equals("filecode")) {
					holder.content_image.setVisibility(View.GONE);
					if (TextUtils.isEmpty(element.getContent())) {
						holder.tv_content.setVisibility(View.GONE);
					} else {
						holder.tv_content.setVisibility(View.VISIBLE);
						holder.tv_content.setText(element.getContent());
					}
				}else {
					holder.content_image.setVisibility(View.VISIBLE);
					holder.tv_content.setVisibility(View.GONE);
					MeansApplication app = Utility.GetApplication(context);
					imageLoader.displayImage(app.getServerUrl() + "TaskMsgDownload?fileCode=" + filecode+ "&sessionId="
							+ app.getSessionId(), holder.content_image);
				}
				// "sys_workcircle_praise" rows show the like icon and the post's creation time;
				// all other codes are handled as comments.
				if(msg.getApp_code().equals("sys_workcircle_praise")){
                   holder.good.setVisibility(View.VISIBLE);
                   holder.neirong.setVisibility(View.GONE);
                   holder.tv_time.setText(DateHelper.HumanDate(element.getCreatetime(),false,false));
				}else {
			           holder.good.setVisibility(View.GONE);
			           holder.neirong.setVisibility(View.VISIBLE);
			           String neirong = "";
			           holder.tv_time.setText("");
			           // Scans from the last discussion back to the first. With three discussions
			           // it checks index 2, then 1, then 0, and stops at the first whose creator
			           // equals the sender and whose time equals the message time to the
			           // millisecond.
			           for(int i = element.getDiscusses().size()-1; i >= 0;i--){
			        	   int userId = element.getDiscusses().get(i).getCreater_id();
			        	   Date time = element.getDiscusses().get(i).getCreatetime();
			        	   // When nothing matches, neirong and tv_time stay empty.
			        	   if(userId == msg.getSender_id() && msg.getMsg_time().getTime()==time.getTime()){
			        		   neirong = element.getDiscusses().get(i).getContent();
			        	       holder.tv_time.setText(DateHelper.HumanDate(time,false,false));
			        	       break;
			        	   }
			        	   
			           }
			           // Text containing both '[' and ']' goes through EmoticonsRexgexUtils to
			           // replace emoticon codes in the builder; otherwise it is set as plain text.
			           if(neirong.contains("[")&&neirong.contains("]")){
		        			SpannableStringBuilder stringBuilder = new SpannableStringBuilder(neirong);
							stringBuilder.clearSpans();
							EmoticonsRexgexUtils.setTextFace(context, holder.neirong, neirong, stringBuilder, -2, -2);
							holder.neirong.setText(stringBuilder);
							
			           }else{
			            holder.neirong.setText(neirong);
			           }
				}
			} catch (Exception e) {
				// An exception here leaves the row with whatever was set before it.
				e.printStackTrace();
			}
		}
		return convertView;

	}

	/**
	 * Caches the row's views in the convertView tag so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		RelativeLayout container;
		ImageView iv_userHead;
		TextView tv_userName;
		TextView tv_content;
		NoScrollGridView gv_img;
		TextView neirong;
		TextView tv_time;
		ImageView good;
		ImageView content_image;
	}
}
