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

    }

    @Override
    public boolean isTracking()
    {
        // This always reports false, because this class never enters a tracking state.
        return false;
    }

    @Override
    public void startTracking()
    {

    }

    @Override
    public void stopTracking()
    {

    }

    @Override
    public void setTrackingProgress(int progress)
    {

    }

    /**
     * Listeners passed to these setters are not stored, so none of them is ever called from this
     * class.
     */
    @Override
    public void setOnShownListener(OnShownListener l)
    {

    }

    @Override
    public void setOnHiddenListener(OnHiddenListener l)
    {

    }

    @Override
    public void setOnSeekListener(OnSeekListener l)
    {

    }

    @Override
    public void setOnPauseListener(OnPauseListener l)
    {

    }

    @Override
    public void setOnResumeListener(OnResumeListener l)
    {

    }

    /**
     * 只显示一次
     */
    private ArrayList<View> mShowOnceArray = new ArrayList<>();
    @Override
    public void showOnce(@NonNull View view)
    {
        // The view is recorded before being made visible, and the list keeps every view passed in,
        // including repeats.
        mShowOnceArray.add(view);
        view.setVisibility(View.VISIBLE);
        // The view is shown even if the controller is hidden, because show() is called after it.
        show();
    }
}
