/*
 * Binds ReceiverInfo rows to message-style list items showing the receiver's name, a round avatar
 * and a coloured status label. The constructor builds one set of image display options and one
 * image loader that every row reuses. getView resolves each receiver's avatar path from the
 * receiver id and hands it to the loader, which loads it asynchronously into the row's icon.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.util.BitmapHelper;
import com.priberel.teacher.util.CircleBitmapDisplayer;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ReceiversAdapter extends BaseAdapter{
	private Context context;
	/**
	 * The same list object the activity fills, so its changes show up after notifyDataSetChanged.
	 */
	private List<ReceiverInfo> receivers;
	private LayoutInflater inflater;
	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader;

	public ReceiversAdapter(Context context,List<ReceiverInfo> receivers){
		this.context=context;
		this.receivers=receivers;
        this.inflater = LayoutInflater.from(context);
        // RGB_565 stores two bytes per pixel instead of four and drops alpha. Avatars are cached
        // in memory only, so they are fetched again once evicted or after a restart. With
        // resetViewBeforeLoading off, a recycled row keeps showing the previous avatar until the
        // new one is displayed.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
    	.bitmapConfig(Bitmap.Config.RGB_565)
    	.resetViewBeforeLoading(false)
    	.cacheInMemory(true)
    	.cacheOnDisk(false)
    	.displayer(new CircleBitmapDisplayer(true))
    	.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
    	.build();
        // The loader is obtained from BitmapHelper for the user-head image type and shared by all
        // rows.
        imageLoader = BitmapHelper.getImageLoader(context,
        		BitmapHelper.ImageLoaderType_userHead);
	}
	
	@Override
	public int getCount() {
		return receivers.size();
	}

	@Override
	public Object getItem(int position) {
		return receivers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public static class ViewHolder{
		ImageView imgIcon;
		TextView txtTitle, txtContent,txtTime;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null)
		{
			holder=new ViewHolder();
			// Inflated with a null parent, so the layout parameters of the XML root are not
			// applied and the list falls back to its defaults.
			convertView=inflater.inflate(R.layout.listview_message, null);
			holder.imgIcon=(ImageView)convertView.findViewById(R.id.img_icon);
			holder.txtTitle=(TextView)convertView.findViewById(R.id.text_title);
			holder.txtContent=(TextView)convertView.findViewById(R.id.text_content);
			holder.txtTime=(TextView)convertView.findViewById(R.id.text_time);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		ReceiverInfo item=receivers.get(position);
		try{
			holder.txtTitle.setText(item.getReceiver_name());
            String userHeadPath = UserHelper.getUserHeadPath(item.getReceiver_id(),
            		Utility.GetApplication(context));
            imageLoader.displayImage(userHeadPath, holder.imgIcon,
            		defaultDisplayImageOptions);
			// Statuses 0 to 5 each set their own label and colour; any other value sets neither,
			// so the view keeps what it had, which for a recycled row is the previous receiver's
			// status.
			switch (item.getStatus()){
			case 0 :
				holder.txtContent.setText("未收");
				holder.txtContent.setTextColor(Color.parseColor("#D32F2F"));
				break;
			case 1 :
				holder.txtContent.setText("未读");
				holder.txtContent.setTextColor(Color.parseColor("#FF555555"));
				break;
			case 2 :
				holder.txtContent.setText("已读");
				holder.txtContent.setTextColor(Color.parseColor("#0081ff"));
				break;
			case 3 :
				holder.txtContent.setText("已回复");
				holder.txtContent.setTextColor(Color.parseColor("#ff0099cc"));
				break;
			case 4 :
				holder.txtContent.setText("已办");
				holder.txtContent.setTextColor(Color.parseColor("#000000"));
				break;
			case 5 :
				holder.txtContent.setText("已搁置");
				holder.txtContent.setTextColor(Color.parseColor("#000000"));
				break;
				default:
					break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return convertView;
	}
}
