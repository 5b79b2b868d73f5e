/*
 * Resolves a song id and a device udid into a SongInfo from the music service. getMusicUrl wraps
 * the parameters in a request envelope built by RequestProtocolFactory. It posts the envelope
 * synchronously as a JSON body with one-second connect and read timeouts. It then parses the reply
 * into a BsResponse and extracts the entity as SongInfo. Any failure in sending or parsing yields
 * null.
 */
package com.quarinor.speaker.player.mhdInterface.unisound;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.mhdInterface.unisound.api.HttpUrl;
import com.quarinor.speaker.player.mhdInterface.unisound.bean.BsResponse;
import com.quarinor.speaker.player.mhdInterface.unisound.bean.MusicParam;
import com.quarinor.speaker.player.mhdInterface.unisound.bean.SongInfo;
import com.quarinor.speaker.player.mhdInterface.unisound.request.BsRequestHeader;
import com.quarinor.speaker.player.mhdInterface.unisound.request.RequestProtocolFactory;
import com.quarinor.speaker.player.mhdInterface.unisound.tool.JsonTool;

import java.lang.reflect.Type;

import org.xutils.http.RequestParams;
import org.xutils.x;

public class MusicClient {
    private static final int CONNECT_TIMEOUT = 1000;
    private static final String TAG = MusicClient.class.getSimpleName();

    /**
     * This holder class creates the single MusicClient on the first getInstance call.
     */
    private static final class SingleFactory {
        protected static MusicClient instant = new MusicClient();
    }

    public static MusicClient getInstance() {
        return SingleFactory.instant;
    }

    private MusicClient() {
    }

    public SongInfo getMusicUrl(String id, String udid) {
        SongInfo songInfo = null;
        BsRequestHeader<MusicParam> content = getMusicParamBsRequestHeader(id, udid);
        Logger.d(TAG + "--->>postJsonRequest jsonContent:" + JsonTool.toJson(content));
        try {
            // The URL is read on each call, so a change made through HttpUrl takes effect on the
            // next request.
            RequestParams requestParams = new RequestParams(HttpUrl.URL_MUSIC_BY_ID);
            requestParams.setConnectTimeout(CONNECT_TIMEOUT);
            requestParams.setReadTimeout(CONNECT_TIMEOUT);
            requestParams.setUseCookie(true);
            requestParams.setBodyContent(JsonTool.toJson(content));
            requestParams.setAsJsonContent(true);
            Logger.i("requestParams : " + requestParams.toString());
            String result = x.http().postSync(requestParams, String.class);
            Logger.i("getMusicUrl result: " + result);
            // parseData returns null instead of throwing on bad JSON, so an unparsable reply
            // leaves songInfo null.
            BsResponse bsResponse = parseData(result);
            if (bsResponse != null) {
                songInfo = bsResponse.getEntity(SongInfo.class);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            songInfo = null;
        }
        return songInfo;
    }

    private BsResponse parseData(String json) {
        Type type = new TypeToken<BsResponse>() {
        }.getType();
        BsResponse bsResponse = null;
        try {
            bsResponse = JsonTool.fromJson(json, type);
            // The raw reply is logged only after it parses without an exception.
            Log.d("MusicClient", json);
        } catch (Exception e) {
            Log.e("MusicClient", "--->>postJsonRequest get response parse exception");
        }
        return bsResponse;
    }

    private BsRequestHeader<MusicParam> getMusicParamBsRequestHeader(String id, String udid) {
        MusicParam musicParam = new MusicParam();
        musicParam.setId(id);
        musicParam.setUdid(udid);
        return RequestProtocolFactory.buildRequestContent("music", "getActualMusicById", musicParam);
    }
}
