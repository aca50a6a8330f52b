// Stand-in for the resource class of the JSW camera library (com.jsw.ipcamapi), which Maven
// Central does not serve. The library's strings live in the app's resources under the same
// names, so each field here is the app's resource id.
package com.jsw.ipcamapi;

public final class R {

    public static final class string {
        public static final int none = com.telvilix.R.string.none;
        public static final int mechanical = com.telvilix.R.string.mechanical;
        public static final int electronic = com.telvilix.R.string.electronic;
        public static final int off = com.telvilix.R.string.off;
        public static final int pir = com.telvilix.R.string.pir;
        public static final int pir_no_software = com.telvilix.R.string.pir_no_software;
        public static final int software = com.telvilix.R.string.software;
        public static final int voice = com.telvilix.R.string.voice;
        public static final int voice_pir_disabled = com.telvilix.R.string.voice_pir_disabled;
        public static final int software_voice_temp_humidity_disabled =
                com.telvilix.R.string.software_voice_temp_humidity_disabled;
        public static final int temp_humidity = com.telvilix.R.string.temp_humidity;
        public static final int humidity_voice_disabled = com.telvilix.R.string.humidity_voice_disabled;
        public static final int humidity = com.telvilix.R.string.humidity;
        public static final int temp = com.telvilix.R.string.temp;
        public static final int ai = com.telvilix.R.string.ai;
    }
}
