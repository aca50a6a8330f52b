// Stand-in for Ultimate Ringtone Picker (xyz.aprildown.ultimateringtonepicker), which Maven
// Central does not serve: what a RingtonePickerDialog offers and what it hands back.
package xyz.aprildown.ultimateringtonepicker;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class UltimateRingtonePicker {

    private UltimateRingtonePicker() {
    }

    /** Told the entries chosen when the user confirms. */
    public interface RingtonePickedListener {
        void onRingtonePicked(List<RingtoneEntry> entries);
    }

    public static class Settings {
        final List<Uri> mPreSelectUris;
        final boolean mEnableMultiSelect;
        final boolean mLoop;
        final int mStreamType;
        final SystemRingtonePicker mSystemRingtonePicker;

        /**
         * @param preSelectUris        entries shown as chosen at the start
         * @param enableMultiSelect    true to let the user choose several entries
         * @param loop                 true to repeat the preview of the tapped entry
         * @param streamType           the AudioManager stream the preview plays on
         * @param systemRingtonePicker which of the system's sounds to offer
         * @param deviceRingtonePicker sounds from the device's own files; not offered by this
         *                             stand-in, so callers pass null
         */
        public Settings(List<Uri> preSelectUris, boolean enableMultiSelect, boolean loop, int streamType,
                        SystemRingtonePicker systemRingtonePicker, Object deviceRingtonePicker) {
            mPreSelectUris = preSelectUris != null ? new ArrayList<>(preSelectUris) : new ArrayList<>();
            mEnableMultiSelect = enableMultiSelect;
            mLoop = loop;
            mStreamType = streamType;
            mSystemRingtonePicker = systemRingtonePicker;
        }
    }

    public static class SystemRingtonePicker {
        final String mDefaultTitle;
        final Uri mDefaultUri;
        final List<Integer> mRingtoneTypes;

        /**
         * @param defaultTitle  with defaultUri, an extra first entry (null: none)
         * @param defaultUri    the sound of that entry
         * @param ringtoneTypes RingtoneManager.TYPE_* of the system sounds to list
         */
        public SystemRingtonePicker(String defaultTitle, Uri defaultUri, List<Integer> ringtoneTypes) {
            mDefaultTitle = defaultTitle;
            mDefaultUri = defaultUri;
            mRingtoneTypes = ringtoneTypes != null ? new ArrayList<>(ringtoneTypes) : new ArrayList<>();
        }
    }

    public static class RingtoneEntry {
        private final Uri mUri;
        private final String mName;

        RingtoneEntry(Uri uri, String name) {
            mUri = uri;
            mName = name;
        }

        public Uri getUri() {
            return mUri;
        }

        public String getName() {
            return mName;
        }
    }
}
