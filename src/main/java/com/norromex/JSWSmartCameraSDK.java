/*
 * Holds process-wide state for a native peer-to-peer library: a lazily created shared instance, a
 * debug flag and the region chosen at init. init picks one of three fixed parameter strings by
 * region, passes its bytes to PPCS_Initialize, and starts AESCodec only on a zero result; on
 * failure it clears the init flag so a later call can retry. destroy undoes both native setups if
 * init succeeded, then drops the shared instance so the next getInstance builds a fresh object.
 */
package com.norromex;

import com.decoder.util.AESCodec;
import com.p2p.pppp_api.PPCS_APIs;

import java.util.concurrent.atomic.AtomicBoolean;

public class JSWSmartCameraSDK {
    private static boolean sDebug;
    private static JSWSmartCameraSDK sInstance;
    private static final String PPPP_INIT_PARAM_US = "ECGBFFBJKAIEGHJAEBHLFGEMHLNBHCNIGEFCBNCIBIJALMLFCFAPCHODHOLCJNKIBIMCLDCNOBMOAKDMJGNMIJBJML";
    private final static String PPPP_INIT_PARAM_EU =
            "EDGGFCBNKAJCGOJHEGHMFCEMHBNLHKNGHGFMBECHABJDLEKADDAHCMPEGPLKIKLJAHMLKHDPOJMGBMCMJLNBJL:jswEU";
    private final static String PPPP_INIT_PARAM_ALIYUN =
            "EBGDEJBJKGJFGJJPENHHFKEDHGNMHPNFGLFNBHCPAJJHLPKLDIAFCLPDGMLIIILIAMMLKHDEOGNGBDCHJAME\0";

    /**
     * Set at the start of init to block repeat calls, reset to false when native init fails, and
     * read by destroy to decide on teardown.
     */
    private final AtomicBoolean mIsInit = new AtomicBoolean();
    private AREA mSDKArea;

    public static JSWSmartCameraSDK getInstance() {
        if (sInstance == null) {
            sInstance = new JSWSmartCameraSDK();
        }

        return sInstance;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public void destroy() {
        // Native teardown runs only if init succeeded on this instance.
        if (mIsInit.get()) {
            PPCS_APIs.PPCS_DeInitialize();
            AESCodec.AES_Deinit();
        }
        sInstance = null;
    }

    /**
     * mSDKArea is set on the first init attempt even when that attempt fails, so this only throws
     * before any init call; EU gets one value while CHINA and US share the other.
     */
    public String getSearchDIDConfig() {
        if (mSDKArea == null)
            throw new RuntimeException("SDK not initialized yet.");

        if (mSDKArea == AREA.EU) {
            return "WAI8";
        }
        return "WAI0";
    }

    public int init() {
        return init(AREA.US);
    }

    public int init(AREA area) {
        // Once init succeeds on an instance, later calls return 0 at once.
        if (mIsInit.getAndSet(true)) {
            return 0;
        }

        mSDKArea = area;

        int result = -1;
        switch (area) {
            case EU:
                result = PPCS_APIs.PPCS_Initialize(PPPP_INIT_PARAM_EU.getBytes());
                break;
            case US:
                result = PPCS_APIs.PPCS_Initialize(PPPP_INIT_PARAM_US.getBytes());
                break;
            case CHINA:
                result = PPCS_APIs.PPCS_Initialize(PPPP_INIT_PARAM_ALIYUN.getBytes());
                break;
        }

        if (result == 0) {
            AESCodec.AES_Init();
        } else {
            mIsInit.set(false);
        }

        return result;
    }

    public enum AREA {
        CHINA,
        EU,
        US
    }
}
