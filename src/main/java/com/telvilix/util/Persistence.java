/*
 * Stores app settings, account state and credentials in the app's default SharedPreferences
 * through static getters and savers. A few values pass through EncryptionManager on the way in and
 * out: the token bundle, old access and refresh tokens, the username, the EZVIZ token and camera
 * Wi-Fi passwords. Both the preferences object and one Editor are created lazily and shared by
 * every method, and each saver commits synchronously and returns the commit result. Many settings
 * are scoped to the account: when AccountUser reports a non-empty API user id, "_" plus that id is
 * appended to the key, otherwise the bare key is used, so values written while signed out are not
 * read back once an id is present.
 */
package com.telvilix.util;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.network.common.CommPath;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.users.AccountUser;

import java.util.HashMap;
import java.util.Locale;

public class Persistence {

    /**
     * The string values are the names actually stored on the device and several differ from the
     * constant names, so match on the string when reading existing data; for example, declined
     * favorites are stored under dashboard_init.
     */
    private static final String DECLINED_FAVORITES_KEY = "dashboard_init";
    private static final String EZVIZ_ACCESS_TOKEN_KEY = "ezviz_access_token";
    private static final String EZVIZ_TOKEN_EXPIRES_KEY = "ezviz_expire_time";
    private static final String FCM_TOKEN_KEY = "fcm_token";
    private static final String NOTIF_COUNT_KEY = "notif_count";
    private static final String REVIEW_CHECK_TIME_KEY = "review_check_time";
    private static final String TOKENS_KEY = "tokens";
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String TOKEN_EXPIRES_KEY = "token_expires";
    private static final String REFRESH_TOKEN_KEY = "refresh_token";
    private static final String SHOWCASE_KEY = "show_case";
    private static final String ONBOARDING_SHOWN_KEY = "onboarding_shown";
    private static final String BIOMETRIC_DECLINED_KEY = "biometric_declined";
    private static final String BIOMETRIC_TOKEN_KEY = "biometric_token";
    private static final String ENVIRONMENT_KEY = "environment";
    private static final String ENCRYPTION_KEY_KEY = "encryption_key";
    private static final String EULA_ACCEPTED_KEY = "eula_accepted";
    private static final String CAMERA_WIFI_PW_KEY = "camera_wifi_pw";
    private static final String PLAN_CAMERA_LIMIT_KEY = "camera_count";
    private static final String PLAN_CLIP_LIMIT_KEY = "clip_limit";
    private static final String BACKGROUND_TIME_KEY = "background_time";
    public static final String BACKGROUND_DURATION_KEY = "background_duration";
    private static final String LAST_SYNC_TIME_KEY = "last_sync_time";
    private static final String VALIDATION_REQUIRED_KEY = "validation_required";
    private static final String SHOULD_SUGGEST_KEY = "should_suggest";
    private static final String FAVORITES_ADDED_KEY = "favorites_added";
    private static final String FAVE_SUGGEST_TIME_KEY = "favorites_suggestion_time";
    private static final String USERNAME_KEY = "username";
    public static final String VALIDATE_ON_DISARM_KEY = "validate_on_disarm";
    public static final String VALIDATE_ON_RESUME_KEY = "validate_on_resume";
    private static final String PASSWORD_KEY = "password";
    private static final String ALARM_NOTIFICATION_SOUND = "alarm_notification_sound";
    private static final String USER_PRIMARY_COLOR = "user_primary_color";
    private static final String DEVICE_ID_KEY = "device_id";
    public static final long TWO_WEEKS = System.currentTimeMillis() + 60 * 60 * 24 * 14 * 1000L;
    public static final String CAMERAS_MIGRATED_KEY = "cameras_migrated";
    public static final String USE_CELSIUS_KEY = "use_celsius";

