/*
 * Treats the device as rooted when the build tags contain "test-keys" or any path from a fixed
 * list of su binaries and a Superuser app exists. The first hit returns true.
 */
package app.util;

import android.os.Build;

import java.io.File;

/**
 * 루팅된 기기인지 확인한다.
 */
public class SecurityCheck {

    private static final String[] ROOT_FILES = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su"
    };

    public static boolean isCompromised() {
        // Build.TAGS can be null, hence the check before contains.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : ROOT_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
