/*
 * Fetches playable track data from two remote music services through blocking xUtils HTTP POSTs.
 * trackLinkApi keeps a login session in SPHelper preferences. When the stored cookie timestamp is
 * zero or older than seven days, it calls loginApi first, which saves the cleaned public key, the
 * session cookie value and a timestamp. trackLinkApi then reads those values back, serializes the
 * request with Gson, encrypts it with the public key and sends it with the login address's
 * cookies. unisoundTrackLinkApi needs no session, and every network method catches all Throwables
 * and returns null on failure, so callers must check the result.
 */
package com.quarinor.speaker.player.mhdInterface;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.quarinor.speaker.player.helpers.SPHelper;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.util.RSAUtils;

import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.http.RequestParams;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

/**
 * get TrackLink data api
 */
public class MhdMusicApi {
    private static final String SP_NAME_MHD_MUSIC_API_PUBLICKEY = "MHD_MUSIC_API_PUBLICKEY";
    private static final String SP_NAME_MHD_MUSIC_API_COOKIE = "MHD_MUSIC_API_COOKIE";
    private static final String SP_NAME_MHD_MUSIC_API_COOKIETIME = "MHD_MUSIC_API_COOKIETIME";

    private static final int CONNECT_TIMEOUT = 5000;
    private static final String REQUEST_GET_TRACKLINK_ADDRESS = "https://dev-openapi.dmhmusic.com/auth/";
    private static final String REQUEST_GET_TRACKLINK_PARAMETER = "q";

    private static final String REQUEST_LOGIN_ADDRESS = "https://dev-openapi.dmhmusic.com/OPENAPI/openApiLogin.json";
    private static final String REQUEST_LOGIN_PARAMETER = "q_source";

    private static final String REQUEST_UNISOUND_GET_TRACKLINK_ADDRESS = "http://10.30.4.12:8080/data-cloud-service/rest/v1/music/get_song_by_id";

