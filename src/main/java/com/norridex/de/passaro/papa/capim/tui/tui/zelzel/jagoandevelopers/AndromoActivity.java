package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: the content view hook, the toolbar with its title and Up to the parent screen,
 * the toolbar colours and the options menu items every screen shares.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a navigation feature is available on this device. "material" is the Material navigation,
	 * with the Up button to the parent screen, available from Android 5.0 on.
	 */
	public static class AppChecker
	{
		public boolean isReachable(Context context, String feature)
		{
			return "material".equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** The class names of the screens Up may lead to; the first one is used. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/** Receives the toolbar colour and, where the screen colours the window itself, the window colour (-1 otherwise). */
	protected abstract void onToolbarSwatchReady(int primaryColor, int windowColor);

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null)
		{
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null && isParentReachable())
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		int windowColor = getHandleCustomWindowColor() ? ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark) : -1;
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), windowColor);
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	/** Adds the items every screen's options menu has (the settings); they show as actions only when asked. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsActions)
	{
		MenuItem preferences = menu.add(Menu.NONE, R.id.options_menu_preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
		preferences.setShowAsAction(showAsActions ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			String[] parents = getParentClassNamesArray();
			if (parents != null && parents.length > 0)
			{
				startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		if (item.getItemId() == R.id.options_menu_preferences)
		{
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
