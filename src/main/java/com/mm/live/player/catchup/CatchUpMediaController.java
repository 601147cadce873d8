package com.mm.live.player.catchup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;

import androidx.annotation.NonNull;

import com.mm.live.player.ijkmedia.IMediaController;

import java.util.ArrayList;

public class CatchUpMediaController extends MediaController implements IMediaController
{
    private OnShownListener mOnShownListener;
    private OnHiddenListener mOnHiddenListener;
    private OnSeekListener mOnSeekListener;
    private OnPauseListener mOnPauseListener;
    private OnResumeListener mOnResumeListener;

    private MediaPlayerControl mPlayer;
    private boolean mIsTracking;
    private int mTrackingProgress;

    public CatchUpMediaController(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Every constructor ends here, so setup added to initView runs after the platform
        // controller is built.
        initView(context);
    }

    public CatchUpMediaController(Context context, boolean useFastForward)
    {
        super(context, useFastForward);
        initView(context);
    }

    public CatchUpMediaController(Context ctx)
    {
        super(ctx);
        initView(ctx);
    }

    private void initView(Context context)
    {

    }

    @Override
    public void showForever()
    {
        show(0);
    }

    @Override
    public void show(int timeout)
    {
        boolean wasShowing = isShowing();
        // The platform's show(0) keeps a fade-out that an earlier show() posted; a timeout that
        // never comes in practice replaces it, so the controls stay until hide().
        super.show(timeout == 0 ? Integer.MAX_VALUE : timeout);
        if (!wasShowing && isShowing() && mOnShownListener != null)
        {
            mOnShownListener.onShown();
        }
    }

    @Override
    public void hide()
    {
        boolean wasShowing = isShowing();
        super.hide();
        // Views given to showOnce are shown for one showing of the controls only.
        for (View view : mShowOnceArray)
        {
            view.setVisibility(View.GONE);
        }
        mShowOnceArray.clear();
        if (wasShowing && mOnHiddenListener != null)
        {
            mOnHiddenListener.onHidden();
        }
    }

    /**
     * The controller's own pause button and seek bar go through this wrapper, so the pause,
     * resume and seek listeners hear them too.
     */
    @Override
    public void setMediaPlayer(final MediaPlayerControl player)
    {
        mPlayer = new MediaPlayerControl()
        {
            @Override
            public void start()
            {
                player.start();
                if (mOnResumeListener != null)
                {
                    mOnResumeListener.onResume();
                }
            }

            @Override
            public void pause()
            {
                player.pause();
                if (mOnPauseListener != null)
                {
                    mOnPauseListener.onParse();
                }
            }

            @Override
            public void seekTo(int pos)
            {
                player.seekTo(pos);
                if (mOnSeekListener != null)
                {
                    mOnSeekListener.onSeek(pos);
                }
            }

            @Override
            public int getDuration()
            {
                return player.getDuration();
            }

            @Override
            public int getCurrentPosition()
            {
                return player.getCurrentPosition();
            }

            @Override
            public boolean isPlaying()
            {
                return player.isPlaying();
            }

            @Override
            public int getBufferPercentage()
            {
                return player.getBufferPercentage();
            }

            @Override
            public boolean canPause()
            {
                return player.canPause();
            }

            @Override
            public boolean canSeekBackward()
            {
                return player.canSeekBackward();
            }

            @Override
            public boolean canSeekForward()
            {
                return player.canSeekForward();
            }

            @Override
            public int getAudioSessionId()
            {
                return player.getAudioSessionId();
            }
        };
        super.setMediaPlayer(mPlayer);
    }

    @Override
    public boolean isTracking()
    {
        return mIsTracking;
    }

    /**
     * Tracks the position moved by keys from the player's current one; the controls stay shown
     * until stopTracking.
     */
    @Override
    public void startTracking()
    {
        mIsTracking = true;
        mTrackingProgress = mPlayer.getCurrentPosition();
        show(0);
    }

    /**
     * Seeks the player to the tracked position and lets the controls hide after the usual timeout.
     */
    @Override
    public void stopTracking()
    {
        mIsTracking = false;
        mPlayer.seekTo(mTrackingProgress);
        show();
    }

    @Override
    public void setTrackingProgress(int progress)
    {
        mTrackingProgress = progress;
    }

    @Override
    public void setOnShownListener(OnShownListener l)
    {
        mOnShownListener = l;
    }

    @Override
    public void setOnHiddenListener(OnHiddenListener l)
    {
        mOnHiddenListener = l;
    }

    @Override
    public void setOnSeekListener(OnSeekListener l)
    {
        mOnSeekListener = l;
    }

    @Override
    public void setOnPauseListener(OnPauseListener l)
    {
        mOnPauseListener = l;
    }

    @Override
    public void setOnResumeListener(OnResumeListener l)
    {
        mOnResumeListener = l;
    }

    /**
     * 只显示一次
     */
    private ArrayList<View> mShowOnceArray = new ArrayList<>();
    @Override
    public void showOnce(@NonNull View view)
    {
        // The view is recorded before being made visible, and the list keeps every view passed in
        // since the last hide(), including repeats.
        mShowOnceArray.add(view);
        view.setVisibility(View.VISIBLE);
        // The view is shown even if the controller is hidden, because show() is called after it.
        show();
    }
}
