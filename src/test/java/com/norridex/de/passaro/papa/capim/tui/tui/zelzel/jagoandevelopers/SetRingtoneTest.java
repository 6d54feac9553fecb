/*
 * Drives the Audio163584 screen under Robolectric by choosing entries from a row's context menu
 * and checking the system default ringtone, notification and alarm sounds. Each test starts from
 * the Activity000 launcher with mounted storage and two permissions granted, and a local
 * StubServer runs until the test ends. Host opens the screen, and every choice or dialog click is
 * followed by host.settle() before anything is checked. The sound checks compare bytes, so a
 * default passes only when it points at a full copy of a bundled asset.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import com.google.common.io.ByteStreams;
import java.io.IOException;
import java.io.InputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track of Audio163584 as ringtone, notification or alarm sound from its row menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SetRingtoneTest
{
	private Host host;
	private StubServer server;
	private Activity screen;

	@Before
	public void openFromLauncher() throws IOException
	{
		host = new Host();
		server = StubServer.start();
		// Set before the launcher is created, so any storage state check made while the screens
		// start already sees a mounted volume.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		// The grants go on the shadow of the launcher's application, so they are made after
		// setupActivity. The last test shows that WRITE_SETTINGS being granted here does not stop
		// the write-settings app op from being denied on its own.
		shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen = host.open(launcher, Audio163584.class);
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	private void choose(int position, int titleId)
	{
		// Callers must name an entry that the row's menu has. rowMenuEntry gives null for a
		// missing entry (see the telephony test), and that null is passed straight on.
		screen.onContextItemSelected(Host.rowMenuEntry(screen, position, titleId));
		host.settle();
	}

	/**
	 * Reads the file that the system default for the given type points to and the asset under
	 * Audio163584/, and requires them to be equal byte for byte. A default that merely named the
	 * asset would not pass.
	 */
	private void assertDefaultIsCopyOf(int type, String asset) throws IOException
	{
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
		try (InputStream original = screen.getAssets().open("Audio163584/" + asset);
			InputStream copy = screen.getContentResolver().openInputStream(sound))
		{
			assertArrayEquals(ByteStreams.toByteArray(original), ByteStreams.toByteArray(copy));
		}
	}

	@Test
	public void notificationAndAlarmBecomeCopiesOfTheirTracks() throws IOException
	{
		choose(1, R.string.audio_context_menu_notification_sound);
		choose(2, R.string.audio_context_menu_alarm_sound);
		// Row 1 holds tone_c.wav and row 2 holds tone_e.wav, so each default must be a copy of the
		// row it was chosen from.
		assertDefaultIsCopyOf(RingtoneManager.TYPE_NOTIFICATION, "tone_c.wav");
		assertDefaultIsCopyOf(RingtoneManager.TYPE_ALARM, "tone_e.wav");
		// Setting the notification and alarm sounds must leave the ringtone default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void liveStreamIsRefused()
	{
		// Row 4 is a live stream. Choosing it gives the unable_to_set_live_stream toast with the
		// ringtone word filled in, and no default is stored.
		choose(4, R.string.audio_context_menu_ringtone);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void withoutTelephonyThereIsNoRingtoneEntry()
	{
		// With phone type NONE, only the ringtone entry is dropped from the menu, and the
		// notification entry stays.
		shadowOf((TelephonyManager)screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(Host.rowMenuEntry(screen, 0, R.string.audio_context_menu_ringtone));
		assertTrue(Host.rowMenuEntry(screen, 0, R.string.audio_context_menu_notification_sound) != null);
	}

	@Test
	public void withoutTheWriteSettingsGrantTheSettingsScreenIsAskedForAndTheChoiceResumesAfterIt() throws IOException
	{
		AppOpsManager appOps = (AppOpsManager)screen.getSystemService(Context.APP_OPS_SERVICE);
		// Denying the app op is what makes canWrite false here, even though setup granted the
		// permission.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertFalse(Settings.System.canWrite(screen));
		// Row 0 holds tone_a.wav, the file checked once the choice resumes.
		choose(0, R.string.audio_context_menu_ringtone);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// Confirming the dialog must start the system write-settings screen for this package for a
		// result, and the ringtone stays unset until that screen returns.
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
		assertEquals("package:" + screen.getPackageName(), asked.getDataString());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// Allowing the op first and then delivering RESULT_OK for that same intent resumes the
		// pending choice, and the ringtone default then becomes a copy of tone_a.wav.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
		host.settle();
		assertDefaultIsCopyOf(RingtoneManager.TYPE_RINGTONE, "tone_a.wav");
	}
}
