/*
 * Plays audio and video for GizmootMgr through an Android MediaPlayer, driven by doOperation calls
 * and a repeated doProcessing pass. doOp sorts each request by media type and op bitmask into
 * resume, pause, stop, seek, volume, mute or a new selection. A new selection stores a URI or URL,
 * builds a fresh player, and playMedia either restarts a paused player or prepares it
 * asynchronously so onPrepared can seek and start it. Playlist URLs are fetched on a separate
 * thread, which swaps in the parsed stream URL and sets a state that the next cyclic pass turns
 * into playback. Video waits in E_PS_PLAY_WAITING_FOR_SURFACE until setVideoSurface supplies a
 * surface, and show or hide requests made off the UI thread wait in flags for the cyclic pass.
 */
package com.jalleza.gizmootlib;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

//*********************************************************************
// Class that implements playback of local media
//*********************************************************************

public class LocalMediaPlayer implements GizmootPlayerDelegate, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * E_PS_PLAY_WAITING_FOR_URL holds while a playlist downloads, E_PS_PLAYLIST_URL marks a parsed
     * stream URL that doCyclicProcessing has yet to play, and E_PS_PLAY_WAITING_FOR_SURFACE marks
     * a video player with no surface attached yet.
     */
    protected enum eState {E_PS_IDLE,
        E_PS_PLAY_WAITING_FOR_URL,
        E_PS_PLAYLIST_URL,
        E_PS_PLAY_WAITING_FOR_SURFACE,
        E_PS_PLAYING,
        E_PS_PAUSED,
        E_PS_STOPPED};

    // Media player
    private MediaPlayer mediaPlayer = null;

    // State
    private LocalMediaPlayer.eState state = eState.E_PS_IDLE;

    // Current media
    private android.net.Uri mediaURI = null;
    /**
     * For each selection at most one of mediaURI and mediaURL is set: library media sets the URI
     * and clears the URL, online media does the reverse, and playMedia tries the URI first.
     */
    private String mediaURL = null;
    private String mediaMIMEtype =  null;
    /**
     * Set by createMediaPlayer and left unchanged by destroyMediaPlayer, so it still describes the
     * last player until a stop with a nonzero value or a new audio player clears it.
     */
    private boolean mediaIsVideo = false;

    // Video surface show/hide state
    private boolean showPending = false;
    /**
     * Set only when createMediaPlayer or destroyMediaPlayer run off the UI thread;
     * doCyclicProcessing clears them, handling the hide before the show and at most one per pass.
     */
    private boolean hidePending = false;

    // IP connectivity
    private boolean suspended = false;


    // Playback state
    private int playbackPosSec = 0;
    /**
     * Taken as given from the set-volume value and mapped to a gain by setVolume; mute is a
     * separate flag, so unmuting returns to the same level.
     */
    private int volume = 50;
    private boolean mute = false;
    /**
     * Top of the volume range and also the base of the logarithm in setVolume.
     */
    private final static int maxVolume = 100;

    //*********************************************************************
    // Listener callback
    //*********************************************************************
    // Called when media player prepared
    @Override
    public void onPrepared(MediaPlayer mp) {
        GizmootMgr gizmootMgr = GizmootMgr.getMgr(null);

        gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Starting to play media on local media player ...", null);

        // Reports the same state value that playMedia sends when it restarts a paused player.
        gizmootMgr.setValue(GizmootMgr.E_GVT_AMP_STATE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, 1);

        // Each selection gets a fresh MediaPlayer, so the stored volume and mute must be reapplied
        // to it here.
        setVolume();

        // Show any required video?
        if (this.mediaIsVideo && (gizmootMgr.controlDelegate != null)) {
            // The video size is known only once the player is prepared, so the control screen is
            // sized here and not in createMediaPlayer.
            gizmootMgr.controlDelegate.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }

        // Resume from the last known position
        if (this.playbackPosSec > 0) {
            // A nonzero position comes from cyclic sampling of an earlier player or from a
            // set-position request; it is moved back one second, so a recorded 42 s gives
            // seekTo(41000). New selections zero it first and start at the beginning.
            this.playbackPosSec--;
            mediaPlayer.seekTo(this.playbackPosSec * 1000);
        }
        // Play
        mediaPlayer.start();
    }

    // Called when media has completed playing
    @Override
    public void onCompletion(MediaPlayer mp) {
        GizmootMgr gizmootMgr = GizmootMgr.getMgr(null);

        gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Reached end of media on local media player", null);
        // A completed player restarts with start(), as a paused one does
        this.state = eState.E_PS_PAUSED;
        gizmootMgr.setValue(GizmootMgr.E_GVT_AMP_STATE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, 3);
    }

    // Called when an error occurs
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra){
        String errorText = null;
        GizmootMgr gizmootMgr = GizmootMgr.getMgr(null);

        // A dead media server is judged by what; other errors are named by extra, and any extra
        // not listed falls through to "unknown error".
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            errorText = "media player died";
        } else {
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    errorText = "network error";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    errorText = "bad media stream";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    errorText = "unsupported media type";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    errorText = "time out";
                    break;
            }
        }
        if (errorText == null) {
            errorText = "unknown error";
        }

        gizmootMgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem playing media on local media player '%s'", errorText);

        gizmootMgr.playError();

        gizmootMgr.setValue(GizmootMgr.E_GVT_AMP_STATE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, 3);

        // The player is released without hiding the surface, and the media fields stay set, so
        // resumeVideoPlayback can rebuild a player for the same selection.
        destroyMediaPlayer(false);

        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // afterwards.
        return true;
    }


    //*********************************************************************
    // Private methods
    //*********************************************************************

    private synchronized int resumePlayingVideo() {
        // Builds a new video player for the stored URI or URL and prepares it, and onPrepared then
        // resumes near playbackPosSec. If no surface is ready createMediaPlayer returns false,
        // this returns E_RC_ERROR, and setSurface starts playback later.
        int rc = GizmootMgr.E_RC_ERROR;

        if (createMediaPlayer(true)) {
            rc = this.playMedia(true);
        }

        return rc;
    }

    // Set local media player volume
    private synchronized void setVolume() {
        // With no player the value stays in the fields and onPrepared applies it; mute sends a
        // gain of 0 to both channels.
        if (mediaPlayer != null) {
            float vol = 0.0f;

            if (!this.mute) {
                // Logarithmic taper, where vol = 1 - ln(100 - v) / ln(100). For example, v=50
                // gives 1 - 3.91/4.61, about 0.15, and v=99 gives 1.0. v=100 is taken as v=99, so
                // full volume is 1.0.
                vol = 1.0f - (float) (Math.log(Math.max(1, maxVolume - volume)) / Math.log(maxVolume));
            }
            mediaPlayer.setVolume(vol, vol);
        }
    }

    // Set video surface for video playback
    private synchronized void setSurface(Surface vs, SurfaceHolder sh) {
        // Acts only while a video player waits for a surface; in any other state the surface is
        // ignored. playMedia then sets the data source and, since the state is not paused,
        // prepares asynchronously. If this fails the state stays waiting, so a later surface can
        // try again.
        if ((vs != null) && (this.state == eState.E_PS_PLAY_WAITING_FOR_SURFACE)) {
            if (this.mediaPlayer != null) {
                try {
                    this.mediaPlayer.setSurface(vs);
                    this.playMedia(true);
                }
                catch (Exception e) {
                    GizmootMgr gizmootMgr = GizmootMgr.getMgr(null);
                    gizmootMgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem setting video surface for local media player", null);
                }
            }
        }
    }

    // Start playing current media on local media player
    private synchronized int playMedia(boolean localFile) {
        // The flag decides whether a data source is set: true for a freshly built player, false
        // when resuming an existing one, since a player accepts a data source only in its idle
        // state.
        GizmootMgr gizmootMgr = GizmootMgr.getMgr(null);
        int rc = GizmootMgr.E_RC_ERROR;

            if (mediaPlayer != null) {
                try {
                    if (mediaURI != null) {
                        gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Playing currently selected local media on local media player ...", null);
                        if (localFile) {
                            mediaPlayer.setDataSource(gizmootMgr.activity, mediaURI);
                        }
                        // A paused player, or one that completed and so was marked paused,
                        // restarts with start(); any other player is prepared and onPrepared
                        // starts it.
                        if (this.state == eState.E_PS_PAUSED) {
                            gizmootMgr.setValue(GizmootMgr.E_GVT_AMP_STATE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, 1);
                            mediaPlayer.start();
                        } else {
                            mediaPlayer.prepareAsync();
                        }
                        // The state becomes E_PS_PLAYING before preparation finishes, which also
                        // ends the playlist branch in doCyclicProcessing.
                        this.state = eState.E_PS_PLAYING;
                        rc = GizmootMgr.E_RC_OK;
                    } else if (mediaURL != null) {
                        gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Playing currently selected media on local media player '%s' ...", mediaURL);
                        if (localFile) {
                            mediaPlayer.setDataSource(mediaURL);
                        }
                        if (this.state == eState.E_PS_PAUSED) {
                            gizmootMgr.setValue(GizmootMgr.E_GVT_AMP_STATE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, 1);
                            mediaPlayer.start();
                        } else {
                            mediaPlayer.prepareAsync();
                        }
                        this.state = eState.E_PS_PLAYING;
                        rc = GizmootMgr.E_RC_OK;
                    } else {
                        // With neither URI nor URL the result stays E_RC_ERROR and the state is
                        // unchanged.
                        gizmootMgr.logDiag(GizmootMgr.E_GDT_ERROR, "Media URI/URL undefined for local media player", null);
                    }
                } catch (Exception e) {
                    // Any exception leaves the state as it was and returns E_RC_ERROR.
                    gizmootMgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem playing media on local media player", null);
                    gizmootMgr.playError();
                }
            }
        return rc;
    }

    // Setup local media player
    private synchronized boolean createMediaPlayer(boolean video) {
        // Returns true only when the new player can be started at once: for audio always, for
        // video only when a surface was attached here. False for video means the state is now
        // waiting for a surface.
        GizmootMgr gizmootMgr = GizmootMgr.getMgr(null);
        boolean r = false;

        // The surface is hidden only when the previous player was video and the new one is audio,
        // so switching between videos keeps it shown.
        destroyMediaPlayer(!video);

        //Create media player
        mediaPlayer = new MediaPlayer();
        if (mediaPlayer != null) {

            gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Creating local media player ...", null);

            // Setup listeners
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);

            // Audio stream
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Video/audio
            mediaIsVideo = video;

            // Set video display
            if (mediaIsVideo) {

                if (gizmootMgr.controlDelegate != null) {
                    // The surface is fetched only on the UI thread; otherwise showPending makes
                    // the cyclic pass show it and hand it to setVideoSurface.
                    if (gizmootMgr.onUIThread()) {
                        Surface s = gizmootMgr.controlDelegate.getVideoSurface();
                        if (s != null) {
                            try {
                                mediaPlayer.setSurface(s);
                                gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Video surface is ready for video playback", null);
                                r = true;
                            } catch (Exception e) {
                                // A surface that cannot be attached is treated as absent, and the
                                // player waits for a new one.
                                gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Existing video surface cannot be reused ...", null);
                                s = null;
                            }
                        }
                        if (s == null)  {
                            gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Waiting for video surface to be ready for video playback ...", null);
                            state = eState.E_PS_PLAY_WAITING_FOR_SURFACE;
                        }
                    } else {
                        gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Showing video surface will be done later on UI thread ...", null);
                        this.showPending = true;
                        state = eState.E_PS_PLAY_WAITING_FOR_SURFACE;
                    }
                } else {
                    // Without a control delegate no surface can be fetched; playback waits until
                    // setVideoSurface supplies one.
                    gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Waiting for Control screen to start for video playback ...", null);
                    state = eState.E_PS_PLAY_WAITING_FOR_SURFACE;
                }
            } else {
                r = true;
            }
        }

        return r;
    }

    // Destroy local media player
    private synchronized void destroyMediaPlayer(boolean hideSurface) {
        // Stops, detaches the surface, resets and releases the player, then returns to E_PS_IDLE.
        // The selection fields and mediaIsVideo are kept, so a later resume can rebuild a player
        // for the same media.
        GizmootMgr gizmootMgr = GizmootMgr.getMgr(null);
        if (mediaPlayer != null) {
            gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Destroying local media player ...", null);

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.setSurface(null);
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            this.state = eState.E_PS_IDLE;

            if (hideSurface && mediaIsVideo && (gizmootMgr.controlDelegate != null)) {
                if (gizmootMgr.onUIThread()) {
                    gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Hiding video surface ...", null);
                    gizmootMgr.controlDelegate.showVideo(false);
                } else {
                    gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Hiding video surface will be done later on UI thread ...", null);
                    this.hidePending = true;
                }
            }
        }
    }

    // Cyclic processing
    private synchronized void doCyclicProcessing() {
        // Each pass does one job: start a parsed playlist stream, carry out a deferred hide or
        // show, or else sample position and report volume and mute.
        GizmootMgr gizmootMgr = GizmootMgr.getMgr(null);

        if (this.state == eState.E_PS_PLAYLIST_URL) {
            gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Playing playlist URL '%s' on local media player ...", this.mediaURL);
            // Playlist streams are always played as audio.
            if (createMediaPlayer(false)) {
                this.playMedia(true);
            }
        } else {
            // A hide asked for off the UI thread follows a player's destruction, so it runs
            // without one
            if ((mediaPlayer != null) || this.hidePending) {
                // On a pass that runs a hide or show, no position, volume or mute is reported.
                if (this.hidePending) {
                    if (gizmootMgr.controlDelegate != null) {
                        gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Hiding video surface on UI thread ...", null);
                        gizmootMgr.controlDelegate.showVideo(false);
                    }
                    this.hidePending = false;
                } else if (this.showPending) {
                    if (gizmootMgr.controlDelegate != null) {
                        gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Showing video surface on UI thread ...", null);
                        gizmootMgr.controlDelegate.showVideo(true);
                        // setVideoSurface acts only because createMediaPlayer left the state
                        // waiting for a surface when it set showPending.
                        this.setVideoSurface(gizmootMgr.controlDelegate.getVideoSurface(), gizmootMgr.controlDelegate.getVideoSurfaceHolder());
                    }
                    this.showPending = false;
                } else {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            // Sampled in whole seconds, so 61500 ms gives 61; onPrepared resumes
                            // from this value if a player is rebuilt.
                            this.playbackPosSec = mediaPlayer.getCurrentPosition() / 1000;
                            gizmootMgr.setValue(GizmootMgr.E_GVT_AMP_POSITION, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, this.playbackPosSec);
                        }
                    } catch (IllegalStateException e) {
                        // A player in a state that rejects these calls is logged with a stack
                        // trace, and volume and mute are still reported.
                        e.printStackTrace();
                    }

                    // Volume and mute are reported on every such pass, playing or not.
                    gizmootMgr.setValue(GizmootMgr.E_GVT_AMP_VOLUME_LEVEL, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, this.volume);
                    gizmootMgr.setValue(GizmootMgr.E_GVT_AMP_MUTE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, this.mute ? 1 : 0);
                }
            }
        }
    }

    // Parse a .pls playlist download and extract the media URL
    private String parsePLS(String xml) {
        // Returns the trimmed text after the first '=' on the first line starting with "File", so
        // "File1= stream.mp3 \r" gives "stream.mp3"; trimming also removes the carriage return
        // left by splitting CRLF text on "\n". Returns null if no such line holds an '='.
        String[] fields = xml.split("\n");
        String r = null;
        String prefix = "File";

        for (int i=0; (i<fields.length) && (r == null); i++) {
            if (fields[i].startsWith(prefix)) {
                int delPos = fields[i].indexOf('=');
                if (delPos != -1) {
                    r = fields[i].substring(delPos + 1).trim();
                }
            }
        }
        return r;
    }

    // Parse a .m3u playlist download and extract media URL
    private String parseM3U(String xml) {
        // Returns the first line that does not start with "#EXT" and is not blank after trimming,
        // so "#EXTM3U\n#EXTINF:-1,Name\nstream.mp3\n" gives "stream.mp3"; null if there is none.
        String[] fields = xml.split("\n");
        String r = null;

        for (int i=0; (i<fields.length) && (r == null); i++) {
            if (!fields[i].startsWith("#EXT")) {
                r = fields[i].trim();
                if (r.length() == 0) {
                    r = null;
                }
            }
        }
        return r;
    }

    // Download URL of a playlist file for later playback
    private void downloadPlaylist(String url, String MIME) {
        // Runs on the thread started by doOp and holds no object lock during network I/O, so doOp
        // and the cyclic pass are not blocked while it waits.
        GizmootMgr gizmootMgr = GizmootMgr.getMgr(null);

        if ((url != null) && (MIME != null)) {
            HttpURLConnection urlConnection = null;

            try {
                URL u = new URL(url);
                urlConnection = (HttpURLConnection) u.openConnection();
                // Connecting and each read give up after 3 seconds, and either ends in the
                // IOException branch.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(3000);

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                ByteArrayBuffer out = new ByteArrayBuffer(1024);
                byte[] buffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = in.read(buffer)) != -1) {
                    out.append(buffer, 0, bytesRead);
                }
                in.close();

                // For any other MIME type the playlist URL set by doOp is kept, and that URL is
                // then handed to the player as media.
                String parsedURL = url;
                if (MIME.compareTo("audio/x-scpls") == 0) {
                    // The bytes are decoded with the platform default charset.
                    parsedURL = parsePLS((new String(out.toByteArray(), 0, out.length())));
                } else if (MIME.compareTo("audio/x-mpegurl") == 0) {
                    parsedURL = parseM3U((new String(out.toByteArray(), 0, out.length())));
                }

                // A stop or another selection during the download leaves this playlist unused. The
                // object lock keeps doOp from changing the selection meanwhile; the manager is
                // told only once it is released.
                synchronized (this) {
                    if ((this.state != eState.E_PS_PLAY_WAITING_FOR_URL) || !url.equals(this.mediaURL)) {
                        return;
                    }
                    // mediaURL now names the stream itself rather than the playlist.
                    this.mediaURL = parsedURL;
                    // doCyclicProcessing picks the state up.
                    this.state = (parsedURL != null) ? eState.E_PS_PLAYLIST_URL : eState.E_PS_IDLE;
                }

                if (parsedURL != null) {
                    gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Parsed URL '%s' from playlist file, will be played later ...", parsedURL);
                } else {
                    gizmootMgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem parsing URL from playlist", null);
                    gizmootMgr.playError();
                }
            }
            catch (IOException e) {
                gizmootMgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem downloading '%s'", url);
                // The same staleness check as on success: a superseded download only logs, while a
                // wanted one returns to idle and signals the error.
                boolean wanted;
                synchronized (this) {
                    wanted = (this.state == eState.E_PS_PLAY_WAITING_FOR_URL) && url.equals(this.mediaURL);
                    if (wanted) {
                        this.state = eState.E_PS_IDLE;
                    }
                }
                if (wanted) {
                    gizmootMgr.playError();
                }
            }
            finally {
                // Runs on every path, including the early return for a stale download.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    // Process operation on local media player
    private synchronized int doOp(int eMediaType, int opBitmask, String url, String MIMEtype, int iValue) {
        // Photos and web pages are accepted with E_RC_OK and no action. An unlisted type with a
        // URL is an error; without a URL it is treated as audio, so pause, stop, volume and
        // similar controls still work. Only music and radio with a PLS or M3U MIME type count as
        // playlists.
        GizmootMgr gizmootMgr = GizmootMgr.getMgr(null);
        boolean audio = false;
        boolean video = false;
        boolean playlist = false;
        int rc = GizmootMgr.E_RC_OK;

        switch (eMediaType) {
            case GizmootMgr.E_GMT_PHOTO:
            case GizmootMgr.E_GMT_WEB_PAGE:
                break;
            // Audio, possibly a playlist
            case GizmootMgr.E_GMT_MUSIC:
            case GizmootMgr.E_GMT_RADIO_STATION:
                audio = true;
                if (MIMEtype != null) {
                    if ((MIMEtype.compareTo("audio/x-scpls") == 0) || (MIMEtype.compareTo("audio/x-mpegurl") == 0)) {
                        playlist = true;
                    } else {
                        playlist = false;
                    }
                }
                break;
            case GizmootMgr.E_GMT_PODCAST:
                audio = true;
                break;
            // Video
            case GizmootMgr.E_GMT_MOVIE:
            case GizmootMgr.E_GMT_TV_STATION:
            case GizmootMgr.E_GMT_VODCAST:
                video = true;
                break;
            default:
                if (url != null) {
                    gizmootMgr.logDiag(GizmootMgr.E_GDT_ERROR, "Unsupported action for local media player for '%s'", url);
                    rc = GizmootMgr.E_RC_ERROR;
                } else {
                    audio = true;
                }
                break;
        }

        // Play without a URL resumes; requests with none of play, previous or next are controls,
        // where the first set bit among pause, stop, position, volume and mute wins; any other
        // request needs a URL and makes a new selection, so previous or next without a URL is an
        // error.
        if ((rc == GizmootMgr.E_RC_OK) && (audio || video)) {
            if (((opBitmask & GizmootMgr.GOB_PLAY) != 0) && (url == null)) {

                //Resume playing selected media
                if (mediaPlayer != null) {
                    // With no player nothing happens and E_RC_OK is still returned.
                    gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Resuming playback on local media player ...", null);
                    rc = this.playMedia(false);
                }

            } else if (((opBitmask & GizmootMgr.GOB_PLAY) == 0) && ((opBitmask & GizmootMgr.GOB_PREV) == 0) && ((opBitmask & GizmootMgr.GOB_NEXT) == 0)) {

                if ((opBitmask & GizmootMgr.GOB_PAUSE) != 0) {
                    //Pause
                    if (mediaPlayer != null) {
                        gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Pausing playback on local media player ...", null);
                        mediaPlayer.pause();
                        this.state = eState.E_PS_PAUSED;

                        //Force pause status update
                        rc = gizmootMgr.setValue(GizmootMgr.E_GVT_AMP_STATE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, 2);
                    }
                } else if ((opBitmask & GizmootMgr.GOB_STOP) != 0) {
                    //Stop
                    if (mediaPlayer != null) {
                        // A nonzero value drops the player and the whole selection; zero rewinds
                        // and pauses a playing player, keeping it so play restarts from the start
                        // via start(). Either way the state value 3 is sent.
                        if (iValue != 0) {
                            // Destroy media player
                            destroyMediaPlayer(true);
                            this.mediaURI = null;
                            this.mediaURL = null;
                            this.mediaMIMEtype = null;
                            this.mediaIsVideo = false;
                            this.playbackPosSec = 0;
                            this.state = eState.E_PS_IDLE;
                        } else {
                            if (mediaPlayer.isPlaying()) {
                                gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Stopping playback on local media player ...", null);
                                this.playbackPosSec = 0;
                                mediaPlayer.seekTo(this.playbackPosSec);
                                mediaPlayer.pause();
                                this.state = eState.E_PS_PAUSED;
                            }
                        }

                        //Force status update
                        rc = gizmootMgr.setValue(GizmootMgr.E_GVT_AMP_STATE, null, GizmootMgr.E_GMDT_LOCAL_PLAYER, 0, 3);
                    }
                } else if ((opBitmask & GizmootMgr.GOB_SET_POSITION) != 0) {
                    //Set playback position
                    if (mediaPlayer != null) {
                        // The value is in seconds, so 90 gives seekTo(90000), and it is stored so
                        // a rebuilt player resumes at 89 s.
                        this.playbackPosSec = iValue;
                        mediaPlayer.seekTo(this.playbackPosSec * 1000);
                    }
                } else if ((opBitmask & GizmootMgr.GOB_SET_VOLUME) != 0) {  //Set volume
                    gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Setting audio volume on local media player ...", null);
                    // Stored even without a player, in which case onPrepared applies it to the
                    // next one.
                    this.volume = iValue;
                    setVolume();
                } else if ((opBitmask & GizmootMgr.GOB_MUTE) != 0) {  //Mute
                    gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Muting audio volume on local media player ...", null);
                    // Each mute request toggles the flag; the value is ignored.
                    this.mute = !this.mute;
                    setVolume();
                } else {
                    gizmootMgr.logDiag(GizmootMgr.E_GDT_ERROR, "Unsupported action for local media player", null);
                    rc = GizmootMgr.E_RC_ERROR;
                }
            } else if (url != null) {
                // Playing specified media

                //Local media?
                if (gizmootMgr.mediaURLIsLocal(url)) {
                    gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Playing local media '%s' on local media player ...", url);
                    // Only audio can be played from the local library; local video ends in the
                    // error branch.
                    if (audio && (GizmootMgr.localMediaSystem != null)) {
                        String id = gizmootMgr.getMediaID(url);
                        if (id != null) {
                            android.net.Uri newURI = GizmootMgr.localMediaSystem.getMusicURI(id);
                            if (newURI != null) {
                                this.mediaURI = newURI;
                                this.mediaURL = null;
                                this.mediaMIMEtype = MIMEtype;
                                // Zeroed so onPrepared starts the new media at the beginning.
                                this.playbackPosSec = 0;

                                //Create and start player
                                if (createMediaPlayer(video)) {
                                    this.playMedia(true);
                                }
                            } else {
                                gizmootMgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem getting media URI for ID '%s'", id);
                                rc = GizmootMgr.E_RC_ERROR;
                            }
                        } else {
                            gizmootMgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem parsing media ID from '%s'", url);
                            rc = GizmootMgr.E_RC_ERROR;
                        }
                    } else {
                        gizmootMgr.logDiag(GizmootMgr.E_GDT_ERROR, "Not possible to play local media on local media player", null);
                        rc = GizmootMgr.E_RC_ERROR;
                    }
                } else if (!this.suspended) {
                    //Online media ...
                    this.mediaURI = null;
                    // Suspension blocks only online media; local media and controls still work.
                    this.mediaURL = url;
                    this.mediaMIMEtype = MIMEtype;
                    this.playbackPosSec = 0;


                    if (playlist) {
                        gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Fetching playlist '%s' for later playback on local media player ...", url);
                        // This state marks the selection that the download thread must still match
                        // when it finishes; any current player keeps running until the cyclic pass
                        // replaces it.
                        this.state = eState.E_PS_PLAY_WAITING_FOR_URL;

                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                // The fields are read when the thread runs; the check after the
                                // download compares mediaURL again, so a fetch for a superseded
                                // selection is discarded.
                                downloadPlaylist(mediaURL, mediaMIMEtype);
                            }
                        });
                        t.start();
                    } else {
                        gizmootMgr.logDiag(GizmootMgr.E_GDT_INFO, "Playing '%s' on local media player ...", url);
                        if (createMediaPlayer(video)) {
                            this.playMedia(true);
                        }
                    }

                } else {
                    //Suspended
                    gizmootMgr.logDiag(GizmootMgr.E_GDT_ERROR, "Cannot play media '%s' without an IP connection", url);
                    rc = GizmootMgr.E_RC_ERROR;
                }
            } else {
                gizmootMgr.logDiag(GizmootMgr.E_GDT_ERROR, "No URL supplied for local media player play operation", null);
                rc = GizmootMgr.E_RC_ERROR;
            }
        }

        return rc;
    }




    //*********************************************************************
    // GizmootPlayerDelegate implementation
    //*********************************************************************

    // Perform audio/video
    @Override
    public int doOperation(int eMediaType, int opBitmask, String url, String MIMEtype, int iValue) {
        return doOp(eMediaType, opBitmask, url, MIMEtype, iValue);

    }

    // Checks if a given media type can be played on local media player
    @Override
    public boolean canPlay(int mediaType, String MIMEtype) {
        // Photos and web pages report true though doOp takes no action for them. Video types are
        // playable unless their MIME type is one of the four listed, and a null MIME type counts
        // as playable.
        boolean r = false;

        switch (mediaType) {
            case GizmootMgr.E_GMT_PHOTO:
                r = true;
                break;
            case GizmootMgr.E_GMT_MUSIC:
            case GizmootMgr.E_GMT_RADIO_STATION:
            case GizmootMgr.E_GMT_PODCAST:
                r = true;
                break;
            case GizmootMgr.E_GMT_MOVIE:
            case GizmootMgr.E_GMT_TV_STATION:
            case GizmootMgr.E_GMT_VODCAST:
                r = true;
                if (MIMEtype != null) {
                    if ((MIMEtype.compareTo("video/quicktime") == 0) || (MIMEtype.compareTo("video/avi") == 0) || (MIMEtype.compareTo("video/msvideo") == 0) || (MIMEtype.compareTo("video/x-msvideo") == 0)) {
                        r = false;
                    }
                }
                break;
            case GizmootMgr.E_GMT_WEB_PAGE:
                r = true;
                break;
            default:
                r = false;
                break;
        }

        return r;
    }

    @Override
    public boolean waitingForVideoSurface() {
        // True means a later setVideoSurface call will attach the surface and start playback.
        return (this.state == eState.E_PS_PLAY_WAITING_FOR_SURFACE);

    }

    @Override
    public void setVideoSurface(Surface vs, SurfaceHolder sh) {
        // The holder is passed on, but setSurface uses only the Surface.
        setSurface(vs, sh);
    }

    @Override
    public boolean playingVideo() {
        // Stays true after the player is destroyed, until a stop with a nonzero value or a new
        // audio player.
        return this.mediaIsVideo;
    }

    @Override
    public int resumeVideoPlayback() {
        // Returns E_RC_ERROR while no surface is ready; playback then starts when setVideoSurface
        // supplies one.
        return resumePlayingVideo();
    }

    @Override
    public void suspend(boolean suspend) {
        // Only later online play requests are refused; current playback continues.
        this.suspended = suspend;
    }

    @Override
    public void doProcessing() {
        doCyclicProcessing();
    }

    @Override
    public void cleanup(boolean hideSurface) {
        // Releases the player but keeps the selection, so resumeVideoPlayback can rebuild it.
        destroyMediaPlayer(hideSurface);
    }
}
