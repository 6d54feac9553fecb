package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the file extra.FILENAME in the app's
 * files directory. Replies LOADED with extra.FILENAME and extra.AUDIO_CACHE (a new, empty map
 * when the file does not exist yet), or ERROR with extra.FILENAME when the file cannot be read.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME");
        File file = new File(getFilesDir(), fileName);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME", fileName);

        try {
            AudioCacheMap cache = file.exists() ? read(file) : new AudioCacheMap();
            reply.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUDIO_CACHE", cache);
        } catch (IOException | RuntimeException e) {
            // A file that is not a marshalled map fails while unparcelling.
            reply.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }

    private static AudioCacheMap read(File file) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        byte[] data = bytes.toByteArray();
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
