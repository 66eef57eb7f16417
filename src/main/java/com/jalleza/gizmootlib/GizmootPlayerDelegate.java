package com.jalleza.gizmootlib;

import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Interface to a media player driven by operation codes passed to doOperation.
 */
interface GizmootPlayerDelegate {
    // Suspend or resume the player
    void suspend(boolean suspend);

    // Do any processing of playback that is needed
    void doProcessing();

    // Run the supplied operation and return a result code
    int doOperation(int mediaType, int opBitmask, String url, String MIMEType, int value);

    // Clean up and release the player
    void cleanup(boolean hideSurface);

    // Tell if the player can play files of the given type
    boolean canPlay(int mediaType, String MIMEType);

    // Is the video display set to playing
    boolean playingVideo();

    // Set the surface to display video on
    void setVideoSurface(Surface s, SurfaceHolder h);

    // Returns true if the video player is waiting for a surface
    boolean waitingForVideoSurface();

    // Resume video playback where left off when video playing was stopped for some reason
    int resumeVideoPlayback();
}