    /**
     * Created on first use by getPrefs and reused by every read, write and listener call.
     */
    private static SharedPreferences sPrefs;
    /**
     * One editor is shared by all savers; because each saver commits straight after its puts, any
     * edit still pending on it would go out with whichever commit runs next.
     */
    private static SharedPreferences.Editor sEditor;
    /**
     * In-memory inheritance flags per endpoint, filled by setInherited; they are lost when the
     * process ends and cleared by nothing here.
     */
    private static final HashMap<String, Boolean> sInheritance = new HashMap<>();

    /**
     * Signs out the stored credentials: the shared HTTP client's token is discarded and then saved
     * to its cache, the EZVIZ token, its expiry and the password key are removed in one commit,
     * and CommPath's last sync times are cleared before that commit. The username and the tokens
     * bundle are left in place.
     */
    public static boolean clearCredentials() {
        Token token = SharedHttpClient.getInstance().getToken();
        token.discard();
        token.saveToCache();
        final SharedPreferences.Editor editor = getEditor();
        editor.remove(EZVIZ_ACCESS_TOKEN_KEY);
        editor.remove(EZVIZ_TOKEN_EXPIRES_KEY);
        editor.remove(PASSWORD_KEY);
        CommPath.clearLastSyncTimes();
        return editor.commit();
    }

    /**
     * Per base station and per user: station "B1" with user id "42" reads dashboard_init_B1_42,
     * and with no user id reads dashboard_init_B1; absent means not declined.
     */
    public static boolean declinedFavorites(String baseStationId) {
        final String userId = AccountUser.getSelf().getApiUserId();
        if(TextUtils.isEmpty(userId)) {
            return getPrefs().getBoolean(DECLINED_FAVORITES_KEY + "_" + baseStationId, false);
        }
        return getPrefs().getBoolean(DECLINED_FAVORITES_KEY + "_" + baseStationId + "_" + userId, false);
    }

    /**
     * Removing the declined flag together with the token lets the biometric offer appear again
     * after the token is dropped.
     */
    public static boolean deleteBiometricToken() {
        final SharedPreferences.Editor editor = getEditor();
        editor.remove(BIOMETRIC_TOKEN_KEY);
        editor.remove(BIOMETRIC_DECLINED_KEY);
        return editor.commit();
    }

    public static boolean deleteEncryptionKey() {
        final SharedPreferences.Editor editor = getEditor();
        editor.remove(ENCRYPTION_KEY_KEY);
        return editor.commit();
    }

    public static boolean deleteFcmToken() {
        final SharedPreferences.Editor editor = getEditor();
        editor.remove(FCM_TOKEN_KEY);
        return editor.commit();
    }

    /**
     * Removes only the three separate token keys; the combined entry under TOKENS_KEY is kept.
     */
    public static boolean deleteOldTokenData() {
        final SharedPreferences.Editor editor = getEditor();
        editor.remove(ACCESS_TOKEN_KEY);
        editor.remove(TOKEN_EXPIRES_KEY);
        editor.remove(REFRESH_TOKEN_KEY);
        return editor.commit();
    }

    public static boolean deleteUserPrimaryColor() {
        final SharedPreferences.Editor editor = getEditor();
        editor.remove(USER_PRIMARY_COLOR);
        return editor.commit();
    }

    public static boolean deleteUsername() {
        final SharedPreferences.Editor editor = getEditor();
        editor.remove(USERNAME_KEY);
        return editor.commit();
    }

    public static String getAccessToken() {
        return EncryptionManager.decrypt(getPrefs().getString(ACCESS_TOKEN_KEY, null));
    }

