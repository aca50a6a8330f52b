// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: the
// constants the app passes to and reads from the SDK.
package com.videogo.openapi;

public class EZConstants {

    /**
     * Two-way audio a device supports. The capability numbers are the ones the app stores in the
     * cameras table (1 full duplex, 3 half duplex).
     */
    public enum EZTalkbackCapability {
        EZTalkbackNoSupport(0),
        EZTalkbackFullDuplex(1),
        EZTalkbackHalfDuplex(3);

        private final int mCapability;

        EZTalkbackCapability(int capability) {
            mCapability = capability;
        }

        public int getCapability() {
            return mCapability;
        }
    }

    public enum EZPTZCommand {
        EZPTZCommandUp,
        EZPTZCommandDown,
        EZPTZCommandLeft,
        EZPTZCommandRight
    }

    public enum EZPTZAction {
        EZPTZActionSTART,
        EZPTZActionSTOP
    }

    /**
     * Progress of a Wi-Fi configuration; the app waits for the device to register with the
     * platform.
     */
    public enum EZWifiConfigStatus {
        DEVICE_PLATFORM_REGISTED
    }

    /**
     * Stream quality of a camera channel, as the level number the SDK uses for it.
     */
    public enum EZVideoLevel {
        VIDEO_LEVEL_LOW(0),
        VIDEO_LEVEL_BALANCED(1),
        VIDEO_LEVEL_HIGH(2);

        private final int mVideoLevel;

        EZVideoLevel(int videoLevel) {
            mVideoLevel = videoLevel;
        }

        public int getVideoLevel() {
            return mVideoLevel;
        }
    }
}
