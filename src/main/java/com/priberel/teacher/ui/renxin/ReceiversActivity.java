/*
 * Shows one category of message recipients. It reads the full receiver list, a title and a flag
 * from the starting intent, keeps only receivers whose receiver_type matches the flag, and
 * displays them through ReceiversAdapter. The filtered list is the same object the adapter holds,
 * so it is refilled in place and then the adapter is told to redraw.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ReceiversActivity extends BaseActivity {
	private Handler handler;
	private ListView listView;
	PopupWindow popMoreMenu;
	private ReceiversAdapter adapter;
	private List<ReceiverInfo> receivers = new ArrayList<ReceiverInfo>();
	/**
	 * Shared with the adapter by reference; assigning a new list here instead of clearing and
	 * adding would leave the adapter showing the old one.
	 */
	private List<ReceiverInfo> lists = new ArrayList<ReceiverInfo>();
	private String title;
	private String FLAG;
	private int msgId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_listattachment);
		handler = new Handler();
		Intent intent = getIntent();
		receivers.clear();
		receivers = (List<ReceiverInfo>) intent.getSerializableExtra("receivers");
		title = intent.getStringExtra("title");
		FLAG = intent.getStringExtra("flag");
		msgId = intent.getIntExtra("msgId", 0);
		((TextView) findViewById(R.id.txt_title)).setText(title);
		listView = (ListView) findViewById(R.id.lv_attachment);
		adapter = new ReceiversAdapter(this, lists);
		listView.setAdapter(adapter);
		// Must run after the adapter exists, since it ends with notifyDataSetChanged.
		onUpdateData();

	}
	private void onUpdateData()
	{
		lists.clear();
		// The three flag strings select receiver_type 0, 1 and 2 in turn; any other flag leaves
		// the list empty.
		if(FLAG.equals("接收人")){
			for(ReceiverInfo receiver : receivers){
				if(receiver.getReceiver_type()==0){
					lists.add(receiver);
				}
			}
		}else if(FLAG.equals("抄送人")){
			for(ReceiverInfo receiver : receivers){
				if(receiver.getReceiver_type()==1){
					lists.add(receiver);
				}
			}
		}
		else if(FLAG.equals("密送人")){
			for(ReceiverInfo receiver : receivers){
				if(receiver.getReceiver_type()==2){
					lists.add(receiver);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void goBack() {
		finish();
	}

	/**
	 * Wired from the layout; the back button finishes the activity, the same as the back key.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back)
			goBack();
		else if (v.getId() == R.id.btn_handle) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onBackKey() {
		goBack();
	}

}
