package com.stream.mrt.engine;

/**
 * Stand-in for the MRT engine SDK's session listener (no registry serves it).
 */
public interface MrtEngineListener {

    void onStart(long sessionId);

    void onAuthPassed(long sessionId, String authInfo);

    void onAuthFailed(long sessionId, int errorCode, String errorMsg);

    void onStop(long sessionId, boolean isServerStopped, int localCode, int serverCode);
}
