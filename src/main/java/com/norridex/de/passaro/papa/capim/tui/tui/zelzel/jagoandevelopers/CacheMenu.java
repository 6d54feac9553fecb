package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.view.ContextMenu;

/**
 * Adds to a row's context menu the cache entries that fit the track's cache state. The screens handle the groups.
 */
public class CacheMenu
{
	static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int GROUP_DOWNLOAD = 12;
	static final int GROUP_CANCEL_DOWNLOAD = 13;
	static final int GROUP_DELETE = 19;

	public static void addEntries(ContextMenu menu, int position, AudioItem item, AudioCacheService cache)
	{
		if (item == null || !item.isDownloadable() || cache == null)
		{
			return;
		}
		CacheItem cached = cache.getItem(item.uri);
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
