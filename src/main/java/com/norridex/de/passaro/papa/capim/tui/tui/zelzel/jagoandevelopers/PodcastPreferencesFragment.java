package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The app's settings: the default play mode and the offline cache.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
	}
}
