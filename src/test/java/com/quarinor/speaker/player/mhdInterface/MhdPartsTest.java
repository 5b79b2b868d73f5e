/*
 * Checks two offline pieces of the music API client. CookieUtil turns the cookies in xUtils'
 * DbCookieStore for a URI into a Cookie request header, honouring host and secure flags. Gson maps
 * sample answers onto the response beans. x.Ext.init must run first so that the cookie store has
 * the application behind it.
 */
package com.quarinor.speaker.player.mhdInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import java.net.HttpCookie;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

/** MhdMusicApi's parts, offline: the login cookies it sends back and the answers it parses. */
@RunWith(RobolectricTestRunner.class)
public class MhdPartsTest {

    @Test
    public void cookiesOfTheStoreGoOutAsCookieHeader() {
        x.Ext.init(RuntimeEnvironment.getApplication());
        URI login = URI.create("https://api.music.example/OPENAPI/openApiLogin.json");
        HttpCookie session = new HttpCookie("JSESSID", "abc");
        HttpCookie secure = new HttpCookie("token", "xyz");
        // A secure cookie should only go out over https, which the http lookup below checks.
        secure.setSecure(true);
        DbCookieStore.INSTANCE.add(login, session);
        DbCookieStore.INSTANCE.add(login, secure);

        Map<String, List<String>> headers = CookieUtil.get(login, new HashMap<String, List<String>>(0));
        List<String> cookies = headers.get("Cookie");
        // The store gives no order, so the values are sorted before being compared.
        cookies.sort(null);
        assertEquals(Arrays.asList("JSESSID=abc", "token=xyz"), cookies);
        // The same host over plain http gets only the non-secure cookie.
        assertEquals(Arrays.asList("JSESSID=abc"),
                CookieUtil.get(URI.create("http://api.music.example/OPENAPI/openApiLogin.json"), new HashMap<>()).get("Cookie"));
        // A different host has no cookies, so no Cookie entry is added at all.
        assertNull(CookieUtil.get(URI.create("https://other.example/"), new HashMap<>()).get("Cookie"));
    }

    @Test
    public void answersParseIntoTheirBeans() {
        Gson gson = new Gson();
        assertNotNull(gson.fromJson("{\"trackLink\":{\"url\":\"u\"}}", TrackLinkResponse.class).getTrackLink());
        // An answer without trackLink leaves the field null rather than empty.
        assertNull(gson.fromJson("{\"code\":1}", TrackLinkResponse.class).getTrackLink());
        // Each empty object in musicinfo still counts as one element, giving 2.
        assertEquals(2, gson.fromJson("{\"musicinfo\":[{},{}]}", UniSoundTrackLinkResponse.class)
                .getMusicinfo().size());
        // The JSON escape \n becomes a real newline, so the key text keeps its line breaks.
        assertEquals("-----BEGIN PUBLIC KEY-----\nMIGf\n-----END PUBLIC KEY-----",
                gson.fromJson("{\"data\":\"-----BEGIN PUBLIC KEY-----\\nMIGf\\n-----END PUBLIC KEY-----\"}",
                        PublicKeyResponse.class).getData());
    }
}
