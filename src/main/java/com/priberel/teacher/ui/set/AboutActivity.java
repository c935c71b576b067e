/*
 * Shows a static about screen whose title is set in code; both the toolbar back button and the
 * back key close the activity.
 */
package com.priberel.teacher.ui.set;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_renxin);
		TextView tv=(TextView)findViewById(R.id.txt_title);
		tv.setText("关于");
		
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			goBack();
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}
}
