/*
 * Routes numbered proxy info events, keyed by the what code, to one of two places: MRT client
 * status changes go to the holder given at construction, and buffer-size reports and info strings
 * go to a StatInfoManager owned by this listener. getStatInfo later reads those stored items back
 * by key. Codes that are not matched are dropped.
 */
package com.mm.live.player.catchup.proxy;

import com.mm.live.player.catchup.StatInfoManager;
import com.stream.core.proxy.proxycommon.OnProxyInfoListener;
import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

public class CpsOnProxyInfoListener implements OnProxyInfoListener {

    public final static int MRT_CLIENT_INFO = 14;
    public final static int MRT_CLIENT_LOGIN_BEGIN = 1401;
    public final static int MRT_CLIENT_LOGIN_END = 1402;
    public final static int MRT_CLIENT_LOGIN_END_OK = 140201;
    public final static int MRT_CLIENT_LOGIN_END_FAILED = 140202;
    public final static int MRT_BLOCK_REQUEST_RETRY = 140203;
    public final static int MRT_BLOCK_REQUEST_COMPLETED = 140204;
    public final static int MRT_CLIENT_STOP = 1403;

    public final static int CPS_HANDLER_INFO = 15;
    public final static int SOURCE_TIMEOUT = 16;
    public final static int SOURCE_TIMEOUT_MRT_LOGIN = 161;
    public final static int SOURCE_TIMEOUT_MRT_DATA = 162;
    public final static int SOURCE_TIMEOUT_IN_MPS = 163;
    public final static int SOURCE_TIMEOUT_IN_PROXY = 164;

    private Logger mLogger = LoggerFactory.getLogger(CpsOnProxyInfoListener.class.getName());

    /**
     * There is no null check, so a null holder fails only when the first status event arrives.
     */
    private MrtClientStatusHolder mMrtClientStatusHolder;

    /**
     * Each listener owns its own manager, so getStatInfo sees only items stored through this
     * instance.
     */
    private StatInfoManager mStatInfoManager = new StatInfoManager();

    /**
     * setStatus receives the event code itself for most events; for login end it receives param1
     * instead.
     */
    public interface MrtClientStatusHolder {
        void setStatus(int status);

        void setBlockRetryInfo(int retryCount, int statusCode);
    }

    public CpsOnProxyInfoListener(MrtClientStatusHolder mrtClientStatusHolder) {
        mMrtClientStatusHolder = mrtClientStatusHolder;
    }

    @Override
    public void onProxyInfo(int what, int sessionId, long param1, long param2, String param3) {
        switch(what) {
            case MRT_CLIENT_LOGIN_BEGIN:
                mMrtClientStatusHolder.setStatus(what);
                break;

            case MRT_CLIENT_LOGIN_END:
                // Login end reports the status carried in param1, narrowed to int, instead of the
                // code 1402.
                mMrtClientStatusHolder.setStatus((int)param1);
                break;

            // proxy client buffer size reports
            case 1:
                mStatInfoManager.updateItem("ProxyClientBufferSize", param1, 30000);
                break;

            // proxy server buffer size reports
            case 3:
                mStatInfoManager.updateItem("ProxyServerBufferSize", param1, 30000);
                break;

            case 2:
                // Code 2 writes 0 under the same key that code 1 fills, so the next read of that
                // key gives zero.
                mStatInfoManager.updateItem("ProxyClientBufferSize", 0L, 30000);
                break;

            case 4:
                // Code 4 does the same zeroing for the server key that code 3 fills.
                mStatInfoManager.updateItem("ProxyServerBufferSize", 0L, 30000);
                break;

            case MRT_BLOCK_REQUEST_RETRY:
            case MRT_BLOCK_REQUEST_COMPLETED:
                mMrtClientStatusHolder.setStatus(what);
                // param1 is passed as the retry count and param2 as the status code, both narrowed
                // to int, after the status is set.
                mMrtClientStatusHolder.setBlockRetryInfo((int) param1, (int) param2);
                break;

            case MRT_CLIENT_STOP:
                mMrtClientStatusHolder.setStatus(what);
                break;

            case CPS_HANDLER_INFO:
                // The string payload param3 is stored here, with 7200000 as the third argument
                // instead of the 30000 used for buffer sizes.
                mStatInfoManager.updateItem("CpsHandlerInfo", param3, 7200000);
                break;

            case MRT_CLIENT_INFO:
                mStatInfoManager.updateItem("MrtClientInfo", param3, 7200000);
                break;

            // The SOURCE_TIMEOUT codes and any other unmatched code reach this branch and change
            // nothing.
            default:
                break;
        }
    }

    /**
     * The valid keys are the four names written in onProxyInfo. The stored value is cast to
     * String.
     */
    public String getStatInfo(String category) {
        return (String) mStatInfoManager.getItemValue(category);
    }
}
