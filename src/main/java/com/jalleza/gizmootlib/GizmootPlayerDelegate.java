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
    int doOperation(int operation, int position, String dataText, String optionalText, int optionalValue);

    // Clean up and release the player
    void cleanup(boolean sysLost);

    // Tell if the player can play files of the given type
    boolean canPlay(int cat, String mT);

    // Is the video display set to playing
    boolean playingVideo();

    // Set the surface to display video on
    void setVideoSurface(Surface s, SurfaceHolder h);

    // Returns true if the video player is waiting for a surface
    boolean waitingForVideoSurface();

    // Resume video playback where left off when video playing was stopped for some reason
    int resumeVideoPlayback();
}
