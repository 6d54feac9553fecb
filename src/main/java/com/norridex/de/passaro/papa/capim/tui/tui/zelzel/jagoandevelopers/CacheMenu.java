package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.view.ContextMenu;

/**
 * Adds to a row's context menu the player entries that fit the row's play state and the cache entries that fit the
 * track's cache state, both as the screens' cache sync task keeps them. The screens handle the groups.
 */
public class CacheMenu
{
	static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int GROUP_DOWNLOAD = 12;
	static final int GROUP_CANCEL_DOWNLOAD = 13;
	static final int GROUP_PLAY = 14;
	static final int GROUP_RESUME = 15;
	static final int GROUP_PAUSE = 16;
	static final int GROUP_STOP = 17;
	static final int GROUP_RESTART = 18;
	static final int GROUP_DELETE = 19;

	public static void addEntries(ContextMenu menu, int position, AudioItem item, AudioCacheService cache)
	{
		if (item == null || cache == null)
		{
			return;
		}
		CacheItem cached = cache.getItem(item.uri);
		switch (cached.state)
		{
		case PLAYING:
		case STREAMING:
			menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
			menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
			break;
		case PAUSED:
			menu.add(GROUP_RESUME, position, 0, R.string.audio_context_menu_play);
			break;
		case STOPPED:
			menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
			break;
		default:
			break;
		}
		if (cached.state == CacheItem.CacheState.PLAYING || cached.state == CacheItem.CacheState.PAUSED)
		{
			menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
		}
		if (!item.isDownloadable())
		{
			return;
		}
		if (cached.cached)
		{
			menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
		}
		else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING)
		{
			menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
		}
		else
		{
			menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
		}
	}
}
