package com.solnorel.setan.impor1.id;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's section screens: sets the screen's content, the toolbar title and the Up
 * navigation to the parent screen that the section names.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	/** Class names of the screens that Up may return to, the first declared one being used */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Sets the screen's layout; called by onCreate before it returns */
	protected abstract void setContentView();


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}


	/** Called when ads may be loaded after the screen is shown; ads are not part of this app */
	public void onDelayedAdLoad()
	{
	}


	protected void setToolbarTitle(int titleId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent up = new Intent().setComponent(ActivityHelper.findParent(this));
			startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	public static class ActivityHelper
	{
		/**
		 * Tells whether a parent screen of this app exists for the activity. The style names the
		 * look of the Up arrow, which does not change the answer.
		 */
		public boolean isParentReachable(Activity activity, String style)
		{
			return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
		}


		/** The first parent class name that the manifest declares as an activity, or null */
		static ComponentName findParent(AndromoActivity activity)
		{
			for (String name : activity.getParentClassNamesArray()) {
				ComponentName component = new ComponentName(activity, name);
				try {
					activity.getPackageManager().getActivityInfo(component, 0);
					return component;
				} catch (PackageManager.NameNotFoundException e) {
					// Not an activity of this app: try the next name
				}
			}
			return null;
		}
	}
}
