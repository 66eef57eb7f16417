package com.jalleza.gizmootlib;

import android.graphics.Bitmap;
import android.net.Uri;

// methods used during media scanning
interface GizmootMediaSystemDelegate {
    // Start a query of the locally stored media system for items of the given type
    int query(int itemType, String value);

    // Read the media file with the given ID from the locally stored media system
    int readMedia(String id, int mediaType);

    // Get a URI identifying the photo with the given ID
    Uri getPhotoURI(String photoID, int itemType);

    // Get thumbnail of photo with the given ID
    Bitmap getPhotoThumbnail(String photoID);

    // Get a URI identifying the music file with the given ID
    Uri getMusicURI(String songID);
}
