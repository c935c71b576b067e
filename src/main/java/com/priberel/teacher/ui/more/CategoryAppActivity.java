/*
 * Shows in a grid the entries of app.appDatas whose category id matches the "categoryId" extra,
 * keeping their order, and opens an entry when it is tapped. The same apps list feeds both the
 * adapter and the click handler, so a grid position indexes the list directly.
 */
package com.priberel.teacher.ui.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;

import java.util.ArrayList;

/**
 * The apps of one app-centre category ("title", "categoryId"), taken from the user's app list.
 * An app opens like in the app centre: a "tel:" address dials, any other address opens in a
 * web window.
 */
public class CategoryAppActivity extends BaseActivity {

	private ArrayList<App> apps = new ArrayList<App>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_app);
		pageTitle = getIntent().getStringExtra("title");
		((TextView) findViewById(R.id.txt_title)).setText(pageTitle);
		// A missing extra gives 0, so then only entries with category id 0 are shown.
		int categoryId = getIntent().getIntExtra("categoryId", 0);

		for (App item : app.appDatas) {
			if (item.getCategory_id() == categoryId) {
				apps.add(item);
			}
		}
		GridView gridView = (GridView) findViewById(R.id.gridview);
		MoreGrideAdapter adapter = new MoreGrideAdapter(this);
		adapter.setData(apps);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				App item = apps.get(position);
				// A built-in action takes priority over the address. An entry with neither does
				// nothing when tapped.
				if (item.getOnClickListener() != null) {
					item.getOnClickListener().onClick(view);
				} else if (!TextUtils.isEmpty(item.getUrl())) {
					if (item.getUrl().startsWith("tel:")) {
						// ACTION_DIAL opens the dialer with the number filled in; it does not
						// place the call.
						startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(item.getUrl())));
					} else {
						// Caching is off only for entries whose deploy is exactly "客户端". A null
						// deploy or any other value turns it on.
						boolean isCache = !"客户端".equals(item.getDeploy());
						// Both placeholders are removed rather than filled, so "a?id={appDataId}"
						// becomes "a?id=".
						ApplicationHelper.openBlankWindow(CategoryAppActivity.this,
								item.getUrl().replace("{appDataId}", "").replace("{appDataType}", ""), "",
								item.getApp_name(), isCache);
					}
				}
			}
		});
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			finish();
		}
	}

	@Override
	public void onBackKey() {
		finish();
	}
}