    /**
     * Falls back to the system default notification sound when nothing, or an empty string, has
     * been saved.
     */
    public static Uri getAlarmNotificationSound() {
        final String defaultUri = getPrefs().getString(ALARM_NOTIFICATION_SOUND, null);
        if (TextUtils.isEmpty(defaultUri)) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            return Uri.parse(defaultUri);
        }
    }

    /**
     * Seconds an app may stay in the background before isValidationRequired asks for validation;
     * 60 when nothing is stored for the current key.
     */
    public static int getBackgroundDuration() {
        final String userId = AccountUser.getSelf().getApiUserId();
        if (TextUtils.isEmpty(userId)) {
            return getPrefs().getInt(BACKGROUND_DURATION_KEY, 60);
        } else {
            return getPrefs().getInt(BACKGROUND_DURATION_KEY + "_" + userId, 60);
        }
    }

    public static String getBiometricToken() {
        return getPrefs().getString(BIOMETRIC_TOKEN_KEY, null);
    }

    /**
     * One encrypted entry per camera, keyed by serial number, e.g. camera_wifi_pw_ABC123.
     */
    public static String getCameraWifiPassword(final String serialNumber) {
        return EncryptionManager.decrypt(getPrefs().getString(CAMERA_WIFI_PW_KEY + "_" + serialNumber, null));
    }

    public static boolean getCamerasMigrated() {
        return getPrefs().getBoolean(CAMERAS_MIGRATED_KEY, false);
    }

    public static String getDeviceId() {
        return getPrefs().getString(DEVICE_ID_KEY, null);
    }

    /**
     * Locks on the Editor class so that only one editor is created even if two threads call this
     * at once.
     */
    private static SharedPreferences.Editor getEditor() {
        synchronized (SharedPreferences.Editor.class) {
            if (sEditor == null) {
                sEditor = getPrefs().edit();
            }
        }
        return sEditor;
    }

    public static String getEnvironment() {
        return getPrefs().getString(ENVIRONMENT_KEY, null);
    }

    /**
     * Acceptance is tracked per user id, so a different account must accept again; with no id the
     * bare key is shared.
     */
    public static boolean getEulaAccepted() {
        final String userId = AccountUser.getSelf().getApiUserId();
        if(TextUtils.isEmpty(userId)) {
            return getPrefs().getBoolean(EULA_ACCEPTED_KEY, false);
        }
        return getPrefs().getBoolean(EULA_ACCEPTED_KEY + "_" + userId, false);
    }

    public static String getEzVizAccessToken() {
        return EncryptionManager.decrypt(getPrefs().getString(EZVIZ_ACCESS_TOKEN_KEY, null));
    }

    /**
     * 0 when never saved, which makes isEzVizTokenExpired report true.
     */
    private static long getEzVizTokenExpiration() {
        return getPrefs().getLong(EZVIZ_TOKEN_EXPIRES_KEY, 0L);
    }

    /**
     * Returns the stored epoch-millis time set by setFavoritesSuggestionTime, or 0 when none
     * exists; setFavoritesSuggestionTime relies on that 0.
     */
    public static long getFavoritesSuggestionTime(final String baseStationId) {
        final String userId = AccountUser.getSelf().getApiUserId();
        if(TextUtils.isEmpty(userId)) {
            return getPrefs().getLong(FAVE_SUGGEST_TIME_KEY + "_" + baseStationId, 0L);
        }
        return getPrefs().getLong(FAVE_SUGGEST_TIME_KEY + "_" + baseStationId + "_" + userId, 0L);
    }

    public static String getFcmToken() {
        return getPrefs().getString(FCM_TOKEN_KEY, null);
    }

    /**
     * 0 when no sync has been saved, which makes shouldUISyncWithCloud return true.
     */
    public static long getLastSyncTime() {
        return getPrefs().getLong(LAST_SYNC_TIME_KEY, 0L);
    }

    static int getNotifCount() {
        final String userId = AccountUser.getSelf().getApiUserId();
        if (TextUtils.isEmpty(userId)) {
            return getPrefs().getInt(NOTIF_COUNT_KEY, 0);
        }
        return getPrefs().getInt(NOTIF_COUNT_KEY + "_" + userId, 0);
    }

    public static int getPlanCameraLimit() {
        return getPrefs().getInt(PLAN_CAMERA_LIMIT_KEY, 0);
    }

    public static int getPlanClipLimit() {
        return getPrefs().getInt(PLAN_CLIP_LIMIT_KEY, 0);
    }

    /**
     * Uses the App singleton as context, so the App instance must exist before the first call.
     */
    private static SharedPreferences getPrefs() {
        synchronized (SharedPreferences.class) {
            if (sPrefs == null) {
                sPrefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            }
        }
        return sPrefs;
    }

    public static String getRefreshToken() {
        return EncryptionManager.decrypt(getPrefs().getString(REFRESH_TOKEN_KEY, null));
    }

    /**
     * On the very first call nothing is stored, so the current time is saved and returned; the
     * review waiting period therefore starts from the first time this is asked.
     */
    public static long getReviewCheckTime() {
        long reviewCheckTime = getPrefs().getLong(REVIEW_CHECK_TIME_KEY, 0L);
        if (reviewCheckTime == 0) {
            reviewCheckTime = System.currentTimeMillis();
            saveReviewCheckTime(reviewCheckTime);
        }

        return reviewCheckTime;
    }

    public static boolean getShouldSuggest() {
        final String userId = AccountUser.getSelf().getApiUserId();
        if (TextUtils.isEmpty(userId)) {
            return getPrefs().getBoolean(SHOULD_SUGGEST_KEY, true);
        }
        return getPrefs().getBoolean(SHOULD_SUGGEST_KEY + "_" + userId, true);
    }

    public static long getTokenExpiration() {
        return getPrefs().getLong(TOKEN_EXPIRES_KEY, 0L);
    }

    /**
     * Returns the decrypted bundle, or the empty object "{}" when nothing is stored or decryption
     * yields an empty string, so callers always get text to parse.
     */
    public static String getTokens() {
        String tokens = getPrefs().getString(TOKENS_KEY, null);
        if (TextUtils.isEmpty(tokens)) {
            return "{}";
        }
        tokens = EncryptionManager.decrypt(tokens);
        if (TextUtils.isEmpty(tokens)) {
            return "{}";
        }
        return tokens;
    }

    /**
     * Build resource flags override the saved choice, English units winning if both are set.
     */
    public static boolean getUseCelsius() {
        String country = Locale.getDefault().getCountry();
        if (App.getInstance().getResources().getBoolean(R.bool.force_english_units)) {
            return false;
        } else if (App.getInstance().getResources().getBoolean(R.bool.force_metric_units)) {
            return true;
        } else {
            // Without a saved choice, Celsius is used unless the default locale's country is US
            // (any case); an empty country also means Celsius.
            return getPrefs().getBoolean(USE_CELSIUS_KEY, TextUtils.isEmpty(country) || !country.equalsIgnoreCase("us"));
        }
    }

    public static String getUserPrimaryColor() {
        return getPrefs().getString(USER_PRIMARY_COLOR, null);
    }

    public static String getUsername() {
        return EncryptionManager.decrypt(getPrefs().getString(USERNAME_KEY, null));
    }

    public static boolean getValidateOnDisarm() {
        final String userId = AccountUser.getSelf().getApiUserId();
        if (TextUtils.isEmpty(userId)) {
            return getPrefs().getBoolean(VALIDATE_ON_DISARM_KEY, true);
        }
        return getPrefs().getBoolean(VALIDATE_ON_DISARM_KEY + "_" + userId, true);
    }

    public static boolean getValidateOnResume() {
        final String userId = AccountUser.getSelf().getApiUserId();
        if (TextUtils.isEmpty(userId)) {
            return getPrefs().getBoolean(VALIDATE_ON_RESUME_KEY, false);
        }
        return getPrefs().getBoolean(VALIDATE_ON_RESUME_KEY + "_" + userId, false);
    }

    /**
     * One flag per showcase id, e.g. show_case_7; absent means not yet shown.
     */
    public static boolean hasBeenShowcased(final long showCaseId) {
        return getPrefs().getBoolean(SHOWCASE_KEY + "_" + showCaseId, false);
    }

    public static boolean isBiometricDeclined() {
        return getPrefs().getBoolean(BIOMETRIC_DECLINED_KEY, false);
    }

    /**
     * Compares against the stored expiry in epoch millis; an expiry equal to the current time
     * still counts as valid.
     */
    public static boolean isEzVizTokenExpired() {
        final long tokenExpiration = getEzVizTokenExpiration();
        return System.currentTimeMillis() > tokenExpiration;
    }

    /**
     * Endpoints never passed to setInherited read as false rather than null.
     */
    public static boolean isInherited(final String endpoint) {
        final Boolean isInherited = sInheritance.get(endpoint);
        return isInherited == null ? false : isInherited;
    }

    /**
     * A missing entry defaults to the current time, and currentTime > currentTime is false, so no
     * suggestion is due until setFavoritesSuggestionTime has stored a time and that time has
     * passed.
     */
    public static boolean isTimeToSuggestFavorites(final String baseStationId) {
        final String userId = AccountUser.getSelf().getApiUserId();
        final long currentTime = System.currentTimeMillis();
        final long suggestTime = TextUtils.isEmpty(userId)
                ? getPrefs().getLong(FAVE_SUGGEST_TIME_KEY + "_" + baseStationId, currentTime)
                : getPrefs().getLong(FAVE_SUGGEST_TIME_KEY + "_" + baseStationId + "_" + userId, currentTime);
        return currentTime > suggestTime;
    }

    /**
     * Only applies when the user enabled validate-on-resume; otherwise it returns false without
     * reading any other key.
     */
    public static boolean isValidationRequired() {
        final String userId = AccountUser.getSelf().getApiUserId();
        // if they don't want validation, we're good
        if (!getValidateOnResume()) {
            return false;
        }
        // otherwise determine if validation is required
        boolean validationRequired = TextUtils.isEmpty(userId)
                ? getPrefs().getBoolean(VALIDATION_REQUIRED_KEY, false)
                : getPrefs().getBoolean(VALIDATION_REQUIRED_KEY + "_" + userId, false);
        // A stored true is returned directly; otherwise the time spent in the background decides.
        if (!validationRequired) {
            final long currentTime = System.currentTimeMillis();
            // If no background time was saved the default is now, giving a duration of 0 and no
            // validation; the background time key is shared by all users while the flag is per
            // user.
            final long previousTime = getPrefs().getLong(BACKGROUND_TIME_KEY, currentTime);
            final long duration = currentTime - previousTime;
            // Duration is in millis and the setting in seconds: with the default 60 the limit is
            // 60000 ms, so an app backgrounded 90000 ms ago requires validation.
            validationRequired = duration > getBackgroundDuration() * 1000L;
            // Only false is written back here; a true result is returned without being stored.
            if (!validationRequired) {
                saveValidationRequired(validationRequired);
            }
        }
        return validationRequired;
    }

    public static boolean onBoardingShown() {
        return getPrefs().getBoolean(ONBOARDING_SHOWN_KEY, false);
    }

    /**
     * SharedPreferences holds registered listeners weakly, so the caller must keep its own
     * reference for callbacks to continue.
     */
    public static void registerListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs().registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Returns false without writing when the uri is null or its string form is empty.
     */
    public static boolean saveAlarmNotificationSound(final Uri newUri) {
        if (newUri == null) {
            return false;
        }

        final String defaultUri = newUri.toString();

        if (TextUtils.isEmpty(defaultUri)) {
            return false;
        }
        final SharedPreferences.Editor editor = getEditor();
        editor.putString(ALARM_NOTIFICATION_SOUND, defaultUri);

        return editor.commit();
    }

    public static boolean saveBackgroundDuration(final int duration) {
        final String userId = AccountUser.getSelf().getApiUserId();
        final SharedPreferences.Editor editor = getEditor();
        if (TextUtils.isEmpty(userId)) {
            editor.putInt(BACKGROUND_DURATION_KEY, duration);
        } else {
            editor.putInt(BACKGROUND_DURATION_KEY + "_" + userId, duration);
        }

        return editor.commit();
    }

    /**
     * Stamps the current time; isValidationRequired measures background time from this value.
     */
    public static boolean saveBackgroundTime() {
        return saveBackgroundTime(System.currentTimeMillis());
    }

    public static boolean saveBackgroundTime(final long backgroundTime) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putLong(BACKGROUND_TIME_KEY, backgroundTime);
        return editor.commit();
    }

    public static boolean saveBiometricDeclined(final boolean declined) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(BIOMETRIC_DECLINED_KEY, declined);
        return editor.commit();
    }

    public static boolean saveBiometricToken(final String token) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putString(BIOMETRIC_TOKEN_KEY, token);
        return editor.commit();
    }

    /**
     * Both limits are written in one commit.
     */
    public static boolean saveCameraPlanLimits(int cameraLimit, int clipLimit) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putInt(PLAN_CAMERA_LIMIT_KEY, cameraLimit);
        editor.putInt(PLAN_CLIP_LIMIT_KEY, clipLimit);
        return editor.commit();
    }

    /**
     * Encrypts before storing; read back through getCameraWifiPassword with the same serial
     * number.
     */
    public static boolean saveCameraWifiPassword(final String serialNumber, final String wifiPassword) {
        final String encryptedPw = EncryptionManager.encrypt(wifiPassword);
        final SharedPreferences.Editor editor = getEditor();
        editor.putString(CAMERA_WIFI_PW_KEY + "_" + serialNumber, encryptedPw);
        return editor.commit();
    }

    public static boolean saveCamerasMigrated(boolean camerasMigrated) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(CAMERAS_MIGRATED_KEY, camerasMigrated);
        return editor.commit();
    }

    public static boolean saveDeclinedFavorites(String baseStationId, final boolean declined) {
        final String userId = AccountUser.getSelf().getApiUserId();
        final SharedPreferences.Editor editor = getEditor();
        if(TextUtils.isEmpty(userId)) {
            editor.putBoolean(DECLINED_FAVORITES_KEY + "_" + baseStationId, declined);
        } else {
            editor.putBoolean(DECLINED_FAVORITES_KEY + "_" + baseStationId + "_" + userId, declined);
        }
        return editor.commit();
    }

    public static boolean saveDeviceId(final String deviceId) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putString(DEVICE_ID_KEY, deviceId);
        return editor.commit();
    }

    public static boolean saveEnvironment(String environment) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putString(ENVIRONMENT_KEY, environment);
        return editor.commit();
    }

    public static boolean saveEulaAccepted(boolean eulaAccepted) {
        final String userId = AccountUser.getSelf().getApiUserId();
        final SharedPreferences.Editor editor = getEditor();
        if(TextUtils.isEmpty(userId)) {
            editor.putBoolean(EULA_ACCEPTED_KEY, eulaAccepted);
        } else {
            editor.putBoolean(EULA_ACCEPTED_KEY + "_" + userId, eulaAccepted);
        }
        return editor.commit();
    }

    public static boolean saveEzVizAccessToken(String ezVizAccessToken) {
        final String accessToken = EncryptionManager.encrypt(ezVizAccessToken);
        final SharedPreferences.Editor editor = getEditor();
        editor.putString(EZVIZ_ACCESS_TOKEN_KEY, accessToken);
        return editor.commit();
    }

    public static boolean saveEzVizTokenExpiration(final long expiration) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putLong(EZVIZ_TOKEN_EXPIRES_KEY, expiration);
        return editor.commit();
    }

    public static boolean saveFavoritesAdded(String baseStationId, boolean fav) {
        final String userId = AccountUser.getSelf().getApiUserId();
        final SharedPreferences.Editor editor = getEditor();
        if(TextUtils.isEmpty(userId)) {
            editor.putBoolean(FAVORITES_ADDED_KEY + "_" + baseStationId, fav);
        } else {
            editor.putBoolean(FAVORITES_ADDED_KEY + "_" + baseStationId + "_" + userId, fav);
        }
        return editor.commit();
    }

    public static boolean saveFcmToken(final String fcmToken) {
        // The device id is the hex form of the token's MD5 hash, saved in its own commit before
        // the token is saved, so it changes whenever the FCM token changes.
        saveDeviceId(RawDataUtils.toHexString(EncryptionManager.getMD5Hash(fcmToken)));
        final SharedPreferences.Editor editor = getEditor();
        editor.putString(FCM_TOKEN_KEY, fcmToken);
        return editor.commit();
    }

    public static boolean saveLastSyncTime(final long lastSyncTime) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putLong(LAST_SYNC_TIME_KEY, lastSyncTime);
        return editor.commit();
    }

    public static boolean saveNotifCount(int newCount) {
        final String userId = AccountUser.getSelf().getApiUserId();
        final SharedPreferences.Editor editor = getEditor();
        if (TextUtils.isEmpty(userId)) {
            editor.putInt(NOTIF_COUNT_KEY, newCount);
        } else {
            editor.putInt(NOTIF_COUNT_KEY + "_" + userId, newCount);
        }
        return editor.commit();
    }

    public static boolean saveOnBoardingShown(boolean onBoardingShown) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(ONBOARDING_SHOWN_KEY, onBoardingShown);
        return editor.commit();
    }

    public static boolean saveReviewCheckTime(long reviewCheckTime) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putLong(REVIEW_CHECK_TIME_KEY, reviewCheckTime);
        return editor.commit();
    }

    public static boolean saveShouldSuggest(final boolean shouldSuggest) {
        final String userId = AccountUser.getSelf().getApiUserId();
        final SharedPreferences.Editor editor = getEditor();
        if (TextUtils.isEmpty(userId)) {
            editor.putBoolean(SHOULD_SUGGEST_KEY, shouldSuggest);
        } else {
            editor.putBoolean(SHOULD_SUGGEST_KEY + "_" + userId, shouldSuggest);
        }
        return editor.commit();
    }

    /**
     * The flag is stored as given, so passing false marks the showcase as not shown again.
     */
    public static boolean saveShowcaseId(final long showCaseId, final boolean guidance) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(SHOWCASE_KEY + "_" + showCaseId, guidance);
        return editor.commit();
    }

    /**
     * Null or empty input is stored as the encrypted "{}", keeping the format that getTokens
     * returns.
     */
    public static boolean saveTokens(String tokens) {
        if (TextUtils.isEmpty(tokens)) {
            tokens = "{}";
        }
        tokens = EncryptionManager.encrypt(tokens);

        final SharedPreferences.Editor editor = getEditor();
        editor.putString(TOKENS_KEY, tokens);
        return editor.commit();
    }

    /**
     * Applies the same resource overrides as getUseCelsius, so the stored value always matches
     * what the getter will report.
     */
    public static boolean saveUseCelsius(boolean useCelsius) {
        if (App.getInstance().getResources().getBoolean(R.bool.force_english_units)) {
            useCelsius = false;
        } else if (App.getInstance().getResources().getBoolean(R.bool.force_metric_units)) {
            useCelsius = true;
        }
        final SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(USE_CELSIUS_KEY, useCelsius);
        return editor.commit();
    }

    public static boolean saveUserPrimaryColor(final int color) {
        // Keeps only the low 24 bits, dropping alpha, then left-pads to six hex digits: 0xFF00A0B0
        // becomes a0b0 and is stored as 00a0b0.
        String colorHex = Integer.toHexString(color & 0xFFFFFF);
        final StringBuilder builder = new StringBuilder(colorHex);
        while (builder.length() < 6) {
            builder.insert(0, "0");
        }
        final SharedPreferences.Editor editor = getEditor();
        editor.putString(USER_PRIMARY_COLOR, builder.toString());
        return editor.commit();
    }

    public static boolean saveUsername(final String username) {
        final String encrypted = EncryptionManager.encrypt(username);
        final SharedPreferences.Editor editor = getEditor();
        editor.putString(USERNAME_KEY, encrypted);
        return editor.commit();
    }

    public static boolean saveValidateOnDisarm(final boolean validateOnDisarm) {
        final String userId = AccountUser.getSelf().getApiUserId();
        final SharedPreferences.Editor editor = getEditor();
        if (TextUtils.isEmpty(userId)) {
            editor.putBoolean(VALIDATE_ON_DISARM_KEY, validateOnDisarm);
        } else {
            editor.putBoolean(VALIDATE_ON_DISARM_KEY + "_" + userId, validateOnDisarm);
        }
        return editor.commit();
    }

    public static boolean saveValidateOnResume(boolean requireValidation) {
        final String userId = AccountUser.getSelf().getApiUserId();
        final SharedPreferences.Editor editor = getEditor();
        if (TextUtils.isEmpty(userId)) {
            editor.putBoolean(VALIDATE_ON_RESUME_KEY, requireValidation);
        } else {
            editor.putBoolean(VALIDATE_ON_RESUME_KEY + "_" + userId, requireValidation);
        }
        return editor.commit();
    }

    /**
     * Only isValidationRequired calls this, and only with false.
     */
    private static boolean saveValidationRequired(final boolean validationRequired) {
        final String userId = AccountUser.getSelf().getApiUserId();
        final SharedPreferences.Editor editor = getEditor();
        if (TextUtils.isEmpty(userId)) {
            editor.putBoolean(VALIDATION_REQUIRED_KEY, validationRequired);
        } else {
            editor.putBoolean(VALIDATION_REQUIRED_KEY + "_" + userId, validationRequired);
        }
        return editor.commit();
    }

    public static boolean setFavoritesSuggestionTime(final String baseStationId) {
        final String userId = AccountUser.getSelf().getApiUserId();
        final long storedTime = getFavoritesSuggestionTime(baseStationId);
        // Only writes when no time is stored, so repeated calls never push an existing suggestion
        // time later.
        if (storedTime == 0) {
            final long twoDays = 60 * 60 * 24 * 2;
            // Two days ahead: 172800 seconds times 1000 gives 172800000 ms after now.
            final long time = System.currentTimeMillis() + 1000 * twoDays;
            final SharedPreferences.Editor editor = getEditor();
            if (TextUtils.isEmpty(userId)) {
                editor.putLong(FAVE_SUGGEST_TIME_KEY + "_" + baseStationId, time);
            } else {
                editor.putLong(FAVE_SUGGEST_TIME_KEY + "_" + baseStationId + "_" + userId, time);
            }
            return editor.commit();
        }
        return true;
    }

    /**
     * Overwrites any earlier flag for the same endpoint.
     */
    public static void setInherited(final String endpoint, final boolean isInherited) {
        sInheritance.put(endpoint, isInherited);
    }

    public static boolean shouldUISyncWithCloud() {
        final long lastSyncTime = getLastSyncTime();
        // 8 hours is 28800000 ms, which still fits in an int before being widened to long.
        final long eightHours = 1000 * 60 * 60 * 8;
        return System.currentTimeMillis() > lastSyncTime + eightHours;
    }

    public static void unregisterListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Per base station and per user id, like the other favorites keys; absent means false.
     */
    public static boolean wereFavoritesAdded(final String baseStationId) {
        final String userId = AccountUser.getSelf().getApiUserId();
        if (TextUtils.isEmpty(userId)) {
            return getPrefs().getBoolean(FAVORITES_ADDED_KEY + "_" + baseStationId, false);
        }
        return getPrefs().getBoolean(FAVORITES_ADDED_KEY + "_" + baseStationId + "_" + userId, false);
    }

    private Persistence() {
    }
}
