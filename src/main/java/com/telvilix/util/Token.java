/*
 * Holds an access token, its expiry time on the SystemClock.elapsedRealtime clock and an optional
 * refresh token. It moves them between JSON, the Persistence store and Parcels. processJSONObject
 * fills the fields from a response or stored object, and getAsJSON and saveToCache write them
 * back. loadFromCache reads the stored form, converting a lone stored refresh token into the
 * current format once. The access token is never reported empty: a random UUID is substituted when
 * none is set.
 */
package com.telvilix.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Token implements Parcelable {
    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel source) {
            return new Token(source);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };
    private static final String TAG = "Token";
    private String mAccessToken;
    private long mExpiration;
    private String mRefreshToken;

    public Token() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them, so changing one order requires
     * changing the other.
     */
    protected Token(Parcel in) {
        mAccessToken = in.readString();
        mExpiration = in.readLong();
        mRefreshToken = in.readString();
    }

    /**
     * An expiry of 0 makes isExpired true and a null refresh token makes isRefreshable false, so
     * the token can be neither used nor refreshed.
     */
    public void discard() {
        setAccessToken(UUID.randomUUID().toString());
        setExpiration(0);
        setRefreshToken(null);
    }

    public String getAccessToken() {
        // The substitute is not stored, so each call returns a different UUID until a real token
        // is set.
        return TextUtils.isEmpty(mAccessToken) ? UUID.randomUUID().toString() : mAccessToken;
    }

    public JSONObject getAsJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        // putOpt skips null values, so a null refresh token is left out of the object rather than
        // written as null.
        obj.putOpt(JSONKeys.ACCESS_TOKEN, getAccessToken());
        obj.putOpt(JSONKeys.EXPIRES_AT, getExpiration());
        obj.putOpt(JSONKeys.REFRESH_TOKEN, getRefreshToken());
        return obj;
    }

    public long getExpiration() {
        return mExpiration;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public boolean isExpired() {
        // mExpiration is compared against time since boot, the same clock processJSONObject uses
        // to compute it.
        return SystemClock.elapsedRealtime() > mExpiration;
    }

    public boolean isRefreshable() {
        return !TextUtils.isEmpty(mRefreshToken);
    }

    public void loadFromCache() {
        String strTokens = Persistence.getTokens();
        try {
            JSONObject obj = new JSONObject(strTokens);
            // A stored object without access_token is treated as the older format. If the separate
            // old refresh token is present, it is wrapped with a random access token and expiry 0,
            // so first use forces a refresh. It is then saved in the new form and the old data
            // deleted. With no old refresh token the fields stay as they were.
            if(!obj.has(JSONKeys.ACCESS_TOKEN)) {
                String old_refresh_token = Persistence.getRefreshToken();
                if(!TextUtils.isEmpty(old_refresh_token)) {
                    obj.putOpt(JSONKeys.ACCESS_TOKEN, UUID.randomUUID().toString());
                    obj.putOpt(JSONKeys.EXPIRES_AT, 0);
                    obj.putOpt(JSONKeys.REFRESH_TOKEN, old_refresh_token);
                    processJSONObject(obj);
                    saveToCache();
                    Persistence.deleteOldTokenData();
                }
            } else {
                processJSONObject(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void processJSONObject(JSONObject obj) {
        setAccessToken(obj.optString(JSONKeys.ACCESS_TOKEN, UUID.randomUUID().toString()));
        if (obj.has(JSONKeys.EXPIRES_IN)) {
            // Expiry is set to 90% of the lifetime from now. For expires_in 3600 that is 3600 ×
            // 0.9 × 1000 = 3,240,000 ms, 54 minutes after the current elapsedRealtime. A missing
            // or non-numeric value reads as 0, giving an expiry of now.
            setExpiration(SystemClock.elapsedRealtime() + (int) (obj.optInt(JSONKeys.EXPIRES_IN) * 0.9 * 1000));
        } else {
            // Without expires_in, the stored expires_at is used as is, read through optLong.
            setExpiration(obj.optLong(JSONKeys.EXPIRES_AT));
        }
        // optString yields an empty string when the key is missing, which isRefreshable treats as
        // having no refresh token.
        setRefreshToken(obj.optString(JSONKeys.REFRESH_TOKEN));
    }

    public void saveToCache() {
        // If serialising fails, an empty object is stored, which loadFromCache later reads as the
        // old format.
        String value = "{}";
        try {
            value = getAsJSON().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Persistence.saveTokens(value);
    }

    private void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void setExpiration(long expiration) {
        mExpiration = expiration;
    }

    private void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public void setUnrefreshable() {
        mRefreshToken = null;
    }

    @Override
    public String toString() {
        try {
            // Pretty-prints the JSON with a two-space indent, falling back to Object's identity
            // string on failure.
            return getAsJSON().toString(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccessToken);
        dest.writeLong(mExpiration);
        dest.writeString(mRefreshToken);
    }

    /**
     * equals asks the other object's canEqual, so a subclass overriding this can refuse equality
     * with plain Token instances and keep equals symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof Token;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Token)) return false;
        final Token other = (Token) o;
        if (!other.canEqual(this)) return false;
        if (this.mExpiration != other.mExpiration) return false;
        final Object this$mAccessToken = this.mAccessToken;
        final Object other$mAccessToken = other.mAccessToken;
        if (this$mAccessToken == null ? other$mAccessToken != null : !this$mAccessToken.equals(other$mAccessToken))
            return false;
        final Object this$mRefreshToken = this.mRefreshToken;
        final Object other$mRefreshToken = other.mRefreshToken;
        if (this$mRefreshToken == null ? other$mRefreshToken != null : !this$mRefreshToken.equals(other$mRefreshToken))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $mExpiration = this.mExpiration;
        // Folds the 64-bit expiry into an int by XOR of its two halves. Null strings contribute
        // 43, and each step multiplies the running result by 59.
        result = result * PRIME + ((int) ($mExpiration >>> 32 ^ $mExpiration));
        final Object $mAccessToken = this.mAccessToken;
        result = result * PRIME + ($mAccessToken == null ? 43 : $mAccessToken.hashCode());
        final Object $mRefreshToken = this.mRefreshToken;
        result = result * PRIME + ($mRefreshToken == null ? 43 : $mRefreshToken.hashCode());
        return result;
    }

    public interface JSONKeys {
        String ACCESS_TOKEN = "access_token";
        String EXPIRES_AT = "expires_at";
        String EXPIRES_IN = "expires_in";
        String REFRESH_TOKEN = "refresh_token";
    }
}
