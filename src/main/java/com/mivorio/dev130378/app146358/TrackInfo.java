/*
 * Parses audio tags from an input stream without decoding any audio. read checks the first ten
 * bytes for an ID3v2 header and then either parses the whole tag body or skips ahead to the
 * trailing 128-byte ID3v1 block. The small helpers below decode big-endian sizes, cut strings at
 * their first 0 and read exact byte counts; fields a tag does not carry stay null.
 */
package com.mivorio.dev130378.app146358;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/** An audio file's title, artist, album, year, genre and comment, read from its ID3 tags; null where a tag lacks one. */
public class TrackInfo
{
    /**
     * Indexed by a frame's text encoding byte, 0 to 3.
     */
    private static final String[] ENCODINGS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String description;

    /**
     * Reads the ID3v2 tag (versions 2.2, 2.3 and 2.4, text and comment frames) at the start of the data
     * or, when there is none and the data's length is known, the ID3v1 tag in its last 128 bytes.
     * Returns null when the data holds neither.
     */
    static TrackInfo read(InputStream in, long length) throws IOException
    {
        final byte[] header = new byte[10];
        readFully(in, header);
        if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            // The synchsafe size in header bytes 6 to 9 excludes the 10-byte header itself;
            // header[3] is the major version, and flag 0x40 of header[5] marks an extended header.
            final byte[] tag = new byte[number(header, 6, 4, 7)];
            readFully(in, tag);
            return fromID3v2(header[3], (header[5] & 0x40) != 0, tag);
        }
        if (length < header.length + 128) {
            return null;
        }
        // Ten bytes were already read, so the skip ends exactly 128 bytes before the end. When
        // skip makes no progress, one byte is read instead, and a -1 from that read means the data
        // ended early.
        for (long skip = length - header.length - 128; skip > 0; ) {
            final long skipped = in.skip(skip);
            if (skipped <= 0 && in.read() < 0) {
                throw new EOFException();
            }
            skip -= Math.max(skipped, 1);
        }
        final byte[] tag = new byte[128];
        readFully(in, tag);
        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
            return null;
        }
        final TrackInfo info = new TrackInfo();
        info.title = field(tag, 3, 30);
        info.artist = field(tag, 33, 30);
        info.album = field(tag, 63, 30);
        // ID3v1 fields sit at fixed places: title, artist and album 30 bytes each from offset 3,
        // year 4 bytes at 93, comment 30 bytes at 97; the genre byte is not read, so genre stays
        // null.
        info.year = field(tag, 93, 4);
        info.description = field(tag, 97, 30);
        return info;
    }

    private static TrackInfo fromID3v2(int version, boolean extendedHeader, byte[] tag)
    {
        final TrackInfo info = new TrackInfo();
        final int idLength = version == 2 ? 3 : 4;
        final int headerLength = version == 2 ? 6 : 10;
        // Version 3 counts its extended header size without the 4 size bytes and version 4 with
        // them; version 2 has none, so its frames start at 0.
        int pos = !extendedHeader || version == 2 ? 0 : version == 3 ? 4 + number(tag, 0, 4, 8) : number(tag, 0, 4, 7);
        // Stops at padding (a 0 where a frame id would start), at the end of the tag, or below on
        // a size that is zero or runs past the tag.
        while (pos >= 0 && pos + headerLength <= tag.length && tag[pos] != 0) {
            final String id = new String(tag, pos, idLength, Charset.forName("ISO-8859-1"));
            final int size = version == 2 ? number(tag, pos + 3, 3, 8) : number(tag, pos + 4, 4, version == 3 ? 8 : 7);
            pos += headerLength;
            if (size <= 0 || size > tag.length - pos) {
                break;
            }
            // a comment's text starts after the encoding byte and a 3-byte language
            final int start = Math.min(id.startsWith("COM") ? 4 : 1, size);
            // An encoding byte outside 0 to 3 falls back to ISO-8859-1.
            final int encoding = tag[pos] >= 0 && tag[pos] < ENCODINGS.length ? tag[pos] : 0;
            final String text = new String(tag, pos + start, size - start, Charset.forName(ENCODINGS[encoding]));
            if (id.equals("TIT2") || id.equals("TT2")) {
                info.title = first(text);
            } else if (id.equals("TPE1") || id.equals("TP1")) {
                info.artist = first(text);
            } else if (id.equals("TALB") || id.equals("TAL")) {
                info.album = first(text);
            } else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) {
                // a 2.4 recording time may go on past the year: "2019-05-01"
                final String year = first(text);
                info.year = year.length() > 4 ? year.substring(0, 4) : year;
            } else if (id.equals("TCON") || id.equals("TCO")) {
                info.genre = first(text);
            } else if ((id.equals("COMM") || id.equals("COM")) && info.description == null) {
                // a short description, 0, then the comment itself
                info.description = first(text.substring(text.indexOf('\0') + 1));
            }
            pos += size;
        }
        return info;
    }

    /** The text up to the first 0 (values end or part there), without its byte order mark. */
    private static String first(String text)
    {
        final int end = text.indexOf('\0');
        // UTF-16 text can still carry U+FEFF after decoding; it is removed wherever it appears.
        return (end < 0 ? text : text.substring(0, end)).replace("\uFEFF", "");
    }

    private static String field(byte[] tag, int offset, int length)
    {
        final String text = first(new String(tag, offset, length, Charset.forName("ISO-8859-1"))).trim();
        // ID3v1 pads with zeros or spaces, so an unused field becomes null.
        return text.isEmpty() ? null : text;
    }

    /** A big-endian number of count bytes, bits bits each (7 for the "synchsafe" sizes of ID3v2). */
    private static int number(byte[] bytes, int offset, int count, int bits)
    {
        int value = 0;
        for (int i = offset; i < offset + count; i++) {
            // Each byte adds its low bits bits: bytes 00 00 02 01 give 257 with bits 7 and 513
            // with bits 8.
            value = (value << bits) | (bytes[i] & ((1 << bits) - 1));
        }
        return value;
    }

    private static void readFully(InputStream in, byte[] bytes) throws IOException
    {
        for (int done = 0, n; done < bytes.length; done += n) {
            // read may return fewer bytes than asked, so it is repeated until the array is full; a
            // -1 first means the data is too short.
            if ((n = in.read(bytes, done, bytes.length - done)) < 0) {
                throw new EOFException();
            }
        }
    }
}
