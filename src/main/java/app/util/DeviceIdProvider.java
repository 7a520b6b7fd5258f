/*
 * Derives a device key by hashing ANDROID_ID with SHA-256 and Base64-encoding the digest, so the
 * raw ID is not passed on.
 */
package app.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 기기 ID를 드러내지 않는 기기 키를 만든다.
 */
public class DeviceIdProvider {

    private final Context context;

    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    // ANDROID_ID의 SHA-256 해시(Base64)
    public String getHashKey() throws NoSuchAlgorithmException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // SHA-256 always gives 32 bytes, so the NO_WRAP Base64 result is always 44 characters
        // ending in one '=' pad, with no line break.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(androidId.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }
}
