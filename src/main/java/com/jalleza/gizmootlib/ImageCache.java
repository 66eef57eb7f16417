package com.jalleza.gizmootlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

/**
 ** A class containing the Gizmootlib local image download cache
 **/

public class ImageCache {
    /**
     * urlArray and imageArray are parallel lists with the most recently used image at index 0 and
     * the oldest at the end.
     */
    private ArrayList<String> urlArray = null;
    private ArrayList<Bitmap> imageArray = null;
    private int maxNrOfImages = 0;
    private int reqWidth = 0;
    private int reqHeight = 0;
    private String lastFailedUrl = null;

    protected ImageCache() {
        urlArray = new ArrayList<>();
        imageArray = new ArrayList<>();
        maxNrOfImages = GizmootMgr.getMgr(null).getImageCacheSize();
        if (maxNrOfImages <= 0) {
            // Used when the manager reports zero or a negative cache size.
            maxNrOfImages = 5;  // default to a reasonable value
        }
        lastFailedUrl = null;
    }

    private void imageDownloadFailed(String url) {
        GizmootMgr.getMgr(null).logDiag(GizmootMgr.E_GDT_ERROR, "Problem fetching image '%s'", (url != null) ? url : "");
        // Only one failed URL is kept, so a retry of it is skipped until a different URL fails.
        lastFailedUrl = url;
    }

    private Bitmap findImageForURL(String url) {
        Bitmap image = null;
        synchronized (this) {
            int n = urlArray.size();
            // The loop stops at the first match, so a duplicate URL further down is never
            // returned.
            for (int i = 0; (i < n) && (image == null); i++) {
                String s = urlArray.get(i);
                if (url.compareTo(s) == 0) {
                    image = imageArray.get(i);
                    // A hit is moved to the front of both lists together, which keeps recently
                    // used images furthest from eviction.
                    if (i > 0) {
                        // move the found image to the start of the list
                        urlArray.remove(i);
                        urlArray.add(0, url);
                        imageArray.remove(i);
                        imageArray.add(0, image);
                    }
                }
            }
        }
        return image;
    }

    // Get the cached image for the supplied URL, and start downloading it if not already in the cache
    protected Bitmap getImageForURL(String url, int w, int h) {
        Bitmap image = null;
        if (url != null) {
            image = findImageForURL(url);
            if (image == null) {
                // if the image isn't found, try to download it from the URL supplied ...
                // (but avoid a repeat attempt to download an image that just failed)
                if ((lastFailedUrl == null) || (lastFailedUrl.compareTo(url) != 0)) {
                    if (!GizmootMgr.getMgr(null).fetchImageForURL(url, w, h, GizmootMgr.E_GMT_PHOTO)) {
                        imageDownloadFailed(url);
                    } else {
                        // The requested size is stored for the next imageRead, so the size of the
                        // most recent request is the one applied.
                        reqWidth = w;
                        reqHeight = h;
                    }
                }
            }
        }
        return image;
    }

    private void removeOldestImage() {
        int n = urlArray.size();
        // Drops one entry only when the cache is already over its limit.
        if ((maxNrOfImages > 0) && (n > maxNrOfImages)) {
            int i = n - 1;
            String s = urlArray.get(i);
            if (s != null) {
                GizmootMgr.getMgr(null).logDiag(GizmootMgr.E_GDT_ERROR, "Removing oldest image '%s' from cache", s);
                imageArray.remove(i);
                urlArray.remove(i);
            }
        }
    }

    // this is a callback from the manager with the results of an image file download
    protected void imageRead(String url, byte[] data) {
        GizmootMgr mgr = GizmootMgr.getMgr(null);
        if (url != null) {
            boolean ok = false;
            if (data != null) {
                try {
                    // first check that the data can be decoded and check its size
                    BitmapFactory.Options bfo = new BitmapFactory.Options();
                    if ((reqWidth > 0) && (reqHeight > 0)) {
                        int iss = 1;
                        bfo.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, bfo);
                        int bw = bfo.outWidth;
                        int bh = bfo.outHeight;
                        if ((bh > reqHeight) || (bw > reqWidth)) {
                            // reduce the bitmap size to save memory
                            if (bw > bh) {
                                // scale according to the smaller of the two sides
                                iss = Math.round((float) bh / (float) reqHeight);
                            } else {
                                iss = Math.round((float) bw / (float) reqWidth);
                            }
                        }
                        bfo.inSampleSize = iss;
                        bfo.inJustDecodeBounds = false;
                    }
                    Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, bfo);
                    if (b != null) {
                        // image fetched successfully, so add the image to the head of the artwork array
                        removeOldestImage();
                        imageArray.add(0, b);
                        urlArray.add(0, url);
                        ok = true;
                    } else {
                        mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Cannot convert image bytes from '%s' into a bitmap", url);
                    }
                } catch (OutOfMemoryError e) {
                    mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Not enough memory to store downloaded image bitmap '%s'", url);
                    removeOldestImage();
                    // After running out of memory the limit drops by one, never below 1, and the
                    // manager stores it for later sessions.
                    if (maxNrOfImages > 1) {
                        // reduce the size of the cache for future downloads
                        mgr.logDiag(GizmootMgr.E_GDT_INFO, "Reducing image cache size ...", null);
                        maxNrOfImages--;
                        mgr.setImageCacheSize(maxNrOfImages);
                        // The decoded image is not cached here, yet the download is not recorded
                        // as failed, so the same URL can be fetched again.
                        ok = true;
                    }
                }
            }
            if (!ok) {
                imageDownloadFailed(url);
            }
        }
    }
}
