/*
 * Treats the app as a release build when the FLAG_DEBUGGABLE bit is clear in its ApplicationInfo
 * flags, which makes the masked value zero.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ReleaseChecker {

    // 설치된 앱이 디버그 빌드가 아니면 릴리즈이다.
    public static boolean isRelease(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
