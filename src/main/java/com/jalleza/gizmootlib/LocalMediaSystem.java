/*
 * Lists photos and music from the device's media store and streams chosen media files to the
 * manager singleton returned by GizmootMgr.getMgr. query starts a worker thread that runs
 * queryPhotos or queryMusic twice, first over internal storage and then over external storage with
 * last set. Each found row becomes a set of item attributes at a shared, growing queryIndex, and
 * queryCompleted posts progress and the final result to the UI thread. Item IDs carry a one-letter
 * storage prefix, "I" or "E". getMusicURI, getPhotoURI, getPhotoThumbnail and readMedia use that
 * prefix to choose the content URI, and strip it before using the number.
 */
package com.jalleza.gizmootlib;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The query fields are shared between the thread that calls query and the worker thread that query
 * starts. Only one query may run at a time, and queryInProgress guards this.
 */
public class LocalMediaSystem implements GizmootMediaSystemDelegate {
	/**
	 * Batch size for partial results: during a pass, progress is posted every time queryIndex
	 * reaches a multiple of this value.
	 */
	protected final static int MIN_QUERY_RESULTS = 25;
	
	/**
	 * Item type and value of the running query, copied here so the worker's Runnable can read
	 * them.
	 */
	private int queryItemType = 0;
	private String queryValue = null;
	/**
	 * Set by query before the worker starts and cleared by the worker after both storage passes,
	 * whether they succeeded or failed.
	 */
	private boolean queryInProgress = false;
	/**
	 * Written only by queryCompleted, and only when an activity exists.
	 */
	private boolean querySuccess = false;
	/**
	 * Slot for the next item. It runs on across the internal and external passes, so external
	 * items follow the internal ones in one list.
	 */
	private int queryIndex = 0;
	/**
	 * Running total reported with progress. It grows by each pass's row count, drops by one for
	 * each skipped row, and the last pass sets it to queryIndex.
	 */
	private int queryTotNrOfItems = 0;
	
