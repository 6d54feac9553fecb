/*
 * Settings screen that hosts PodcastPreferencesFragment in its layout, uses the toolbar as action
 * bar with an up button that closes the screen, and tells AdManager when it stops. The static
 * getDefaultPlayMode reads the stored play mode for other code without the screen being open.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{

    protected Toolbar toolbar;

    public PodcastPreferences()
    {
    }

    public static PlayerType getDefaultPlayMode(Context context)
    {
        PlayerType playMode = PlayerType.STREAM;
        SharedPreferences sharedpreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedpreferences != null)
        {
            // The stored value must be a PlayerType constant name: a missing key yields STREAM,
            // while an unknown name makes valueOf throw IllegalArgumentException.
            playMode = PlayerType.valueOf(sharedpreferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // Replacing rather than adding keeps a single fragment in the content container.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
        {
            actionbar.show();
            actionbar.setDisplayShowCustomEnabled(false);
            actionbar.isShowing();
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
            actionbar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        if (menuitem.getItemId() == android.R.id.home)
        {
            // Up finishes the activity, but the item is still passed to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // AdManager is given this activity after the framework's own stop handling.
        AdManager.onActivityStopped(this);
    }

}
