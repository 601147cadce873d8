/*
 * Drives CatchUpMediaController under Robolectric with a stub player and records the shown, hidden
 * and seek callbacks as strings in mEvents. The tests check the order of those callbacks and the
 * controller's visible state: a view passed to showOnce() appears only while the controls show,
 * and a seek chosen while tracking is applied when tracking stops. Main-looper time is advanced by
 * hand so that delayed hiding can be checked.
 */
package com.mm.live.player.catchup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CatchUpMediaControllerTest {
    private Activity mActivity;
    private CatchUpMediaController mController;
    private Player mPlayer = new Player();
    private List<String> mEvents = new ArrayList<>();

    /**
     * A stub that plays a 60 s program from 1000 ms; only seekTo changes position, so a test can
     * read back where the controller sought.
     */
    private static class Player implements MediaController.MediaPlayerControl {
        int position = 1000;

        public void start() {
        }

        public void pause() {
        }

        public int getDuration() {
            return 60000;
        }

        public int getCurrentPosition() {
            return position;
        }

        public void seekTo(int pos) {
            position = pos;
        }

        public boolean isPlaying() {
            return true;
        }

        public int getBufferPercentage() {
            return 0;
        }

        public boolean canPause() {
            return true;
        }

        public boolean canSeekBackward() {
            return true;
        }

        public boolean canSeekForward() {
            return true;
        }

        public int getAudioSessionId() {
            return 0;
        }
    }

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout anchor = new FrameLayout(mActivity);
        mActivity.setContentView(anchor);
        mController = new CatchUpMediaController(mActivity);
        mController.setAnchorView(anchor);
        mController.setMediaPlayer(mPlayer);
        // Each callback appends one entry, so mEvents.toString() shows the callbacks in the order
        // they fired.
        mController.setOnShownListener(() -> mEvents.add("shown"));
        mController.setOnHiddenListener(() -> mEvents.add("hidden"));
        mController.setOnSeekListener(pos -> mEvents.add("seek " + pos));
    }

    @Test
    public void showOnceViewIsHiddenWithControls() {
        // The view starts GONE; the test expects showOnce() to make it VISIBLE with the controls
        // and hide() to return it to GONE.
        View view = new View(mActivity);
        view.setVisibility(View.GONE);

        mController.showOnce(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(mController.isShowing());

        mController.hide();
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(mController.isShowing());
        assertEquals("[shown, hidden]", mEvents.toString());
    }

    @Test
    public void stopTrackingSeeksToTrackedPosition() {
        mController.show();
        mController.startTracking();
        // Ten seconds of main-looper time pass while tracking, and the test expects the controls
        // to stay shown throughout.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(mController.isTracking());
        assertTrue(mController.isShowing());

        // Setting the tracking progress alone does not seek; the seek to 5000 is expected only
        // when stopTracking() runs.
        mController.setTrackingProgress(5000);
        mController.stopTracking();
        assertFalse(mController.isTracking());
        assertEquals(5000, mPlayer.position);
        // Once tracking has stopped, another ten seconds are expected to hide the controls, which
        // adds "hidden" after the seek.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(mController.isShowing());
        assertEquals("[shown, seek 5000, hidden]", mEvents.toString());
    }
}
