package com.jalleza.gizmootlib;

import android.graphics.Bitmap;
import android.net.Uri;

// methods used during media scanning
interface GizmootMediaSystemDelegate {
    // Get the number of objects held in the locally stored media system
    int query(int sq, String query);

    // Return a specified item from the locally stored media system
    int readMedia(String query, int index);

    // Get a URI identifying the photo with the given ID
    Uri getPhotoURI(String photoID, int rotation);

    // Get thumbnail of photo with the given ID
    Bitmap getPhotoThumbnail(String photoID);

    // Get a URI identifying the music file with the given ID
    Uri getMusicURI(String songID);
}
