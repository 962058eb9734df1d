/*
 * Shows the open-source licences screen. onCreate sets the layout and binds the views. It then
 * installs the toolbar as the action bar, clears the toolbar's own title so the title appears only
 * in the separate title view, and fills a vertical, divided list from LicensesAdapter reading
 * R.xml.licenses.
 */
package com.mivevex.android.settings;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;

import app.ui.common.TrackingActivity;
import app.ui.recyclerview.DividerDecoration;
import app.search4.LicensesAdapter;

public class LegalActivity extends TrackingActivity {
	public RecyclerView licensesList;
	public Toolbar toolbar;
	public TextView titleView;

	/**
	 * Must run after setContentView, since findViewById searches the content view that call
	 * installs.
	 */
	private void bindViews() {
		licensesList = (RecyclerView)findViewById(R.id.licenses);
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		titleView = (TextView)findViewById(R.id.title);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setContentView(R.layout.legal_activity);
		bindViews();
		setTitle(R.string.open_source_licenses_activity_title);
		setSupportActionBar(toolbar);
		// Cleared after setSupportActionBar, which gives the toolbar the activity title. This
		// avoids showing the title twice next to titleView.
		toolbar.setTitle(null);
		titleView.setText(R.string.open_source_licenses_activity_title);

		licensesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		licensesList.setAdapter(new LicensesAdapter(this, R.xml.licenses));
		licensesList.addItemDecoration(new DividerDecoration(this, R.drawable.shared_divider));
	}
}