    /**
     * @return get TrackLink data api from UniSound
     */
    public static UniSoundTrackLink unisoundTrackLinkApi(Context context, String Id) {
        UniSoundTrackLink trackLink = null;
        // A null id returns null before any request is built; every other id, including an empty
        // one, is sent as given.
        if (Id == null) {
            return trackLink;
        }
        try {
            RequestParams requestParams = new RequestParams(REQUEST_UNISOUND_GET_TRACKLINK_ADDRESS);
            requestParams.setConnectTimeout(CONNECT_TIMEOUT);
            requestParams.addQueryStringParameter("id", Id);
            requestParams.addQueryStringParameter("appkey", "YOUR_APP_KEY");

            requestParams.addQueryStringParameter("secret", "YOUR_APP_KEY");

            requestParams.addQueryStringParameter("sid", "uni_internal_test_session_id");
            requestParams.addQueryStringParameter("uni_key", "uni_internal_test_appkey");
            requestParams.addQueryStringParameter("uni_uid", "uni_internal_apidoc_test_id");
            requestParams.addQueryStringParameter("source", "6");
            Logger.i("requestParams : " + requestParams.toString());
            // postSync blocks the calling thread until the response arrives or the request fails.
            String result = x.http().postSync(requestParams, String.class);
            Logger.i("get TrackLink result: " + result);
            UniSoundTrackLinkResponse trackLinkResponse = new Gson().fromJson(result, UniSoundTrackLinkResponse.class);
            // Only the first entry of musicinfo is used; an empty list throws inside the try, and
            // the catch turns that into a null result.
            if (trackLinkResponse != null && trackLinkResponse.getMusicinfo() != null) {
                trackLink = trackLinkResponse.getMusicinfo().get(0);
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return trackLink;
    }

    /**
     * get TrackLink data api
     */
    public static TrackLink trackLinkApi(Context context, String Id) {
        TrackLink trackLink = null;
        try {

            long cookietime = SPHelper.getLongValue(context, SP_NAME_MHD_MUSIC_API_COOKIETIME);
            long currentTime = System.currentTimeMillis();
            // Seven days in milliseconds is 7*24*3600*1000 = 604,800,000, which still fits in an
            // int before being added to the long timestamp. A zero timestamp is treated as having
            // no session.
            if (currentTime > cookietime + (7 * 24 * 3600 * 1000)
                    || cookietime == 0) { // Cookie expired
                // The returned key is ignored, because the values loginApi writes to SPHelper are
                // read back just below. If login finds no session cookie, the timestamp is not
                // refreshed, so the next call logs in again.
                loginApi(context, "YOUR_APP_KEY");
            }

            String cookie = SPHelper.getStringValue(context, SP_NAME_MHD_MUSIC_API_COOKIE);
            String publicKey = SPHelper.getStringValue(context, SP_NAME_MHD_MUSIC_API_PUBLICKEY);
            // If no login ever stored either value, no request is sent and null is returned.
            if (publicKey == null || cookie == null) {
                return trackLink;
            }

            // The id and the fixed value 128 are serialized to JSON and then RSA-encrypted with
            // the stored public key.
            TrackLinkRequest trackLinkRequest = new TrackLinkRequest(Id, 128);
            String trackLinkRequestString = new Gson().toJson(trackLinkRequest);
            Logger.i("trackLinkRequestString : " + trackLinkRequestString);
            Logger.i("publicKey : " + publicKey);

            String encryptValue = RSAUtils.encryptByPublicKey(trackLinkRequestString,
                    publicKey);
            Logger.i("q encryptValue : " + encryptValue);
            RequestParams requestParams = new RequestParams(REQUEST_GET_TRACKLINK_ADDRESS);
            requestParams.setConnectTimeout(CONNECT_TIMEOUT);
            // The encrypted value is added as one body entry already written in q=value form, with
            // no separate parameter name.
            requestParams.addBodyParameter(null, REQUEST_GET_TRACKLINK_PARAMETER + "=" + encryptValue);
            // Cookies are looked up for the login address, where the session cookie was set,
            // rather than the track address. When no Cookie entry exists, the request goes out
            // without that header.
            Map<String, List<String>> map = CookieUtil.get(URI.create(REQUEST_LOGIN_ADDRESS),
                    new HashMap<String, List<String>>(0));
            List<String> listCookie = map.get("Cookie");
            if (listCookie != null) {
                requestParams.addHeader("Cookie", TextUtils.join(";", listCookie));
            }
            Logger.i("requestParams : " + requestParams.toString());
            String result = x.http().postSync(requestParams, String.class);
            Logger.i("get TrackLink result: " + result);
            TrackLinkResponse trackLinkResponse = new Gson().fromJson(result, TrackLinkResponse.class);
            // An empty body makes Gson return null, so the next call throws and the catch yields a
            // null result.
            trackLink = trackLinkResponse.getTrackLink();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return trackLink;
    }

    /**
     * login api
     *
     * @param ApiKey ApiKey for request
     * @return public key from the login response
     */
    public static String loginApi(Context context, String ApiKey) {
        String publicKey = null;
        String cookie = null;
        RequestParams requestParams = new RequestParams(REQUEST_LOGIN_ADDRESS);
        // Cookies are enabled so the cookie store keeps the session cookie from the login reply,
        // which is read back below.
        requestParams.setUseCookie(true);
        requestParams.setConnectTimeout(CONNECT_TIMEOUT);
        requestParams.addBodyParameter(REQUEST_LOGIN_PARAMETER, ApiKey);
        try {
            String result = x.http().postSync(requestParams, String.class);
            Logger.i("get publicKey result: " + result);
            PublicKeyResponse publicKeyResponse = new Gson().fromJson(result, PublicKeyResponse.class);

            String data = publicKeyResponse.getData();
            if (data != null) {
                // These steps reduce the PEM text to bare base64. They remove newlines,
                // backslashes (the regex \\\\ matches one), the BEGIN/END labels and the dash runs
                // around them. The standard base64 alphabet has no dashes, so removing them leaves
                // the key body intact.
                data = data.replaceAll("\n", "");
                data = data.replaceAll("\\\\", "");
                data = data.replace("BEGIN PUBLIC KEY", "");
                data = data.replace("END PUBLIC KEY", "");
                data = data.replaceAll("-", "");
                publicKey = data;
                SPHelper.setStringValue(context, SP_NAME_MHD_MUSIC_API_PUBLICKEY, publicKey);
            }

            DbCookieStore cookieStore = DbCookieStore.INSTANCE;
            List<HttpCookie> list = cookieStore.get(URI.create(REQUEST_LOGIN_ADDRESS));
            for (HttpCookie httpCookie : list) {
                String name = httpCookie.getName();
                String value = httpCookie.getValue();
                Logger.i("httpCookie name : " + name);
                Logger.i("httpCookie Domain : " + httpCookie.getDomain() + ", Path: " +
                        httpCookie.getPath() + ", MaxAge: " + httpCookie.getMaxAge()
                        + ", Comment: " + httpCookie.getComment() + ", CommentURL: " +
                        httpCookie.getCommentURL());
                // Only the cookie named JSESSID is persisted. The cookie time is written only
                // here, and it drives the seven-day expiry check in trackLinkApi.
                if ("JSESSID".equals(name)) {
                    cookie = value;
                    SPHelper.setStringValue(context, SP_NAME_MHD_MUSIC_API_COOKIE, cookie);
                    SPHelper.setLongValue(context, SP_NAME_MHD_MUSIC_API_COOKIETIME, System.currentTimeMillis());
                }
            }
            Logger.i("get publicKey : " + publicKey + ", cookie found: " + (cookie != null));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return publicKey;
    }

    private MhdMusicApi() {

    }

    /**
     * @return used to get single MhdMusicApi instance
     */
    public static MhdMusicApi getInstance() {
        // Uses a static holder class, so the single instance is created only when getInstance
        // first loads SongAddressRequesterFactory.
        return SongAddressRequesterFactory.ourInstance;
    }

    /**
     * used to get single MhdMusicApi instance
     */
    private static class SongAddressRequesterFactory {
        private static final MhdMusicApi ourInstance = new MhdMusicApi();
    }

}
