/*
 * Builds the list in code, with no layout resource, from the resolved TITLES strings; a tap starts
 * the activity named by the package name plus the SCREENS entry at that row, so both arrays must
 * stay parallel.
 */
package com.bellarix.laguselfi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher and the screens' parent: lists the five audio screens and opens the one tapped. */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	static final String[] SCREENS = {"Audio611882", "Audio611942", "Audio611943", "Audio611945", "Audio611946"};
	static final int[] TITLES = {R.string.Audio611882_activity_title, R.string.Audio611942_activity_title,
			R.string.Audio611943_activity_title, R.string.Audio611945_activity_title,
			R.string.Audio611946_activity_title};

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The class is found by name only at run time, so a SCREENS entry with no matching
		// activity fails only when its row is tapped; e.g. row 0 opens "<package>.Audio611882".
		startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
	}
}
