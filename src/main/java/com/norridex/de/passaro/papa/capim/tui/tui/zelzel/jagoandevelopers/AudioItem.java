package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable
{
    public String title;
    public String description;
    public String uri;

    public AudioItem()
    {
    }

    protected AudioItem(Parcel in)
    {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
