/*
 * Persists an AudioCacheMap passed in an intent by marshalling its Parcel form into a file under
 * the app's files directory, then broadcasts the outcome. The file layout is whatever
 * AudioCacheMap.writeToParcel produces, and AudioCacheLoader reverses it.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given in extra.AUDIO_CACHE, as its marshalled Parcel, to the file
 * extra.FILENAME in the app's files directory. Replies SAVED or ERROR with extra.FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME");
        AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUDIO_CACHE");
        String result = "SAVED";

        Parcel parcel = Parcel.obtain();
        try {
            // The map is written into the parcel first, and the raw bytes are only taken
            // afterwards by marshall.
            cache.writeToParcel(parcel, 0);
            FileOutputStream out = new FileOutputStream(new File(getFilesDir(), fileName));
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Only I/O failures from opening or writing the file lead to the ERROR reply.
            result = "ERROR";
        } finally {
            // The parcel is recycled on both the success path and the failure path.
            parcel.recycle();
        }

        // The action ends in SAVED or ERROR depending on result, so listeners tell the two
        // outcomes apart by action alone.
        Intent reply = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCacheSaver.broadcast." + result);
        // Because the intent carries CATEGORY_DEFAULT, a receiver's filter must also list that
        // category to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
