/*
 * Reports the given package name to the version-check endpoint. The release or development domain
 * is picked from the debuggable flag, the common query parameters are reused as form fields, the
 * package is added, and the fields are posted on a background thread.
 */
package app.util;

import android.content.Context;

import com.renlelio.MainActivity;
import com.renlelio.ServerEndpoint;

import java.util.Map;

/**
 * 앱 정보(패키지명과 공통 파라미터)를 버전 체크 주소로 전송한다.
 */
public class AppInfoSender {

    private final Context context;

    public AppInfoSender(Context context) {
        this.context = context;
    }

    public void send(String packageName) {
        String domain = ReleaseChecker.isRelease(context) ? ServerEndpoint.APP_DOMAIN.getValue() : ServerEndpoint.DEV_DOMAIN.getValue();
        String url = domain + ServerEndpoint.VERSION_CHECK.getValue();
        // The common parameter string is parsed back into an ordered map by putting the URL and a
        // '?' in front of it. "package" is then added last and replaces any earlier entry of that
        // name.
        Map<String, String> params = HttpClient.parseQuery(url + "?" + MainActivity.getCommonParams());
        params.put("package", packageName);
        HttpClient.post(url, params);
    }
}
