package com.quarinor.speaker.player.mhdInterface;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.http.cookie.DbCookieStore;

/**
 * Request headers with the cookies that xUtils' DbCookieStore keeps for a URI, in the form of
 * java.net.CookieManager.get: the given headers plus "Cookie" as "name=value" strings.
 */
public class CookieUtil {

    /**
     * The store matches domain and path; expired cookies, and secure ones on a plain http URI, are
     * left out. With none left, the answer has no "Cookie" entry.
     */
    public static Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        Map<String, List<String>> headers = new HashMap<>(requestHeaders);
        List<String> cookies = new ArrayList<>();
        boolean secure = "https".equalsIgnoreCase(uri.getScheme());
        for (HttpCookie cookie : DbCookieStore.INSTANCE.get(uri)) {
            if (cookie.hasExpired() || (cookie.getSecure() && !secure)) {
                continue;
            }
            cookies.add(cookie.getName() + "=" + cookie.getValue());
        }
        if (!cookies.isEmpty()) {
            headers.put("Cookie", cookies);
        }
        return headers;
    }
}
