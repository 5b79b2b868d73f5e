package com.quarinor.speaker.player.mhdInterface.unisound.tool;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON of the music server's requests and responses (Gson).
 */
public class JsonTool {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
