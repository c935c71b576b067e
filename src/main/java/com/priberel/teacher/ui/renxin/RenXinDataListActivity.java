/*
 * Shows a selectable list built from a TemplateBean passed as "data_list". Its comma-separated
 * texts and values are paired by index into DataListBean rows. In single mode a tap returns that
 * row's value and text at once. In multi mode taps toggle checks, and the OK button returns the
 * checked rows joined together. Scan mode shows the list with checkboxes but ignores taps and
 * hides OK, so it only displays the preselection given in "check_values".
 */
package com.priberel.teacher.ui.renxin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择数据列表
 * 
 */
public class RenXinDataListActivity extends BaseActivity {
	private ListView listview;
	private List<DataListBean> datas;
	private RenXinDataListAdapter adapter;
	private TemplateBean templateBean;
	/**
	 * Decides both adapter checkbox display and whether a tap returns or toggles.
	 */
	private boolean isMulti = false;
	private String checkValues;
	/**
	 * Evaluated after the template's multi flag, so it overrides it.
	 */
	private boolean isScan = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renxin_data_list);
		listview = (ListView) findViewById(R.id.listview);
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		templateBean = (TemplateBean) getIntent().getSerializableExtra(
				"data_list");
		if (getIntent().hasExtra("check_values")) {
			checkValues = getIntent().getStringExtra("check_values");
		}
		if (getIntent().hasExtra("isScan")) {
			isScan = getIntent().getBooleanExtra("isScan", false);
		}
		txt_title.setText(templateBean.getName());
		if (templateBean.getMulti() == 0) {
			btn_ok.setVisibility(View.GONE);
			isMulti = false;
		} else {
			btn_ok.setVisibility(View.VISIBLE);
			isMulti = true;
		}
		// Scan mode forces multi display with OK hidden, leaving no way to return a result except
		// cancel.
		if (isScan) {
			btn_ok.setVisibility(View.GONE);
			isMulti = true;
		}
		datas = new ArrayList<DataListBean>();
		// The adapter shares this same list object, so changes to datas show up after
		// notifyDataSetChanged.
		adapter = new RenXinDataListAdapter(this, datas, isMulti);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!isScan) {
					DataListBean bean = datas.get(position);
					if (isMulti) {
						// Toggles the shared bean in place; the adapter redraws its checkbox from
						// that flag.
						datas.get(position).setCheck(!bean.isCheck());
						adapter.notifyDataSetChanged();
					} else {
						Intent data = new Intent();
						data.putExtra("values", bean.getValue());
						data.putExtra("texts", bean.getText());
						setResult(RESULT_OK, data);
						goBack();
					}
				}
			}
		});
		initData();
	}

	private void initData() {
		// The loop length is taken from texts; value i is paired with text i.
		String[] texts = templateBean.getTexts().split(",");
		String[] values = templateBean.getValues().split(",");
		for (int i = 0; i < texts.length; i++) {
			DataListBean bean = new DataListBean();
			bean.setText(texts[i]);
			bean.setValue(values[i]);
			bean.setCheck(false);
			datas.add(bean);
		}

		// Preselects by value, e.g. check_values "2,5" checks every row whose value is "2" or "5";
		// values that match no row are ignored.
		if (!TextUtils.isEmpty(checkValues)) {
			String[] checkvs = checkValues.split(",");
			for (DataListBean bean : datas) {
				for (String v : checkvs) {
					if (bean.getValue().equals(v)) {
						bean.setCheck(true);
					}
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	public void onToolButtonClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_cancel) {
			goBack();
		} else if (id == R.id.btn_ok) {
			ok();
		}
	}

	private void ok() {
		String values = "";
		String texts = "";
		// Checked values are joined with "," and texts with "、", e.g. rows (a,A) and (c,C) give
		// "a,c" and "A、C"; separators go only before the second and later items.
		for (DataListBean bean : datas) {
			if (bean.isCheck()) {
				if (!values.equals("")) {
					values += ",";
					texts += "、";
				}
				values += bean.getValue();
				texts += bean.getText();
			}
		}
		// With nothing checked the activity stays open and only shows a toast.
		if (!TextUtils.isEmpty(values)) {
			Intent data = new Intent();
			data.putExtra("values", values);
			data.putExtra("texts", texts);
			setResult(RESULT_OK, data);

			goBack();
		} else
			Toast.makeText(this, "还没有选择数据", Toast.LENGTH_SHORT).show();
	}

	private void goBack() {
		finish();
	}
}
