package com.jalleza.gizmootlib;

import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Callbacks to whichever screen is active.
 */
interface GizmootControlDelegate {
    // called to enable the add to favorites option
    void enableAddToFavorites(boolean enabled);
    // called to display the contents of the system, file, or folder text box in the currently active screen
    void setText(String text, boolean visible);
    // called to set the name of the currently connected system
    void setSystemName(String name, boolean rendererIsLocalPlayer);
    // called when there is no system currently connected
    void noSystemSelected();
    // called to set the position/duration in the currently active screen
    void setPositionDuration(int position, int duration, boolean allowPositionChanges);
    // called to set the volume in the currently active screen
    void setVolume(int volume, boolean visible);
    // called to set the available operations in the currently active screen
    void setOps(int ops, int itemType, boolean playing);
    // called to display/refresh the web page in the currently active screen
    void setWebPage(String url, boolean visible);
    // get the video surface to display video on in the currently active screen
    Surface getVideoSurface();
    // get the video surface to display video on as a SurfaceHolder
    SurfaceHolder getVideoSurfaceHolder();
    // called when the video is about to be shown or is finished
    void showVideo(boolean show);
    // called to set the dimensions of the next video to be displayed
    void setVideoSize(int width, int height);
    // display the supplied picture in the currently active screen
    void setArtwork(String url, int itemType, boolean visible);
    // called when something is busy and the user should wait
    void setBusyState(boolean busy);
}
