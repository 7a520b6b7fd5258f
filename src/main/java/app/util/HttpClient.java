/*
 * Small HTTP helpers. post form-encodes a map and sends it on a new thread. parseQuery splits a
 * query into an ordered map, and getUrlParam joins such a map back into an address around its
 * "url" entry. AppInfoSender chains parseQuery into post.
 */
package app.util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpClient {

    // 파라미터를 form 형식으로 POST 전송한다. 메인 스레드 밖에서 실행하며, 실패는 출력만 한다.
    public static void post(final String url, final Map<String, String> params) {
        // Each call starts its own thread, so posts are not ordered against each other and the
        // caller gets no result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        // Keys and values are percent-encoded as UTF-8 and joined with '&';
                        // String.valueOf turns a null value into the text "null".
                        body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // getResponseCode completes the exchange; the code is printed only when
                    // DebugLog is not in release mode.
                    DebugLog.log("HTTP POST " + conn.getResponseCode(), url);
                    conn.disconnect();
                } catch (Exception e) {
                    // Failures are printed and not rethrown, so the caller never learns of them.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // URL의 첫 '?' 뒤 쿼리 파라미터 (순서 유지, 값은 그대로)
    public static Map<String, String> parseQuery(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        // Values are kept raw, not decoded, and a pair is split at its first '='. Empty pairs are
        // skipped, a bare name maps to "", and a repeated name keeps its first position with the
        // later value. For example, "a?x=1&&y&x=2" gives {x=2, y=""}.
        for (String pair : url.substring(start + 1).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return params;
    }

    // url 파라미터의 주소에 나머지 파라미터를 쿼리로 붙인다.
    public static String getUrlParam(Map<String, String> params) {
        // Starts from the "url" entry and appends every other pair unencoded, using '?' only while
        // the address has none. For example, {url="/m/goods.jsp", no="3"} gives
        // "/m/goods.jsp?no=3", and {url="/a?x=1", b="2"} gives "/a?x=1&b=2".
        StringBuilder address = new StringBuilder(params.get("url"));
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!entry.getKey().equals("url")) {
                address.append(address.indexOf("?") < 0 ? '?' : '&')
                        .append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return address.toString();
    }
}
