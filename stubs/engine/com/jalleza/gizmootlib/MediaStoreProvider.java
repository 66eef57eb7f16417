/*
 * Stand-in for the device's media store (the "media" content provider a phone has and Robolectric
 * does not). It keeps the device's songs, albums, artists, genres, playlists and photos in an
 * SQLite database and answers the MediaStore URIs LocalMediaSystem and the screens use, for the
 * internal and external volumes. Inserting a song files it under its artist, album and genre, as
 * the device's media scanner does; album art is set by updating an album's album_art.
 */
package com.jalleza.gizmootlib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider
{
    private SQLiteDatabase db;

    @Override
    public boolean onCreate()
    {
        // The database lives only in memory, so the rows inserted are gone whenever the provider
        // is created again, unlike the Android media store, which keeps its tables on the device's
        // storage.
        db = SQLiteDatabase.create(null);
        String v = "_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, ";
        db.execSQL("CREATE TABLE audio (" + v + "title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, "
                + "genre TEXT, genre_id INTEGER, duration INTEGER, mime_type TEXT, is_music INTEGER DEFAULT 1, _data TEXT)");
        db.execSQL("CREATE TABLE artists (" + v + "artist TEXT)");
        db.execSQL("CREATE TABLE albums (" + v + "album TEXT, artist TEXT, album_art TEXT)");
        db.execSQL("CREATE TABLE genres (" + v + "name TEXT)");
        db.execSQL("CREATE TABLE playlists (" + v + "name TEXT)");
        db.execSQL("CREATE TABLE playlist_members (" + v + "playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE images (" + v + "title TEXT, datetaken INTEGER, mime_type TEXT, bucket_id INTEGER, "
                + "bucket_display_name TEXT, _data TEXT)");
        return true;
    }

    // What a URI names: its volume, table (or member view), and the id it ends in, if any
    private static final class Target
    {
        String volume;
        String table;
        String memberOf;
        long id = -1;
    }

    private static Target target(Uri uri)
    {
        List<String> s = uri.getPathSegments();
        if (s.size() < 3) throw new IllegalArgumentException("Unknown media URI " + uri);
        Target t = new Target();
        t.volume = s.get(0);
        String kind = s.get(1) + "/" + s.get(2);
        switch (kind)
        {
            case "audio/media": t.table = "audio"; break;
            case "audio/artists": t.table = "artists"; break;
            case "audio/albums": t.table = "albums"; break;
            case "audio/genres": t.table = "genres"; break;
            case "audio/playlists": t.table = "playlists"; break;
            case "images/media": t.table = "images"; break;
            // Video, file and download URIs, which the Android media store answers, are refused
            // here with IllegalArgumentException.
            default: throw new IllegalArgumentException("Unknown media URI " + uri);
        }
        if (s.size() > 3) t.id = Long.parseLong(s.get(3));
        if (s.size() > 4 && "members".equals(s.get(4)))
        {
            t.memberOf = t.table;
            t.table = t.table.equals("genres")
                ? "(SELECT *, _id AS audio_id FROM audio)"
                : "(SELECT m._id AS _id, m.playlist_id AS playlist_id, m.audio_id AS audio_id, m.play_order AS play_order, "
                  + "a.volume AS volume, a.title AS title, a.artist AS artist, a.album_id AS album_id, a.album AS album, "
                  + "a.duration AS duration, a.mime_type AS mime_type, a.is_music AS is_music, a._data AS _data "
                  + "FROM playlist_members m JOIN audio a ON a._id = m.audio_id)";
        }
        return t;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Target t = target(uri);
        List<String> args = new ArrayList<>();
        String where = "volume = ?";
        args.add(t.volume);
        if (t.memberOf != null)
        {
            where += t.memberOf.equals("genres") ? " AND genre_id = ?" : " AND playlist_id = ?";
            args.add(Long.toString(t.id));
        }
        else if (t.id >= 0)
        {
            where += " AND _id = ?";
            args.add(Long.toString(t.id));
        }
        if (selection != null)
        {
            where += " AND (" + selection + ")";
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        return db.query(t.table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values)
    {
        Target t = target(uri);
        ContentValues v = new ContentValues(values);
        v.put("volume", t.volume);
        String table = t.table;
        if (t.memberOf != null)
        {
            table = "playlist_members";
            v = new ContentValues();
            v.put("volume", t.volume);
            v.put("playlist_id", t.id);
            v.put("audio_id", values.getAsLong("audio_id"));
            v.put("play_order", values.getAsInteger("play_order"));
        }
        else if (table.equals("audio"))
        {
            // Filed under its artist, album and genre, as the media scanner does
            v.put("artist_id", idOf("artists", "artist", v.getAsString("artist"), t.volume));
            v.put("album_id", idOf("albums", "album", v.getAsString("album"), t.volume));
            if (v.getAsString("genre") != null) v.put("genre_id", idOf("genres", "name", v.getAsString("genre"), t.volume));
            ContentValues albumArtist = new ContentValues();
            albumArtist.put("artist", v.getAsString("artist"));
            db.update("albums", albumArtist, "_id = ?", new String[] { v.getAsString("album_id") });
        }
        long id = db.insert(table, null, v);
        return (id < 0) ? null : ContentUris.withAppendedId(uri, id);
    }

    private long idOf(String table, String column, String name, String volume)
    {
        String n = (name == null) ? "<unknown>" : name;
        try (Cursor c = db.query(table, new String[] { "_id" }, column + " = ? AND volume = ?", new String[] { n, volume }, null, null, null))
        {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues v = new ContentValues();
        v.put(column, n);
        v.put("volume", volume);
        return db.insert(table, null, v);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        Target t = target(uri);
        String where = (t.id >= 0) ? "_id = ?" : "volume = ?";
        List<String> args = new ArrayList<>();
        args.add((t.id >= 0) ? Long.toString(t.id) : t.volume);
        if (selection != null)
        {
            where += " AND (" + selection + ")";
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        return db.update(t.table, values, where, args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Every delete throws here, unlike the Android media store, which removes the rows the
        // caller is allowed to delete.
        throw new UnsupportedOperationException("The media store stand-in does not delete");
    }

    // No types are given, so files are opened as plain streams
    @Override
    public String getType(Uri uri)
    {
        // Android's media store gives a MIME type for its URIs, such as a directory type for a
        // table or an item type for one row. This stub gives null for every URI.
        return null;
    }

    // A song's or photo's file, as the media store hands it out
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        String path = null;
        try (Cursor c = query(uri, new String[] { "_data" }, null, null, null))
        {
            if (c.moveToFirst()) path = c.getString(0);
        }
        if (path == null) throw new FileNotFoundException("No file for " + uri);
        // mode is ignored, so the file is always opened read-only, while the Android media store
        // also opens files for writing with modes such as "w" or "rw".
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
