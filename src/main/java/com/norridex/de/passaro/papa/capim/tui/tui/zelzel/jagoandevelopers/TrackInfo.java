/*
 * Parses an ID3v1 tag from the last bytes of a file into five display strings, and turns the genre
 * byte into a name from a fixed table. Each field starts as an empty string, and fromId3v1 assigns
 * only non-null strings to them.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import java.nio.charset.Charset;

/**
 * The tags of an audio file. A file without tags gives empty strings.
 */
public class TrackInfo
{
    static final int ID3V1_SIZE = 128;

    /**
     * Holds indexes 0 to 79; a genre byte of 80 or more leaves genre empty.
     */
    private static final String[] GENRES = {
        "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
        "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
        "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk",
        "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
        "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
        "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
        "Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
        "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock"
    };

    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    public String title = "";

    /**
     * Reads the ID3v1 tag that ends a file: "TAG", title 30, artist 30, album 30, year 4,
     * comment 30, genre 1. tail holds the file's last bytes (up to 128); without a tag every
     * field stays empty.
     */
    static TrackInfo fromId3v1(byte[] tail)
    {
        TrackInfo info = new TrackInfo();
        // The tag must fill the last 128 bytes: a 200-byte tail gives start 72, so "TAG" must sit
        // at bytes 72 to 74. A tail under 128 bytes gives a negative start and so no tag.
        int start = tail.length - ID3V1_SIZE;
        if ((start < 0) || (tail[start] != 'T') || (tail[start + 1] != 'A') || (tail[start + 2] != 'G'))
            return info;
        info.title = text(tail, start + 3, 30);
        info.artist = text(tail, start + 33, 30);
        info.album = text(tail, start + 63, 30);
        // Bytes start+97 to start+126, the comment, are skipped.
        info.year = text(tail, start + 93, 4);
        // & 0xff reads the byte as unsigned, so 0x91 becomes 145 rather than -111 and the length
        // check then rejects it; a byte of 17 gives "Rock".
        int genre = tail[start + 127] & 0xff;
        if (genre < GENRES.length)
            info.genre = GENRES[genre];
        return info;
    }

    private static String text(byte[] bytes, int offset, int length)
    {
        int end = offset;
        while ((end < offset + length) && (bytes[end] != 0))
            end++;
        // Stops at the first zero byte inside the field and trims padding spaces. ISO-8859-1 maps
        // each byte to one character, so "Abc" followed by zeros gives "Abc".
        return new String(bytes, offset, end - offset, Charset.forName("ISO-8859-1")).trim();
    }
}
