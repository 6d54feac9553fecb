/*
 * Holds a playlist's descriptive values as public String fields and handles them all alike through
 * reflection: copying them into another instance, and writing them to or reading them from a
 * JSONObject keyed by field name. A new public field is therefore copied and saved with no further
 * code. Any such field must be a String, since reading from JSON sets a String or null into it.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * What a playlist tells about itself beyond its tracks (a feed's description, author, language, ...). A playlist
 * expander carries these over into the playlist it builds.
 */
public class PlaylistDetails
{
	public String description;
	public String author;
	public String genre;
	public String language;
	public String category;
	public String artwork;
	public String coverImage;
	public String version;
	public String inceptionVersion;
	public String deviceInceptionVersion;
	public String currentTrack;
	public String position;
	public String repeat;
	public String shuffle;
	public String modifiedMillis;
	public String tag;
	public String creator;
	public String image;
	public String info;
	public String flags;
	public String mode;
	public String options;
	public String annotation;
	public String location;
	public String url;
	public String album;
	public String artist;
	public String composer;
	public String year;
	public String baseUrl;
	public String filePrefix;
	public String fileSuffix;
	public String defaultTrackType;

	/**
	 * getFields() lists public fields only, so a private field would be neither copied nor saved.
	 */
	private static final Field[] FIELDS = PlaylistDetails.class.getFields();

	void copyDetailsTo(PlaylistDetails other)
	{
		// Every field is overwritten, so a null here clears the other instance's value.
		for (Field field : FIELDS)
		{
			set(other, field, get(this, field));
		}
	}

	JSONObject detailsToJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		for (Field field : FIELDS)
		{
			// JSONObject.put with a null value removes the key, so unset fields are absent from
			// the JSON.
			json.put(field.getName(), get(this, field));
		}
		return json;
	}

	void detailsFromJson(JSONObject json)
	{
		// A missing key reads back as null through optString's fallback, so a null field
		// round-trips as null.
		for (Field field : FIELDS)
		{
			set(this, field, json.optString(field.getName(), null));
		}
	}

	private static Object get(PlaylistDetails details, Field field)
	{
		try
		{
			return field.get(details);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void set(PlaylistDetails details, Field field, Object value)
	{
		try
		{
			field.set(details, value);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
