/*
 * Contract for a playback control overlay: showing and hiding it, tracking and progress of the
 * seek bar, attaching it to a view and to an Android MediaPlayerControl, and callbacks for shown,
 * hidden, seek, pause and resume events.
 */
package com.mm.live.player.ijkmedia;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController {
    interface OnShownListener {
        void onShown();
    }

    interface OnHiddenListener {
        void onHidden();
    }

    interface OnSeekListener {
        /**
         * pos is a long position.
         */
        void onSeek(long pos);
    }

    interface OnPauseListener {
        void onParse();
    }

    interface OnResumeListener {
        void onResume();
    }

    void showForever();

    void showOnce(View anchor);

    void setEnabled(boolean enabled);

    boolean isShowing();

    boolean isTracking();

    void startTracking();

    void stopTracking();

    void setTrackingProgress(int progress);

    /**
     * timeout sets how long the overlay stays visible once shown.
     */
    void show(int timeout);

    void show();

    void hide();

    void setAnchorView(View view);

    void setMediaPlayer(MediaController.MediaPlayerControl player);

    void setOnShownListener(OnShownListener l);

    void setOnHiddenListener(OnHiddenListener l);

    void setOnSeekListener(OnSeekListener l);

    void setOnPauseListener(OnPauseListener l);

    void setOnResumeListener(OnResumeListener l);
}
