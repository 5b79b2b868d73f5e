/*
 * Sends a fire-and-forget JSON POST recording that a device read a news item, but only for ids
 * containing "zk". mark builds the body from RequestContent, sets timeouts and cookies, and queues
 * the post on the xUtils HTTP client. The shared static callback parses the reply into Response
 * and only logs whether returnCode is "0". Every failure is printed or logged and never reaches
 * the caller.
 */
package com.quarinor.speaker.player.helpers;

import com.google.gson.reflect.TypeToken;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.mhdInterface.unisound.tool.JsonTool;

import java.lang.reflect.Type;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ZkNewsTracker {
    private static String TAG = ZkNewsTracker.class.getSimpleName();
    private static String apiUrl = "http://news-stats.example/news/statRead";
    /**
     * Used for both the connect and the read timeout.
     */
    private static final int CONNECT_TIMEOUT = 2000;

    /**
     * Returns before the reply arrives, and the outcome is seen only by requestCallback. A null id
     * or one without "zk" sends nothing.
     */
    public static void mark(String id, String mac) {
        if (id == null || !id.contains("zk")) {
            return;
        }
        // The constructor takes the news id first and the device id second, matching id then mac
        // here.
        RequestContent requestContent = new RequestContent(id, mac);
        Logger.d(TAG + "--->>postJsonRequest jsonContent:" + JsonTool.toJson(requestContent));
        try {
            RequestParams requestParams = new RequestParams(apiUrl);
            requestParams.setConnectTimeout(CONNECT_TIMEOUT);
            requestParams.setReadTimeout(CONNECT_TIMEOUT);
            requestParams.setUseCookie(true);
            requestParams.setBodyContent(JsonTool.toJson(requestContent));
            requestParams.setAsJsonContent(true);
            Logger.i(TAG + " requestParams : " + requestParams.toString());
            x.http().post(requestParams, requestCallback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A single static instance serves every request, so it cannot tell which id a given reply
     * belongs to.
     */
    private static Callback.CommonCallback<String> requestCallback = new Callback.CommonCallback<String>() {

        @Override
        public void onSuccess(String s) {
            Logger.i(TAG + " ZkNewsTracker response: " + s);
            Response response = parseData(s);
            if (response != null) {
                // Success is only logged, and nothing is retried or reported back on any other
                // code.
                boolean result = "0".equals(response.getReturnCode());

                Logger.i(TAG + " ZkNewsTracker result: " + result);
            }
        }

        @Override
        public void onError(Throwable throwable, boolean b) {
            throwable.printStackTrace();
        }

        @Override
        public void onCancelled(Callback.CancelledException e) {
            e.printStackTrace();
        }

        @Override
        public void onFinished() {

        }
    };

    /**
     * Returns null when parsing throws, which onSuccess checks before reading returnCode.
     */
    private static Response parseData(String responseString) {
        Response responseObject = null;
        Type type = new TypeToken<Response>() {
        }.getType();
        try {
            responseObject = JsonTool.fromJson(responseString, type);
            Logger.d(TAG + responseString);
        } catch (Exception e) {
            Logger.e(TAG + "--->>postJsonRequest get response parse exception");
        }
        return responseObject;
    }

    /**
     * Holds the parsed reply, where a returnCode of "0" counts as success.
     */
    private static class Response {
        String returnCode;
        String returnMsg;

        public String getReturnCode() {
            return returnCode;
        }

        public void setReturnCode(String returnCode) {
            this.returnCode = returnCode;
        }

        public String getReturnMsg() {
            return returnMsg;
        }

        public void setReturnMsg(String returnMsg) {
            this.returnMsg = returnMsg;
        }
    }

    /**
     * Holds the device and news ids that mark serializes as the request body.
     */
    private static class RequestContent {
        String deviceId;//终端Mac
        String newsId;//新闻Id

        public RequestContent(String newsId, String deviceId) {
            this.deviceId = deviceId;
            this.newsId = newsId;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getNewsId() {
            return newsId;
        }

        public void setNewsId(String newsId) {
            this.newsId = newsId;
        }
    }
}
