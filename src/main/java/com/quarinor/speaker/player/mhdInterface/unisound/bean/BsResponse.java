package com.quarinor.speaker.player.mhdInterface.unisound.bean;

import com.google.gson.JsonElement;
import com.quarinor.speaker.player.mhdInterface.unisound.tool.JsonTool;

/**
 * Answer envelope of the music server, the counterpart of BsRequestHeader: beside the request's
 * version, businessType and command and a returnMsg, it holds a returnCode ("0" when the command
 * succeeded) and the command's data; only these two are read.
 */
public class BsResponse {
    private static final String RETURN_CODE_OK = "0";

    private String returnCode;
    private JsonElement data;

    /**
     * The data as an instance of clazz, or null when the server answered an error or no data.
     */
    public <T> T getEntity(Class<T> clazz) {
        if (!RETURN_CODE_OK.equals(returnCode) || data == null || data.isJsonNull()) {
            return null;
        }
        return JsonTool.fromJson(JsonTool.toJson(data), clazz);
    }
}