	/**
	 * Posts the result to the manager on the UI thread, together with the index and total as they
	 * are now. Without an activity nothing is reported, only logged.
	 */
	private void queryCompleted (final boolean success) {
		// The diagnostic is logged even when there is no activity to report to.
		GizmootMgr mgr = GizmootMgr.getMgr(null);
		mgr.logDiag (success ? GizmootMgr.E_GDT_INFO : GizmootMgr.E_GDT_ERROR, "Local media query %s", success ? "succeeded" : "failed");
		if (mgr.activity != null) {
			querySuccess = success;
			// Index and total are copied into final locals, so the UI thread reports the values at
			// posting time and not later values from the worker, which keeps advancing.
			final int index = queryIndex, total = queryTotNrOfItems;
			mgr.activity.runOnUiThread (new Runnable() {
				public void run() {
					 // Reports success as 1 or 0, together with the index and total. The same call
					 // is used for partial batches and for the final result.
					 GizmootMgr.getMgr(null)
						.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_QUERY, null, null, success ? 1 : 0, 0, 
					 		index, total, 0, 0);
				}
			});
		}
	}
	
	/**
	 * Runs one photo query on internal or external storage and adds each row as an item. It
	 * returns the code of the last manager call, or E_RC_ERROR when there is no activity or
	 * resolver, or when no projection was built.
	 */
	private int queryPhotos (int itemType, String value, boolean internal, boolean last) {
		GizmootMgr mgr = GizmootMgr.getMgr(null);
		int rc = GizmootMgr.E_RC_ERROR;
		if (mgr.activity != null) {
			// Date format in the device's locale. It is used to turn DATE_TAKEN into the item
			// description.
			DateFormat df = android.text.format.DateFormat.getDateFormat (mgr.activity);
			ContentResolver cr = mgr.activity.getContentResolver();
			if (cr != null) {
				Uri uri = null;
				ArrayList<String> pv = new ArrayList<String>();
				String sel = null;
				ArrayList<String> sv = new ArrayList<String>();
				String so = null;
				// These hold column names and stay null for columns that the chosen query does not
				// use. A null name skips that attribute for every row.
				String ids = null;
				String nms = null;
				String dts = null;
				String mts = null;
				String bdns = null;
				switch (itemType) {
				case GizmootMgr.E_GIT_PHOTO:
					// With no value, E_GIT_PHOTO builds no projection, so no query runs and the
					// method returns E_RC_ERROR.
					if (value != null) {
						if (internal) uri = Images.Media.INTERNAL_CONTENT_URI;
						else uri = Images.Media.EXTERNAL_CONTENT_URI;
						ids = Images.Media._ID;
						pv.add (ids);
						nms = Images.Media.TITLE;
						pv.add (nms);
						dts = Images.Media.DATE_TAKEN;
						pv.add (dts);
						mts = Images.Media.MIME_TYPE;
						pv.add (mts);
						bdns = Images.Media.BUCKET_DISPLAY_NAME;
						pv.add (bdns);
						pv.add (Images.Media.BUCKET_ID);
						sel = Images.Media.BUCKET_ID + " = ?";
						// The value is a prefixed bucket ID, and its first character is dropped.
						// For example "E12" selects bucket 12. The same number is used for both
						// storage passes.
						sv.add (value.substring (1));
						so = Images.Media.DATE_TAKEN + " ASC";
					}
					break;
				// Album listing: ID and name are the bucket ID and bucket display name. Sorting by
				// bucket ID keeps rows of the same bucket next to each other, which the skip check
				// in the loop relies on.
				case GizmootMgr.E_GIT_ALL_PHOTO_ALBUMS:
					if (internal) uri = Images.Media.INTERNAL_CONTENT_URI;
					else uri = Images.Media.EXTERNAL_CONTENT_URI;
					ids = Images.Media.BUCKET_ID;
					pv.add (ids);
					nms = Images.Media.BUCKET_DISPLAY_NAME;
					pv.add (nms);
					so = Images.Media.BUCKET_ID + " ASC";
					break;
				}
				
				// An empty projection means the item type is not handled here, or a required value
				// was missing. Nothing is queried, rc stays E_RC_ERROR, and no completion is
				// posted even on the last pass.
				if (pv.size() > 0) {
					String[] pa = (pv.size() > 0 ? pv.toArray(new String [pv.size()]) : null);
					String[] sa = (sv.size() > 0 ? sv.toArray(new String [sv.size()]) : null);
					Cursor cur = null;
					int ni = 0;
					try {
						// If the query throws, cur stays null, so the code falls into the
						// empty-result branch below and rc becomes E_RC_OK.
						cur = cr.query (uri, pa, sel, sa, so);
					} catch (Exception e) {
						mgr.logDiag (GizmootMgr.E_GDT_ERROR, "Photo query failed on device %s storage", internal ? "internal" : "external");
					}
					if (cur != null && cur.moveToFirst()) {
						// Bucket ID of the previous row, used to skip repeated album rows.
						long pbid = -1;
						// Column indexes start at -1 and are looked up once, on the first row that
						// needs them.
						int idi = -1;
						int nmi = -1;
						int dti = -1;
						int mti = -1;
						int bdni = -1;
						ni = cur.getCount();
						queryTotNrOfItems += ni;
						// When another storage pass follows, the total is kept one above the real
						// count. The last pass replaces the total with queryIndex.
						if (!last) queryTotNrOfItems++;
						do {
							boolean skip = false;
							if (idi == -1) idi = cur.getColumnIndex (ids);
							if (itemType == GizmootMgr.E_GIT_ALL_PHOTO_ALBUMS) {
								// Skip repeated buckets, unnamed buckets and "...dpi" resource buckets
								long bid = cur.getLong (idi);
								// Because rows are sorted by bucket ID, comparing with the
								// previous row finds each repeated bucket. pbid is updated for
								// every row, including skipped ones.
								skip = (queryIndex > 0 && pbid != -1 && bid == pbid);
								pbid = bid;
								if (!skip) {
									if (nmi == -1) nmi = cur.getColumnIndex (nms);
									String s = cur.getString (nmi);
									if (s == null) skip = true;
									else {
										int l = s.length();
										// The name must be longer than 3 characters to count as a
										// resource bucket. For example "hdpi" (length 4) is
										// skipped, while a name that is exactly "dpi" is kept.
										skip = (l > 3 && s.substring (l - 3).compareTo ("dpi") == 0); 
									}
								}
							}
							// A skipped row is removed from both this pass's count and the running
							// total. rc is set to OK so the loop goes on to the next row.
							if (skip) {
								ni--;
								queryTotNrOfItems--;
								rc = GizmootMgr.E_RC_OK;
							} else {
								// The item-type attribute opens a new item at queryIndex. Every
								// later attribute is added only while the previous call returned
								// E_RC_OK.
								rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, null, null, 0, 0, 
										queryIndex, GizmootMgr.E_GIAT_ITEM_TYPE, itemType, 0);
								if (rc == GizmootMgr.E_RC_OK) {
									// Media IDs are prefixed with the storage: "I" internal, "E" external
									String s = (internal ? "I" : "E") + Long.toString (cur.getLong (idi));
									rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8 (s), null, 0, 0, 
											queryIndex, GizmootMgr.E_GIAT_ID, 0, 0);
								}
								if (rc == GizmootMgr.E_RC_OK && nms != null) {
									if (nmi == -1) nmi = cur.getColumnIndex (nms);
									String s = cur.getString (nmi);
									// The title is used as the name when present. A photo with no
									// title is named after its bucket plus its 1-based position,
									// so bucket "Camera" at queryIndex 4 becomes "Camera / 5".
									if (s != null) rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, 
										mgr.stringToUTF8 (s), null, 0, 0, queryIndex, GizmootMgr.E_GIAT_NAME, 0, 0);
									else if (bdns != null) {
										if (bdni == -1) bdni = cur.getColumnIndex (bdns);
										s = cur.getString (bdni);
										if (s != null) rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, 
												mgr.stringToUTF8 (String.format ("%s / %d", s, queryIndex + 1)), null, 0, 0, queryIndex, GizmootMgr.E_GIAT_NAME, 0, 0);
									}
								}
								if (rc == GizmootMgr.E_RC_OK && dts != null) {
									if (dti == -1) dti = cur.getColumnIndex (dts);
									// DATE_TAKEN is read as milliseconds since the epoch and
									// formatted with the locale date format.
									String s = df.format (new Date (cur.getLong (dti)));
									rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8 (s), 
										null, 0, 0, queryIndex, GizmootMgr.E_GIAT_DESCRIPTION, 0, 0);
								}
								if (rc == GizmootMgr.E_RC_OK && mts != null) {
									if (mti == -1) mti = cur.getColumnIndex (mts);
									String s = cur.getString (mti);
									if (s != null) rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD,
										mgr.stringToUTF8 (s), null, 0, 0, queryIndex, GizmootMgr.E_GIAT_MIME_TYPE, 0, 0);
								}
								// queryIndex is advanced only for rows that were added, so skipped
								// rows leave no gaps.
								queryIndex++;
								// Posts a partial result every MIN_QUERY_RESULTS items while
								// queryIndex is below this pass's count. For example, with ni =
								// 60, progress is posted at 25 and 50 but not at 60.
								if (queryIndex < ni && queryIndex % MIN_QUERY_RESULTS == 0) queryCompleted (rc == GizmootMgr.E_RC_OK);
							}
						} while (rc == GizmootMgr.E_RC_OK && cur.moveToNext());
					} else {
						mgr.logDiag (GizmootMgr.E_GDT_INFO, "Empty result for photo query on device %s storage", internal ? "internal" : "external");
						rc = GizmootMgr.E_RC_OK;
					}
					if (cur != null) cur.close();
					// Ends the list with an E_GIT_NONE item-type entry at queryIndex. queryIndex
					// is not advanced, so the next pass begins writing its first item at the same
					// slot.
					if (rc == GizmootMgr.E_RC_OK && ni > 0) rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, 
						null, null, 0, 0, queryIndex, GizmootMgr.E_GIAT_ITEM_TYPE, GizmootMgr.E_GIT_NONE, 0);
					if (last) {
						// Drops the extra count added by earlier passes, so the final total equals
						// the number of items actually added.
						queryTotNrOfItems = queryIndex;
						queryCompleted (rc == GizmootMgr.E_RC_OK);
					}
				}
			}
		}
		return rc;
	}
	
	/**
	 * Runs one music query on internal or external storage. Rows are turned into items in the same
	 * way as in queryPhotos, but a row is filtered by its track duration instead of by its bucket.
	 */
	private int queryMusic (int itemType, String value, boolean internal, boolean last) {
		GizmootMgr mgr = GizmootMgr.getMgr(null);
		int rc = GizmootMgr.E_RC_ERROR;
		if (mgr.activity != null) {
			ContentResolver cr = mgr.activity.getContentResolver();
			if (cr != null) {
				Uri uri = null;
				ArrayList<String> pv = new ArrayList<String>();
				String sel = null;
				ArrayList<String> sv = new ArrayList<String>();
				String so = null;
				String ids = null;
				String nms = null;
				String ars = null;
				String aids = null;
				String durs = null;
				String mts = null;
				// Item type reported for each row. Listing the songs inside an artist, album,
				// genre or playlist, and the searches, report E_GIT_ALL_SONGS instead of the
				// requested type.
				int it = itemType;
				// These flags mark when the name column holds an artist or album name, so
				// "<unknown>" can be replaced with a readable label.
				boolean nameIsArtist = false;
				boolean nameIsAlbum = false;
				switch (itemType) {
				case GizmootMgr.E_GIT_MUSIC:
				case GizmootMgr.E_GIT_ALL_SONGS:
					if (internal) uri = Audio.Media.INTERNAL_CONTENT_URI;
					else uri = Audio.Media.EXTERNAL_CONTENT_URI;
					ids = Audio.Media._ID;
					pv.add (ids);
					nms = Audio.Media.TITLE;
					pv.add (nms);
					ars = Audio.Media.ARTIST;
					pv.add (ars);
					aids = Audio.Media.ALBUM_ID;
					pv.add (aids);
					durs = Audio.Media.DURATION;
					pv.add (durs);
					mts = Audio.Media.MIME_TYPE;
					pv.add (mts);
					// With no value, every track flagged as music is listed. With a value, only
					// the single track whose prefixed ID it is.
					if (value == null) {
						sel = Audio.Media.IS_MUSIC + " = 1";
					} else {
						sel = Audio.Media._ID + "= ?";
						sv.add (value.substring (1));
					}
					so = Audio.Media.TITLE + " ASC";
					break;
				case GizmootMgr.E_GIT_ALL_ARTISTS:
					if (value == null) {
						if (internal) uri = Audio.Artists.INTERNAL_CONTENT_URI;
						else uri = Audio.Artists.EXTERNAL_CONTENT_URI;
						ids = Audio.Artists._ID;
						pv.add (ids);
						nms = Audio.Artists.ARTIST;
						pv.add (nms);
						nameIsArtist = true;
						so = Audio.Artists.ARTIST + " ASC";
					} else {
						if (internal) uri = Audio.Media.INTERNAL_CONTENT_URI;
						else uri = Audio.Media.EXTERNAL_CONTENT_URI;
						ids = Audio.Media._ID;
						pv.add (ids);
						nms = Audio.Media.TITLE;
						pv.add (nms);
						ars = Audio.Media.ARTIST;
						pv.add (ars);
						aids = Audio.Media.ALBUM_ID;
						pv.add (aids);
						durs = Audio.Media.DURATION;
						pv.add (durs);
						mts = Audio.Media.MIME_TYPE;
						pv.add (mts);
						// Songs of one artist: the prefix is dropped and the number is matched
						// against ARTIST_ID.
						sel = "(" + Audio.Media.IS_MUSIC + " = 1" + ") AND (" + Audio.Media.ARTIST_ID + " = ?)";
						sv.add (value.substring (1));
						so = Audio.Media.TITLE + " ASC";
						it = GizmootMgr.E_GIT_ALL_SONGS;
					}
					break;
				case GizmootMgr.E_GIT_ALL_MUSIC_ALBUMS:
					if (value == null) {
						if (internal) uri = Audio.Albums.INTERNAL_CONTENT_URI;
						else uri = Audio.Albums.EXTERNAL_CONTENT_URI;
						ids = Audio.Albums._ID;
						pv.add (ids);
						nms = Audio.Albums.ALBUM;
						pv.add (nms);
						nameIsAlbum = true;
						ars = Audio.Albums.ARTIST;
						pv.add (ars);
						so = Audio.Albums.ALBUM + " ASC";
					} else {
						if (internal) uri = Audio.Media.INTERNAL_CONTENT_URI;
						else uri = Audio.Media.EXTERNAL_CONTENT_URI;
						ids = Audio.Media._ID;
						pv.add (ids);
						nms = Audio.Media.TITLE;
						pv.add (nms);
						ars = Audio.Media.ARTIST;
						pv.add (ars);
						aids = Audio.Media.ALBUM_ID;
						pv.add (aids);
						durs = Audio.Media.DURATION;
						pv.add (durs);
						mts = Audio.Media.MIME_TYPE;
						pv.add (mts);
						// Songs of one album: the number after the prefix is matched against
						// ALBUM_ID.
						sel = "(" + Audio.Media.IS_MUSIC + " = 1" + ") AND (" + Audio.Media.ALBUM_ID + " = ?)";
						sv.add (value.substring (1));
						so = Audio.Media.TITLE + " ASC";
						it = GizmootMgr.E_GIT_ALL_SONGS;
					}
					break;
				case GizmootMgr.E_GIT_ALL_MUSIC_GENRES:
					if (value == null) {
						if (internal) uri = Audio.Genres.INTERNAL_CONTENT_URI;
						else uri = Audio.Genres.EXTERNAL_CONTENT_URI;
						ids = Audio.Genres._ID;
						pv.add (ids);
						nms = Audio.Genres.NAME;
						pv.add (nms);
						so = Audio.Genres.NAME + " ASC";
					} else {
						// The songs of the genre whose prefixed ID is value
						uri = Audio.Genres.Members.getContentUri (internal ? "internal" : "external", Long.parseLong (value.substring (1)));
						// AUDIO_ID is projected as the item ID, so the song's own ID is reported,
						// and not the member row's ID.
						ids = Audio.Genres.Members.AUDIO_ID;
						pv.add (ids);
						nms = Audio.Media.TITLE;
						pv.add (nms);
						ars = Audio.Media.ARTIST;
						pv.add (ars);
						aids = Audio.Media.ALBUM_ID;
						pv.add (aids);
						durs = Audio.Media.DURATION;
						pv.add (durs);
						mts = Audio.Media.MIME_TYPE;
						pv.add (mts);
						pv.add (Audio.Media._ID);
						sel = Audio.Media.IS_MUSIC + " = 1";
						so = Audio.Media.TITLE + " ASC";
						it = GizmootMgr.E_GIT_ALL_SONGS;
					}
					break;
				// With no value, playlists are listed by name. With a value, the songs of that
				// playlist are listed, sorted by title.
				case GizmootMgr.E_GIT_ALL_PLAYLISTS:
					if (value == null) {
						if (internal) uri = Audio.Playlists.INTERNAL_CONTENT_URI;
						else uri = Audio.Playlists.EXTERNAL_CONTENT_URI;
						ids = Audio.Playlists._ID;
						pv.add (ids);
						nms = Audio.Playlists.NAME;
						pv.add (nms);
						so = Audio.Playlists.NAME + " ASC";
					} else {
						try {
							// The playlist ID is parsed from the prefixed value. If parsing throws,
							// nothing has been added to pv yet, so no query runs. A member's own
							// _ID is its place in the playlist; AUDIO_ID is the song.
							uri = Audio.Playlists.Members.getContentUri (internal ? "internal" : "external", Long.parseLong (value.substring (1)));
							ids = Audio.Playlists.Members.AUDIO_ID;
							pv.add (ids);
							nms = Audio.Media.TITLE;
							pv.add (nms);
							ars = Audio.Media.ARTIST;
							pv.add (ars);
							aids = Audio.Media.ALBUM_ID;
							pv.add (aids);
							durs = Audio.Media.DURATION;
							pv.add (durs);
							mts = Audio.Media.MIME_TYPE;
							pv.add (mts);
							pv.add (Audio.Media._ID);
							sel = Audio.Media.IS_MUSIC + " = 1";
							so = Audio.Media.TITLE + " ASC";
							it = GizmootMgr.E_GIT_ALL_SONGS;
						} catch (Exception e) {
							mgr.logDiag (GizmootMgr.E_GDT_ERROR, "Music query for songs in a playlist failed", value);
						}
					}
					break;
				case GizmootMgr.E_GIT_SEARCH_MUSIC_ARTIST:
					if (value != null) {
						if (internal) uri = Audio.Media.INTERNAL_CONTENT_URI;
						else uri = Audio.Media.EXTERNAL_CONTENT_URI;
						ids = Audio.Media._ID;
						pv.add (ids);
						nms = Audio.Media.TITLE;
						pv.add (nms);
						ars = Audio.Media.ARTIST;
						pv.add (ars);
						aids = Audio.Media.ALBUM_ID;
						pv.add (aids);
						durs = Audio.Media.DURATION;
						pv.add (durs);
						mts = Audio.Media.MIME_TYPE;
						pv.add (mts);
						sel = "(" + Audio.Media.IS_MUSIC + " = 1" + ") AND (" + Audio.Media.ARTIST + " LIKE ?)";
						// The value is wrapped for a substring match and passed as a selection
						// argument. For example "beat" becomes "%beat%" and matches any artist
						// containing it.
						sv.add ("%" + value + "%");
						so = Audio.Media.ARTIST + " ASC";
						it = GizmootMgr.E_GIT_ALL_SONGS;
					}
					break;
				case GizmootMgr.E_GIT_SEARCH_MUSIC_ALBUM:
					if (value != null) {
						if (internal) uri = Audio.Media.INTERNAL_CONTENT_URI;
						else uri = Audio.Media.EXTERNAL_CONTENT_URI;
						ids = Audio.Media._ID;
						pv.add (ids);
						nms = Audio.Media.TITLE;
						pv.add (nms);
						ars = Audio.Media.ARTIST;
						pv.add (ars);
						aids = Audio.Media.ALBUM_ID;
						pv.add (aids);
						durs = Audio.Media.DURATION;
						pv.add (durs);
						mts = Audio.Media.MIME_TYPE;
						pv.add (mts);
						sel = "(" + Audio.Media.IS_MUSIC + " = 1" + ") AND (" + Audio.Media.ALBUM + " LIKE ?)";
						sv.add ("%" + value + "%");
						so = Audio.Media.ALBUM + " ASC";
						it = GizmootMgr.E_GIT_ALL_SONGS;
					}
					break;
				case GizmootMgr.E_GIT_SEARCH_MUSIC_SONG:
					if (value != null) {
						if (internal) uri = Audio.Media.INTERNAL_CONTENT_URI;
						else uri = Audio.Media.EXTERNAL_CONTENT_URI;
						ids = Audio.Media._ID;
						pv.add (ids);
						nms = Audio.Media.TITLE;
						pv.add (nms);
						ars = Audio.Media.ARTIST;
						pv.add (ars);
						aids = Audio.Media.ALBUM_ID;
						pv.add (aids);
						durs = Audio.Media.DURATION;
						pv.add (durs);
						mts = Audio.Media.MIME_TYPE;
						pv.add (mts);
						sel = "(" + Audio.Media.IS_MUSIC + " = 1" + ") AND (" + Audio.Media.TITLE + " LIKE ?)";
						sv.add ("%" + value + "%");
						so = Audio.Media.TITLE + " ASC";
						it = GizmootMgr.E_GIT_ALL_SONGS;
					}
					break;
				}
				
				if (pv.size() > 0) {
					String[] pa = (pv.size() > 0 ? pv.toArray(new String [pv.size()]) : null);
					String[] sa = (sv.size() > 0 ? sv.toArray(new String [sv.size()]) : null);
					Cursor cur = null;
					int ni = 0;
					try {
						cur = cr.query (uri, pa, sel, sa, so);
					} catch (Exception e) {
						mgr.logDiag (GizmootMgr.E_GDT_ERROR, "Music query failed on device %s storage", internal ? "internal" : "external");
					}
					if (cur != null && cur.moveToFirst()) {
						// Storage prefix that is added in front of album IDs when their artwork is
						// reported.
						String prefix = (internal ? "I" : "E");
						int idi = -1;
						int nmi = -1;
						int ari = -1;
						int aidi = -1;
						int duri = -1;
						int mti = -1;
						// Stays -1 for listings without a duration column (artists, albums,
						// genres, playlists), so no duration attribute is added for them.
						int duration = -1;
						ni = cur.getCount();
						queryTotNrOfItems += ni;
						if (!last) queryTotNrOfItems++;
						do {
							boolean skip = false;
							if (durs != null) {
								// Tracks shorter than 10 seconds are left out
								if (duri == -1) duri = cur.getColumnIndex (durs);
								// Converts milliseconds to whole seconds, dropping the remainder.
								// For example 9500 ms gives 9 and is skipped, while 10000 ms gives
								// 10 and is kept.
								duration = (int) (cur.getLong (duri) / 1000);
								skip = (duration < 10);
							}
							if (skip) {
								ni--;
								queryTotNrOfItems--;
								rc = GizmootMgr.E_RC_OK;
							} else {
								rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, null, null, 0, 0, queryIndex, GizmootMgr.E_GIAT_ITEM_TYPE, it, 0);
								if (rc == GizmootMgr.E_RC_OK && ids != null) {
									if (idi == -1) idi = cur.getColumnIndex (ids);
									String s = (internal ? "I" : "E") + Long.toString (cur.getLong (idi));
									rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8 (s), null, 0, 0, 
											queryIndex, GizmootMgr.E_GIAT_ID, 0, 0);
								}
								if (rc == GizmootMgr.E_RC_OK && nms != null) {
									if (nmi == -1) nmi = cur.getColumnIndex (nms);
									String s = cur.getString (nmi);
									if (s != null) {
										// "<unknown>" is relabelled only when the name column
										// holds an artist or album. Song titles are passed through
										// unchanged.
										if (s.compareTo ("<unknown>") == 0) { 
											if (nameIsArtist) s = "Unknown Artist";
											else if (nameIsAlbum) s = "Unknown Album";
										}
										rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8 (s), null, 0, 0, 
											queryIndex, GizmootMgr.E_GIAT_NAME, 0, 0);
									}
								}
								if (rc == GizmootMgr.E_RC_OK && mts != null) {
									if (mti == -1) mti = cur.getColumnIndex (mts);
									String s = cur.getString (mti);
									if (s != null) {
										// The MIME type "audio/quicktime" is reported as
										// "audio/mp3". Every other MIME type is passed through
										// unchanged.
										if (s.compareTo ("audio/quicktime") == 0) s = "audio/mp3";
										rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8 (s), null, 0, 0, 
											queryIndex, GizmootMgr.E_GIAT_MIME_TYPE, 0, 0);
									}
								}
								if (rc == GizmootMgr.E_RC_OK && ars != null) {
									if (ari == -1) ari = cur.getColumnIndex (ars);
									String s = cur.getString (ari);
									if (s != null) {
										if (s.compareTo ("<unknown>") == 0) s = "Unknown Artist";
										rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8 (s), null, 0, 0, 
											queryIndex, GizmootMgr.E_GIAT_ARTIST, 0, 0);
									}
								}
								// Runs one extra album query for each song. The artwork attribute
								// is added only when that album has an art path. Its first buffer
								// is the prefixed album ID and its second is the string
								// "image/jpeg".
								if (rc == GizmootMgr.E_RC_OK && aids != null) {
									if (aidi == -1) aidi = cur.getColumnIndex (aids);
									String s = cur.getString (aidi);
									if (albumHasArtwork (s, internal)) rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, 
										mgr.stringToUTF8 (prefix + s), mgr.stringToUTF8 ("image/jpeg"), 0, 0, queryIndex, GizmootMgr.E_GIAT_ARTWORK_MIME_TYPE, 0, 0);
								}
								if (rc == GizmootMgr.E_RC_OK && duration != -1) {
									rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, null, null, 0, 0, 
											queryIndex, GizmootMgr.E_GIAT_DURATION, duration, 0);
								}
								queryIndex++;
								if (queryIndex < ni && queryIndex % MIN_QUERY_RESULTS == 0) queryCompleted (rc == GizmootMgr.E_RC_OK);
							}
						} while (rc == GizmootMgr.E_RC_OK && cur.moveToNext());
					} else {
						mgr.logDiag (GizmootMgr.E_GDT_INFO, "Empty result for music query on device %s storage", internal ? "internal" : "external");
						rc = GizmootMgr.E_RC_OK;
					}
					if (cur != null) cur.close();
					// Same end marker and final-pass handling as in queryPhotos.
					if (rc == GizmootMgr.E_RC_OK && ni > 0) rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, 
						null, null, 0, 0, queryIndex, GizmootMgr.E_GIAT_ITEM_TYPE, GizmootMgr.E_GIT_NONE, 0);
					if (last) {
						queryTotNrOfItems = queryIndex;
						queryCompleted (rc == GizmootMgr.E_RC_OK);
					}
				}
			}
		}
		return rc;
	}
	
	/**
	 * Returns the micro-kind thumbnail for a prefixed photo ID, or null. The prefix letter is
	 * dropped but not used to choose a storage. A non-numeric ID is caught and logged.
	 */
	public Bitmap getPhotoThumbnail (String id) {
		GizmootMgr mgr = GizmootMgr.getMgr(null);
		Bitmap r = null;
		if (id != null && mgr.activity != null) {
			ContentResolver cr = mgr.activity.getContentResolver();
			if (cr != null) {
				try {
					r = Images.Thumbnails.getThumbnail (cr, Long.parseLong (id.substring (1)), Images.Thumbnails.MICRO_KIND, null);
				} catch (Exception e) {
					GizmootMgr.getMgr(null).logDiag (GizmootMgr.E_GDT_ERROR, "Problem getting photo thumbnail for media ID", id);
				}
			}
		}
		return r;
	}
	
	/**
	 * Builds a content URI for a prefixed song ID. For example "E42" gives the external audio URI
	 * with 42 appended. Parse errors, and the exception charAt throws on an empty ID, are logged
	 * and give null.
	 */
	public Uri getMusicURI (String id) {
		Uri r = null;
		try {
			if (id != null) {
				Uri uri;
				if (id.charAt (0) == 'I') uri = Audio.Media.INTERNAL_CONTENT_URI;
				else uri = Audio.Media.EXTERNAL_CONTENT_URI;
				r = ContentUris.withAppendedId (uri, Long.parseLong (id.substring (1)));
			}
		} catch (Exception e) {
			GizmootMgr.getMgr(null).logDiag (GizmootMgr.E_GDT_ERROR, "Problem getting music URI for media ID", id);
		}
		return r;
	}
	
	/**
	 * For E_GIT_PHOTO this returns the photo's content URI. For any other item type, the ID is
	 * taken as a prefixed album ID, and the result is a file URI of the album art path, or null
	 * when the album has no art.
	 */
	public Uri getPhotoURI (String id, int itemType) {
		Uri r = null;
		if (id != null) {
			Uri uri;
			if (itemType == GizmootMgr.E_GIT_PHOTO) {
				try {
					if (id.charAt (0) == 'I') uri = Images.Media.INTERNAL_CONTENT_URI;
					else uri = Images.Media.EXTERNAL_CONTENT_URI;
					r = ContentUris.withAppendedId (uri, Long.parseLong (id.substring (1)));
				} catch (Exception e) {
					GizmootMgr.getMgr(null).logDiag (GizmootMgr.E_GDT_ERROR, "Problem getting photo URI for media ID", id);
				}
			} else {
				if (id.charAt (0) == 'I') uri = Audio.Albums.INTERNAL_CONTENT_URI;
				else uri = Audio.Albums.EXTERNAL_CONTENT_URI;
				Cursor cur = GizmootMgr.getMgr(null).activity.getContentResolver().query (uri, new String[] { Audio.Albums._ID, Audio.Albums.ALBUM_ART }, 
					Audio.Albums._ID + "= ?", new String[] { id.substring (1) }, null);
				if (cur != null && cur.moveToFirst()) {
					String p = cur.getString (cur.getColumnIndex (Audio.Albums.ALBUM_ART));
					if (p != null) {
						File f = new File (p);
						if (f != null) r = Uri.fromFile (f);
					}
				}
				if (cur != null) cur.close();
			}
		}
		return r;
	}
	
	/**
	 * True only when an album row with this ID exists and its ALBUM_ART is not null. The ID passed
	 * in has no prefix; it is the raw ALBUM_ID from the song row. Exceptions give false.
	 */
	private boolean albumHasArtwork (String id, boolean internal) {
		boolean r = false;
		try {
			if (id != null) {
				Uri uri = (internal ? Audio.Albums.INTERNAL_CONTENT_URI : Audio.Albums.EXTERNAL_CONTENT_URI);
				Cursor cur = GizmootMgr.getMgr(null).activity.getContentResolver().query (uri, new String[] { Audio.Albums._ID, Audio.Albums.ALBUM_ART }, 
					Audio.Albums._ID + "= ?", new String[] { id }, null);
				if (cur != null && cur.moveToFirst()) {
					String p = cur.getString (cur.getColumnIndex (Audio.Albums.ALBUM_ART));
					if (p != null) r = true;
				}
				if (cur != null) cur.close();
			}
		} catch (Exception e) {e.printStackTrace();}
		return r;
	}
	
	/**
	 * Sends the bytes of a song, photo or album cover to the manager under E_GVT_MEDIA_FILE. The
	 * return value is the code of the final call, or E_RC_ERROR on a lookup or read failure or an
	 * unknown media type.
	 */
	public int readMedia (String id, int mediaType) {
		GizmootMgr mgr = GizmootMgr.getMgr(null);
		int rc = GizmootMgr.E_RC_ERROR;
		// The lock value is set to 1 here and back to 0 at the end of the method, whatever path is
		// taken in between.
		mgr.setValue (GizmootMgr.E_GVT_AMS_LOCK, null, 1, 0, 0);
		if (id != null && mgr.activity != null) {
			ContentResolver cr = mgr.activity.getContentResolver();
			if (cr != null) {
				if (mediaType == GizmootMgr.E_GMT_MUSIC) {
					Uri uri;
					if (id.charAt (0) == 'I') uri = Audio.Media.INTERNAL_CONTENT_URI;
					else uri = Audio.Media.EXTERNAL_CONTENT_URI;
					// The DATA column gives the file path on the device. The song row is found by
					// the number after the prefix.
					Cursor cur = cr.query (uri, new String[] { Audio.Media._ID, Audio.Media.DATA }, Audio.Media._ID + "= ?", new String[] { id.substring (1) }, null);
					if (cur != null && cur.moveToFirst()) {
						String s = cur.getString (cur.getColumnIndex (Audio.Media.DATA));
						if (s != null) {
							File f = new File (s);
							if (f.exists()) {
								InputStream is = null;
								try {
								    is = new FileInputStream (f);
								    // Reads the file in chunks of up to 10240 bytes. Each chunk is
								    // sent with flag 0 and the whole file size. For example, a
								    // 25000-byte file is sent as 10240, 10240 and 4520 bytes.
								    byte[] b = new byte [10240];
								    // The file length is narrowed to int and passed as the total
								    // size with every chunk.
								    int fnb = (int) f.length();
								    // Return codes of the chunk calls are ignored. Only the final
								    // call below sets rc.
								    for (int n = is.read (b); n != -1; n = is.read (b)) mgr.doOperationOnValue (GizmootMgr.E_GVT_MEDIA_FILE, 
								    	GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8 (id), b, 0, n, 0, fnb, 0, mediaType);
									// A call with no data and flag 1 marks the end of the file.
									rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_MEDIA_FILE, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8 (id), 
										null, 0, 0, 1, fnb, 0, mediaType);
									if (rc == GizmootMgr.E_RC_OK) mgr.logDiag (GizmootMgr.E_GDT_INFO, "Finished reading music file '%s' on device", s);
								} catch (IOException e) {
									mgr.logDiag (GizmootMgr.E_GDT_ERROR, "Problem reading music file '%s' on device", s);
									rc = GizmootMgr.E_RC_ERROR;
								} finally {
									// If closing the stream throws, rc becomes E_RC_ERROR even
									// when the reading succeeded.
									try {is.close();} catch (Exception e) {rc = GizmootMgr.E_RC_ERROR;}
								}
							} else mgr.logDiag (GizmootMgr.E_GDT_ERROR, "Music file '%s' doesn't exist on device", s);
						}
					} else mgr.logDiag (GizmootMgr.E_GDT_ERROR, "Music '%s' not found on device", id);
					if (cur != null) cur.close();
				} else if (mediaType == GizmootMgr.E_GMT_PHOTO) {
					Uri uri;
					if (id.charAt (0) == 'I') uri = Images.Media.INTERNAL_CONTENT_URI;
					else uri = Images.Media.EXTERNAL_CONTENT_URI;
					// Same flow as for music, using the images table.
					Cursor cur = cr.query (uri, new String[] { Images.Media._ID, Images.Media.DATA }, Images.Media._ID + "= ?", 
						new String[] { id.substring (1) }, null);
					if (cur != null && cur.moveToFirst()) {
						String s = cur.getString (cur.getColumnIndex (Images.Media.DATA));
						if (s != null) {
							File f = new File (s);
							if (f.exists()) {
								InputStream is = null;
								try {
								    is = new FileInputStream (f);
								    byte[] b = new byte [10240];
								    int fnb = (int) f.length();
								    for (int n = is.read (b); n != -1; n = is.read (b)) mgr.doOperationOnValue (GizmootMgr.E_GVT_MEDIA_FILE, 
								    	GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8 (id), b, 0, n, 0, fnb, 0, mediaType);
									rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_MEDIA_FILE, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8 (id), 
										null, 0, 0, 1, fnb, 0, mediaType);
									if (rc == GizmootMgr.E_RC_OK) mgr.logDiag (GizmootMgr.E_GDT_INFO, "Finished reading photo file '%s' on device", s);
								} catch (IOException e) {
									mgr.logDiag (GizmootMgr.E_GDT_ERROR, "Problem reading photo file '%s' on device", s);
									rc = GizmootMgr.E_RC_ERROR;
								} finally {
									try {is.close();} catch (Exception e) {rc = GizmootMgr.E_RC_ERROR;}
								}
							} else mgr.logDiag (GizmootMgr.E_GDT_ERROR, "Photo file '%s' doesn't exist on device", s);
						}
					} else mgr.logDiag (GizmootMgr.E_GDT_ERROR, "Photo '%s' not found on device", id);
					if (cur != null) cur.close();
				} else if (mediaType == GizmootMgr.E_GMT_MUSIC_COVER_ART) {
					Uri uri;
					if (id.charAt (0) == 'I') uri = Audio.Albums.INTERNAL_CONTENT_URI;
					else uri = Audio.Albums.EXTERNAL_CONTENT_URI;
					Cursor cur = cr.query (uri, new String[] { Audio.Albums._ID, Audio.Albums.ALBUM_ART }, Audio.Albums._ID + "= ?", 
						new String[] { id.substring (1) }, null);
					if (cur != null && cur.moveToFirst()) {
						String s = cur.getString (cur.getColumnIndex (Audio.Albums.ALBUM_ART));
						if (s != null) {
							// The cover is decoded and re-encoded as JPEG at quality 100, then
							// sent in one call with flag 1, so there are no separate chunks. An
							// undecodable file leaves rc as E_RC_ERROR without a log entry.
							Bitmap b = BitmapFactory.decodeFile (s);
							if (b != null) {
								ByteArrayOutputStream os = new ByteArrayOutputStream();
								b.compress (Bitmap.CompressFormat.JPEG, 100, os);
								byte[] ba = os.toByteArray();
								rc = mgr.doOperationOnValue (GizmootMgr.E_GVT_MEDIA_FILE, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8 (id), 
									ba, 0, ba.length, 1, ba.length, 0, mediaType);
								if (rc == GizmootMgr.E_RC_OK) mgr.logDiag (GizmootMgr.E_GDT_INFO, "Finished reading music cover art file '%s' on device", s);
							}
						}
					} else mgr.logDiag (GizmootMgr.E_GDT_ERROR, "Music album '%s' not found on device", id);
					if (cur != null) cur.close();
				}
			}
		}
		mgr.setValue (GizmootMgr.E_GVT_AMS_LOCK, null, 0, 0, 0);
		return rc;
	}
	
	/**
	 * Starts an asynchronous query and returns E_RC_BUSY. Results arrive later through
	 * queryCompleted. An unhandled item type, or a query that is already running, returns
	 * E_RC_ERROR and starts no thread.
	 */
	public int query (int itemType, String value) {
		GizmootMgr mgr = GizmootMgr.getMgr(null);
		int rc = GizmootMgr.E_RC_ERROR;
		mgr.setValue (GizmootMgr.E_GVT_AMS_LOCK, null, 1, 0, 1);
		if (queryInProgress) mgr.logDiag (GizmootMgr.E_GDT_ERROR, "Media query cannot be executed because another query is running", null);
		else {
			switch (itemType) {
			case GizmootMgr.E_GIT_PHOTO:
			case GizmootMgr.E_GIT_ALL_PHOTO_ALBUMS:
				// State is reset before the thread starts, because queryPhotos adds to queryIndex
				// and queryTotNrOfItems.
				queryItemType = itemType;
				queryValue = value;
				queryInProgress = true;
				queryIndex = 0;
				queryTotNrOfItems = 0;
				Thread pThread = new Thread (new Runnable() {
					public void run() {
						// Internal storage is queried first with last false, then external storage
						// with last true. Only the second pass posts the final result.
						queryPhotos (queryItemType, queryValue, true, false);
						queryPhotos (queryItemType, queryValue, false, true);
						queryInProgress = false;
					}
				});
				pThread.start();
				rc = GizmootMgr.E_RC_BUSY;
				break;
			case GizmootMgr.E_GIT_MUSIC:
			case GizmootMgr.E_GIT_ALL_ARTISTS:
			case GizmootMgr.E_GIT_ALL_MUSIC_ALBUMS:
			case GizmootMgr.E_GIT_ALL_SONGS:
			case GizmootMgr.E_GIT_ALL_MUSIC_GENRES:
			case GizmootMgr.E_GIT_ALL_PLAYLISTS:
			case GizmootMgr.E_GIT_SEARCH_MUSIC_ARTIST:
			case GizmootMgr.E_GIT_SEARCH_MUSIC_ALBUM:
			case GizmootMgr.E_GIT_SEARCH_MUSIC_SONG:
				queryItemType = itemType;
				queryValue = value;
				queryInProgress = true;
				queryIndex = 0;
				queryTotNrOfItems = 0;
				// Same two-pass worker as for photos, calling queryMusic.
				Thread mThread = new Thread (new Runnable() {
					public void run() {
						queryMusic (queryItemType, queryValue, true, false);
						queryMusic (queryItemType, queryValue, false, true);
						queryInProgress = false;
					}
				});
				mThread.start();
				rc = GizmootMgr.E_RC_BUSY;
				break;
			}
		}
		mgr.setValue (GizmootMgr.E_GVT_AMS_LOCK, null, 1, 0, 0);
		return rc;
	}
}
