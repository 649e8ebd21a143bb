/*
 * Base activity that every screen extends, which sets up the content view, the toolbar and Up
 * navigation. onCreate calls the subclass's setContentView first. If isToolbarEnabled and the
 * layout has R.id.toolbar, that view becomes the action bar, and its Up arrow shows only when
 * isParentReachable returns true. Pressing Up walks getParentClassNamesArray, opens the first
 * class that resolves to an activity and closes this screen. The remaining methods are hooks with
 * no-op or default results, and subclasses override them.
 */
package com.bellarix.laguselfi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The shell every screen stands on: content view hook, toolbar with title, options-menu hook and
 * Up navigation to the parent (home) activity.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a parent activity of the screen is declared in this app. */
	public static class ActivityHelper {
		/**
		 * Returns true when the context is an AndromoActivity and at least one of its parent class
		 * names, other than its own, resolves to an activity. A plain Context or an empty name
		 * array gives false.
		 */
		public boolean isParentReachable(Context context, String style) {
			if (!(context instanceof AndromoActivity)) {
				return false;
			}
			for (String className : ((AndromoActivity) context).getParentClassNamesArray()) {
				// A screen that names its own class is not counted as its own parent.
				if (className.equals(context.getClass().getName())) {
					continue;
				}
				Intent intent = new Intent().setClassName(context, className);
				if (context.getPackageManager().resolveActivity(intent, 0) != null) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// This runs before findViewById, so the subclass's layout must already hold the toolbar
		// when it is looked up.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				// setSupportActionBar has just run, so the support action bar exists here.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle bundle) {
		super.onPostCreate(bundle);
		// No palette is extracted: -1 tells the screen to use its toolbar theme's colours.
		onToolbarSwatchReady(-1, -1);
	}

	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handled only when the subclass reports a reachable parent; otherwise the base
		// class deals with the item.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Names are tried in array order and the first that resolves wins; unlike
			// ActivityHelper, this screen's own class is not skipped.
			for (String className : getParentClassNamesArray()) {
				Intent intent = new Intent().setClassName(this, className);
				if (getPackageManager().resolveActivity(intent, 0) != null) {
					// CLEAR_TOP returns to a parent already on the back stack, and finish then
					// removes this screen.
					startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
					return true;
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
