package com.stream.core.proxy.proxycommon.httpconn;

import com.stream.core.proxy.proxycommon.OnProxyInfoListener;

import java.io.IOException;

/**
 * Stand-in for the outside proxy SDK's request controller (no registry serves it): runs the
 * executor once and reports a failed request to the handler (what = 16) before rethrowing.
 */
public class HttpConnectionRepeatController<T> {

    public static class RequestCtrlInfo {
        final String url;
        final long begin;
        final long end;

        public RequestCtrlInfo(String url, long begin, long end) {
            this.url = url;
            this.begin = begin;
            this.end = end;
        }
    }

    public enum CtrlLevel {
        REPORT_REPEAT_ONLY
    }

    public interface Executor<T> {
        T exec() throws IOException;

        int getCode(T response) throws IOException;

        String getMsg(T response) throws IOException;

        boolean isDisconnected() throws IOException;
    }

    private volatile OnProxyInfoListener mFailedHandler;

    public void setRequestFailedHandlerForUnavailableWhenException(OnProxyInfoListener handler) {
        mFailedHandler = handler;
    }

    public T exec(RequestCtrlInfo info, CtrlLevel level, Executor<T> executor) throws IOException {
        try {
            return executor.exec();
        } catch (IOException e) {
            OnProxyInfoListener handler = mFailedHandler;
            if (handler != null) {
                handler.onProxyInfo(16, 0, info.begin, info.end, info.url + ": " + e.getMessage());
            }
            throw e;
        }
    }
}
