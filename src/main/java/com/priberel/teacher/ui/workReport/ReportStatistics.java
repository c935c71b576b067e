/*
 * Shows report counts grouped by day, week or month for a chosen year and month, and opens
 * ReportDetail for a tapped row. The spinners and the three toggle buttons only update the shared
 * fields year, month and type. loadData reads those fields to build a date range and fetches
 * counts on a background thread. It posts the results back through handler, which refills
 * countList, the same list the adapter displays. Returning from a detail screen under request 1001
 * reloads the counts with the current filters.
 */
package com.priberel.teacher.ui.workReport;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ReportStatistics extends BaseActivity{
	String beginDate;
	String endDate;
	
	private Spinner sp_year;
	private Spinner sp_month;
	private ArrayAdapter<String>monthAdapter;
	private ArrayAdapter<String>yearAdapter;
	private Button btQuery;
	private ReportStatisticsAdapter adapter;
	/**
	 * Shared with the adapter through setData; it is changed only on the main thread, each time
	 * followed by notifyDataSetChanged.
	 */
	private List<ReoprtData> countList;
	private ToggleButton tb_day;
	private ToggleButton tb_week;
	private ToggleButton tb_month;
	private TextView wenyue;
	private ListView lv_workcircle;
	private List<String>yearList=new ArrayList<String>();
	private List<String>monthList=new ArrayList<String>();
	/**
	 * Grouping mode, one of "day", "week" or "month". It is sent to the server, handed to the
	 * adapter and decides how a tapped row becomes a date range.
	 */
	String type;
	private Handler handler;
	String year;
	String month;
	/**
	 * year and month hold unpadded strings such as "2024" and "3"; day is the last day of that
	 * month, computed in loadData.
	 */
	String day;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_statistics);
		handler = new Handler();
		((Button) findViewById(R.id.btn_back)).setText("返回");
		((TextView) findViewById(R.id.txt_title)).setText("汇报统计");
		wenyue=(TextView) findViewById(R.id.yue);
		btQuery=(Button) findViewById(R.id.bt_query);
		sp_year=(Spinner) findViewById(R.id.sp_year);
		sp_month=(Spinner) findViewById(R.id.sp_month);
		tb_day=(ToggleButton) findViewById(R.id.tb_day);
		tb_week=(ToggleButton) findViewById(R.id.tb_week);
		tb_month=(ToggleButton) findViewById(R.id.tb_month);
		adapter=new ReportStatisticsAdapter(this);
		lv_workcircle=(ListView) findViewById(R.id.lv_workcircle);
		lv_workcircle.setAdapter(adapter);
		countList=new ArrayList<ReoprtData>();
		adapter.setData(countList);
		tb_day.setChecked(true);
		type="day";
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		// Calendar months are zero-based, so one is added; March is stored as "3".
		this.year=year+"";
		this.month=(month+1)+"";
		// The first load runs before the spinners are filled, using today's year and month.
		loadData(true);
		// Years 2010 through 2030 are offered; indexOf yields -1 when the current year lies
		// outside that span.
		for(int a=2010;a<2031;a++){
			yearList.add(a+"");
		}
		int currentyear=yearList.indexOf(year+"");
		for(int b=0;b<12;b++){
			monthList.add((b+1)+"");
		}
		int currentmonth=monthList.indexOf((month+1)+"");
		yearAdapter=new ArrayAdapter<String>(this,R.layout.spinner,yearList);
		monthAdapter=new ArrayAdapter<String>(this,R.layout.spinner,monthList);
		monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_month.setAdapter(monthAdapter);
		sp_year.setAdapter(yearAdapter);
		sp_year.setSelection(currentyear);
		sp_month.setSelection(currentmonth);
		// Each row builds its own range for ReportDetail from the row's data string, shaped by the
		// current type.
		lv_workcircle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent(ReportStatistics.this,ReportDetail.class);
				ReoprtData reoprtData=countList.get(position);
				if(type.equals("week")){
				// Week rows pass the raw data string under yearWeek instead of dates.
				intent.putExtra("yearWeek", reoprtData.getData());
				}else if(type.equals("month")){
					// whole month: first day to last day
					String begin = reoprtData.getData().replace(",", "-")+"-01";
					String end = "";
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Calendar cal = Calendar.getInstance();
					try {
						cal.setTime(sdf.parse(begin));
						cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
						end = sdf.format(cal.getTime());
					} catch (ParseException e) {
						Utility.DebugError(e);
					}
					intent.putExtra("beginDate", begin);
					intent.putExtra("endDate", end);
				}else if(type.equals("day")){
					intent.putExtra("beginDate", reoprtData.getData());
					intent.putExtra("endDate", reoprtData.getData());
				}
				// Started for a result so onActivityResult can reload the counts on return.
				startActivityForResult(intent,1001);
			}
		});
		sp_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Selecting a year only updates the field; nothing reloads until the query button
				// or a toggle calls loadData.
				ReportStatistics.this.year=yearList.get(position);
				parent.setVisibility(View.VISIBLE);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		sp_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
						ReportStatistics.this.month=monthList.get(position);
						parent.setVisibility(View.VISIBLE);
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		btQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData(true);
			}
		});
	}

	/**
	 * Builds the date range from year, month and type, then requests counts. clear decides whether
	 * earlier rows are dropped before the new ones are added.
	 */
	public void loadData(final boolean clear){
		// The last day is worked out by hand: 31 for the seven long months and 30 for the others.
		// February gets 29 in Gregorian leap years, so 2000 gives 29 because it divides by 400,
		// while 1900 gives 28.
		if(Integer.parseInt(month)==1||Integer.parseInt(month)==3||Integer.parseInt(month)==5||Integer.parseInt(month)==7||Integer.parseInt(month)==8||Integer.parseInt(month)==10||Integer.parseInt(month)==12){
			day="31";
		}else{
			if(month.equals("2")){
				if((Integer.parseInt(year)%4==0&&Integer.parseInt(year)%100!=0)||Integer.parseInt(year)%400==0){
					day="29";
				}else{
					day="28";
				}
			}else{
				day="30";
			}
			
		}
		// Day mode covers one month, for example 2024-3-1 to 2024-3-31; week and month modes widen
		// the range to the whole selected year.
		beginDate=year+"-"+month+"-1";
		endDate=year+"-"+month+"-"+day;
		if(type.equals("week") || type.equals("month")){
			beginDate = year+"-1-1";endDate = year+"-12-31";
		}
		if (handler == null) handler = new Handler();
		// The dialog is dismissed in the post made from the finally block, so it closes on success
		// and on failure.
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			public void run() {
				String message = null;
				try {
					HashMap<String, Object> args = ServerHelper.createArgsMap(Utility.GetApplication(ReportStatistics.this), true);
					args.put("type", type);
					args.put("beginDate", beginDate);
					args.put("endDate",endDate);
					HashMap<String, Object> resMap = (HashMap<String, Object>) ServerHelper.RequestService("minva", "report/count", args,
							Utility.GetApplication(ReportStatistics.this));
					// A code other than "0" counts as a failure; a missing code or any other
					// exception lands in the catch with the same message.
					if (resMap.get("code").toString().equals("0")) {
					    Object[] os=(Object[])resMap.get("data");
						Gson gson = Utility.CreateGson();
						// The untyped data array is serialised back to JSON and parsed with a
						// TypeToken to get typed ReoprtData rows.
						String mathcesData = Utility.CreateGson().toJson(os);
						Utility.DebugMsg(mathcesData);
						final ArrayList<ReoprtData> dataList = gson.fromJson(mathcesData, new TypeToken<ArrayList<ReoprtData>>() {}.getType());
						// List changes run on the main thread through handler. This post is queued
						// before the one in finally, so the rows are in place when the dialog
						// closes.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (clear) countList.clear();
								adapter.setType(type);
								countList.addAll(dataList);
								adapter.notifyDataSetChanged();
							}
						});

					} else message = "加载数据失败";
				} catch (Exception e) {
					Utility.DebugError(e);
					message = "加载数据失败";
				} finally {
					final String finalError = message;
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, ReportStatistics.this);
							// The toast shows the fixed failure text rather than finalError
							// itself.
							if (finalError != null) ApplicationHelper.toastShort(ReportStatistics.this, "加载数据失败");
						}
					});
				}
			}
		}).start();
	}
	public void onDayButtonClick(View v) {
		// laststate is read before the buttons are forced into place, and only a true value
		// reloads the list. This button always ends up checked and the other two unchecked.
		boolean laststate = tb_day.isChecked();
		tb_day.setChecked(true);
		tb_month.setChecked(false);
		tb_week.setChecked(false);
		sp_month.setVisibility(View.VISIBLE);
		wenyue.setVisibility(View.VISIBLE);
		type="day";
		if (laststate)
		loadData(true);
	}
	public void onWeekButtonClick(View v) {
		boolean laststate = tb_week.isChecked();
		tb_day.setChecked(false);
		tb_month.setChecked(false);
		tb_week.setChecked(true);
		// Week and month modes span a whole year, so the month spinner and its label are hidden.
		sp_month.setVisibility(View.GONE);
		wenyue.setVisibility(View.GONE);
		type="week";
		if (laststate) loadData(true);
	}
	public void onMonthButtonClick(View v) {
		boolean laststate = tb_month.isChecked();
		tb_day.setChecked(false);
		tb_month.setChecked(true);
		tb_week.setChecked(false);
		wenyue.setVisibility(View.GONE);
		sp_month.setVisibility(View.GONE);
		type="month";
		if (laststate) loadData(true);
	}
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			setResult(RESULT_OK, new Intent());
			this.finish();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the detail screen reloads the counts, whatever the result code.
		if (requestCode == 1001) {
			loadData(true);
		}
	}
}
