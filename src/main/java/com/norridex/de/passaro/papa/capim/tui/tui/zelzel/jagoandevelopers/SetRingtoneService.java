/*
 * Runs on the IntentService worker thread, one intent at a time. It picks the shared folder for
 * the requested sound type, copies the track's bytes from an app asset or from its URL, and
 * registers the copy with the media store. From Android 10 the store creates the file and the
 * bytes are written through its content URI; on earlier versions the file is written first and
 * then inserted by path. The URI that results becomes the system default for that type.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared ringtones, notifications or alarms folder, adds it to the media store and makes it
 * the default sound of its type, then broadcasts RINGTONE_SET, or ERROR with its message.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PACKAGE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers";
	static final String EXTRA_AUDIO_ITEM = PACKAGE + ".SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PACKAGE + ".SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PACKAGE + ".SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PACKAGE + ".SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = PACKAGE + ".SetRingtoneService.ERROR";
	/**
	 * Unlike the other keys, this one has no class part; AudioCacheServiceTest reads the cache's
	 * ERROR broadcasts with the same string.
	 */
	static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try
		{
			// Notification and alarm get their own folders; every other type, TYPE_RINGTONE
			// included, goes to the ringtones folder.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The copy keeps the last segment of the track URI's path, so a path of /a/tone.mp3
			// gives tone.mp3.
			String name = new File(Uri.parse(item.uri).getPath()).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Each flag is true only for its own type, so the sound is listed under at most one
			// kind.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// From Android 10 the media store makes the file (apps may not name its path) and the copy is written through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null)
				{
					try (InputStream in = open(item, folder))
					{
						copy(in, getContentResolver().openOutputStream(uri));
					}
				}
			}
			else
			{
				File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				copy.getParentFile().mkdirs();
				try (InputStream in = open(item, folder))
				{
					copy(in, new FileOutputStream(copy));
				}
				values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
			}
			// On Android 10 and later a null insert also means nothing was copied; in either
			// branch, a missing URI is reported as an error instead of being set as the default.
			if (uri == null)
			{
				throw new IOException("The media store did not take " + name);
			}
			// Writing the default needs permission to change system settings; a SecurityException
			// thrown here ends in the ERROR broadcast below.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			sendBroadcast(new Intent(BROADCAST_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
		}
		catch (IOException | RuntimeException e)
		{
			// Any failure, a missing item included, is reported with its message; String.valueOf
			// turns a null message into "null".
			sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
		}
	}

	/** Opens an asset of the playlist's folder, or a remote file. */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		return item.isAsset()
			? getAssets().open(item.assetPath(folder))
			: new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			// Writes at most 8192 bytes per read until read returns -1; for example, 20000 bytes
			// may arrive as 8192, 8192 and 3616.
			for (int count = in.read(buffer); count != -1; count = in.read(buffer))
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			// Both streams are closed whether the copy finishes or throws, and this also closes
			// the file's or the media store's output.
			in.close();
			out.close();
		}
	}
}
