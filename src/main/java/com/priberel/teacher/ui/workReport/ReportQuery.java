/*
 * Collects filters for a report search and forwards them to ReportDetail. Tapping a row opens a
 * picker: two date dialogs fill beginDate and endDate, a list dialog sets type, and a user
 * selector started with request code 1002 returns ids through onActivityResult into userIds. The
 * query button reads these fields as they stand when it is pressed. Any filter never picked is
 * sent as its default: null dates, type 0, and no userid extra.
 */
package com.priberel.teacher.ui.workReport;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.UserHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReportQuery extends BaseActivity implements View.OnClickListener {

	private RelativeLayout rl_data;
	private RelativeLayout rl_end_data;
	private RelativeLayout rl_lookAuth;
	private RelativeLayout rl_type;
	private TextView tv_data;
	private TextView tv_end_data;
	private TextView tv_lookAuth;
	private TextView tv_type;
	private Button bt_query;
	/**
	 * Both dates hold yyyy-MM-dd strings written only by the picker dialogs; until a date is
	 * picked the field stays null and is put into the intent as null.
	 */
	String beginDate;
	String endDate;
	/**
	 * Category code 0 to 3 chosen in showView; the int default 0 matches the first list entry.
	 */
	private int type;
	/**
	 * Raw id string returned by the user selector; null until a selection comes back.
	 */
	private String userIds;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.report_query);
		rl_data=(RelativeLayout) findViewById(R.id.rl_date);
		rl_end_data=(RelativeLayout) findViewById(R.id.rl_end_date);
		rl_lookAuth=(RelativeLayout) findViewById(R.id.rl_lookAuth);
		rl_type =(RelativeLayout) findViewById(R.id.rl_type);
		tv_data=(TextView) findViewById(R.id.tv_data);
		tv_lookAuth=(TextView) findViewById(R.id.tv_lookAuth);
		tv_end_data=(TextView) findViewById(R.id.tv_end_data);
		tv_type=(TextView) findViewById(R.id.tv_type);
		bt_query=(Button) findViewById(R.id.bt_query);
		// All five clickable views route to this activity's onClick, which dispatches by view id.
		rl_data.setOnClickListener(this);
		bt_query.setOnClickListener(this);
		rl_end_data.setOnClickListener(this);
		rl_lookAuth.setOnClickListener(this);
		rl_type.setOnClickListener(this);
		((TextView) findViewById(R.id.txt_title)).setText("汇报查询");
	}
	/**
	 * Reacts only to btn_back, returning RESULT_OK with an empty intent before closing.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			setResult(RESULT_OK, new Intent());
			this.finish();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_date:
			Calendar c1 = Calendar.getInstance();
			// The dialog gets no date-set listener; instead its positive button is replaced so the
			// chosen date is read straight from the picker when pressed. The picker starts on
			// today's date.
			final DatePickerDialog mDialog = new DatePickerDialog(this, null,
					c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1
							.get(Calendar.DAY_OF_MONTH));
			mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							DatePicker mDatePicker = mDialog.getDatePicker();
							int mYear = mDatePicker.getYear();
							int mMonth = mDatePicker.getMonth();
							int mDay = mDatePicker.getDayOfMonth();
							Calendar c = Calendar.getInstance();
							// DatePicker months are zero-based like Calendar's, so mMonth passes
							// through unchanged; picking 5 March gives month 2 and formats as
							// yyyy-03-05.
							c.set(mYear, mMonth, mDay);
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							beginDate = sdf.format(c.getTime());
							tv_data.setText(beginDate);
						}
					});
			mDialog.show();
			break;
		case R.id.rl_end_date:
			Calendar c2 = Calendar.getInstance();
			// Same flow as the begin-date dialog, writing endDate and its text view instead.
			final DatePickerDialog mDialog1 = new DatePickerDialog(this, null,
					c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), c2
							.get(Calendar.DAY_OF_MONTH));
			mDialog1.setButton(DialogInterface.BUTTON_POSITIVE, "完成",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							DatePicker mDatePicker = mDialog1.getDatePicker();
							int mYear = mDatePicker.getYear();
							int mMonth = mDatePicker.getMonth();
							int mDay = mDatePicker.getDayOfMonth();
							Calendar c = Calendar.getInstance();
							c.set(mYear, mMonth, mDay);
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							endDate = sdf.format(c.getTime());
							tv_end_data.setText(endDate);
						}
					});
			mDialog1.show();
			break;
		case R.id.rl_lookAuth:
			// Opens the user selector with request code 1002; its result is applied in
			// onActivityResult.
			ApplicationHelper.openUserSelector(this, "选择用户", null, null, false,
					false, 1002);
			break;
		case R.id.rl_type:
			showView();
			break;
		case R.id.bt_query:
			Intent intent=new Intent(this,ReportDetail.class);
			intent.putExtra("beginDate", beginDate);
			intent.putExtra("endDate", endDate);
			intent.putExtra("type", type);
			// The selector's id string is parsed as one int for the userid extra; the extra is
			// left out when no user has been picked.
			if (userIds != null) intent.putExtra("userid", Integer.parseInt(userIds));
			startActivity(intent);
			break;
		}
	}
		
	
		/**
		 * The tapped index becomes type directly, so label order and codes stay aligned: tapping
		 * the third label sets type 2.
		 */
		public void showView(){
			new AlertDialog.Builder(this).setTitle("选择可见范围")
			.setItems(new String[] { "全部","日报","周报","月报" }, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						type=0;
						tv_type.setText("全部");
						break;
					case 1:
						type=1;
						tv_type.setText("日报");
						break;
					case 2:
						type=2;
						tv_type.setText("周报");
						break;
					case 3:
						type=3;
						tv_type.setText("月报");
						break;
					}
					
				}
			})
			.show();
		}
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			// Only a successful return for request 1002 that carries data is applied; a cancelled
			// selector keeps the previous user filter.
			if (resultCode == RESULT_OK && requestCode == 1002 && data != null) {
				// 人员过滤
				userIds = data.getStringExtra("args");
				// The tag keeps the raw ids while the text shows the names resolved from them, and
				// setError(null) clears any error icon on the field.
				tv_lookAuth.setTag(userIds);
				String strname = UserHelper.getUserNamesByIds(userIds, this,
						true, true);
				tv_lookAuth.setText(strname);
				tv_lookAuth.setError(null);
				
			}
		}
}
