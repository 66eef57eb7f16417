/*
 * Part of the engine stand-in (see ShadowGizmootMgr): one entry of the browse tree, either a
 * container the user can go down into or a media item that can be played.
 */
package com.jalleza.gizmootlib;

import java.util.Arrays;

final class EngineItem
{
    // What selecting the entry does
    static final int K_MEDIA     = 0;  // play it
    static final int K_LIBRARY   = 1;  // the local media library: Music, Photos
    static final int K_MUSIC     = 2;  // the music menu
    static final int K_QUERY     = 3;  // ask LocalMediaSystem for queryType and value
    static final int K_SEARCH    = 4;  // ask for a search text, then query with it
    static final int K_LIST      = 5;  // a downloaded media list, shown in groups
    static final int K_FEED      = 6;  // a downloaded feed, shown as it comes
    static final int K_GROUP     = 7;  // the entries of one kind in a media list
    static final int K_FAVORITES = 8;  // the favorite folders
    static final int K_FOLDER    = 9;  // one favorite folder
    static final int K_RECENT    = 10; // recently played items
    static final int K_QUEUE     = 11; // the play queue
    static final int K_LOADING   = 12; // placeholder while a level loads

    int kind;
    int itemType;          // E_GIT_* of a media item, or the query type of a query
    String name;
    String detail;
    boolean translate;     // name is a string resource name to translate
    String url;            // media url, list url or query value
    String mime;
    String mediaId;        // local media id ("E12"), which also names its thumbnail
    String artist;
    String artworkUrl;
    int duration = -1;     // seconds
    String language;
    String genre;
    int valueType;         // search value type of a search entry, group kind of a group

    EngineItem(int kind, int itemType, String name)
    {
        this.kind = kind;
        this.itemType = itemType;
        this.name = name;
    }

    // Browse id: ends in '$' and the media id, for thumbnails
    String id()
    {
        return kind + "$" + itemType + "$" + (mediaId != null ? mediaId : name);
    }

    boolean isMedia()
    {
        return kind == K_MEDIA;
    }

    boolean sameMedia(EngineItem o)
    {
        return (o != null) && o.isMedia() && isMedia() && (url != null) && url.equals(o.url);
    }

    // One line of text for the saved values file
    String save()
    {
        String[] f = { Integer.toString(itemType), name, detail, url, mime, mediaId, artist, artworkUrl,
                       Integer.toString(duration), language, genre };
        StringBuilder sb = new StringBuilder();
        for (String s : f)
        {
            sb.append(s == null ? "" : s.replace("\u001f", " ")).append('\u001f');
        }
        return sb.toString();
    }

    static EngineItem load(String line)
    {
        String[] f = Arrays.copyOf(line.split("\u001f", -1), 11);
        EngineItem it = new EngineItem(K_MEDIA, Integer.parseInt(f[0]), f[1]);
        it.detail = empty(f[2]);
        it.url = empty(f[3]);
        it.mime = empty(f[4]);
        it.mediaId = empty(f[5]);
        it.artist = empty(f[6]);
        it.artworkUrl = empty(f[7]);
        it.duration = (f[8] == null || f[8].isEmpty()) ? -1 : Integer.parseInt(f[8]);
        it.language = empty(f[9]);
        it.genre = empty(f[10]);
        return it;
    }

    private static String empty(String s)
    {
        return (s == null || s.isEmpty()) ? null : s;
    }
}
