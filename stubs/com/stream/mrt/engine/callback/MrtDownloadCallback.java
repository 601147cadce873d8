package com.stream.mrt.engine.callback;

import com.stream.mrt.engine.MrtBlockTask;
import com.stream.mrt.engine.model.MrtSlice;

/**
 * Stand-in for the MRT engine SDK's block download callback (no registry serves it).
 */
public interface MrtDownloadCallback {

    void onReceived(MrtSlice mrtSlice);

    void onComplete(MrtBlockTask mrtBlockTask);

    void onRetry(MrtBlockTask mrtBlockTask);

    void onError(MrtBlockTask mrtBlockTask, String errorMessage);

    void onCancel(MrtBlockTask mrtBlockTask);
}
