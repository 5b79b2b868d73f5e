/*
 * Checks that a play request's song list and a position report survive two round trips: writing to
 * an Android Parcel and reading back, and parsing from or writing to JSON with the field names the
 * message center uses. Both directions are compared through Gson output, so every serialized field
 * is checked.
 */
package com.quarinor.speaker.player.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quarinor.speaker.player.helpers.MessageHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Songs and positions cross the binder as Parcels and the message center as JSON. */
@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {
    /**
     * Two songs: the first has a null url and no artist, album or itemType; the second fills every
     * field, with itemType 1. This covers both missing and complete fields.
     */
    private static final String PLAY_LIST = "[{\"title\":\"醉赤壁\",\"url\":null,\"itemId\":\"100_kw_MUSIC_438658\"},"
            + "{\"title\":\"江南\",\"url\":\"http://127.0.0.1/a.mp3\",\"itemId\":\"n1\",\"artist\":\"A\","
            + "\"album\":\"B\",\"itemType\":1}]";

    @Test
    public void songsAndPositionComeBackWholeFromAParcel() {
        PlayRequestInfo request = new PlayRequestInfo();
        request.setIndex(1);
        request.setItemList(MessageHelper.jsonToArrayList(PLAY_LIST, PlaySong.class));
        PlayPositionInfo position = new PlayPositionInfo();
        position.setMusic_id("n1");
        position.setPlay_time(1500);
        position.setTotal_time(180000);
        position.setStatus(1);
        position.setTimestamp("1700000000000");

        // Both objects share one Parcel and are read back in the order they were written, request
        // first.
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        position.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets the reads start at the first written byte; without it
        // createFromParcel would read from the end of the data.
        parcel.setDataPosition(0);
        PlayRequestInfo requestBack = PlayRequestInfo.CREATOR.createFromParcel(parcel);
        PlayPositionInfo positionBack = PlayPositionInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        Gson gson = new Gson();
        // Gson leaves out null fields by default, so the first song's null url counts as absent on
        // both sides of the comparison.
        assertEquals(gson.toJson(request.getItemList()), gson.toJson(requestBack.getItemList()));
        assertEquals(gson.toJson(position), gson.toJson(positionBack));
    }

    @Test
    public void jsonNamesAreThoseOfTheMessageCenter() {
        List<PlaySong> songs = MessageHelper.jsonToArrayList(PLAY_LIST, PlaySong.class);
        assertEquals("100_kw_MUSIC_438658", songs.get(0).getItemId());
        // The first song has no itemType in the JSON, so the int keeps its default of 0.
        assertEquals(0, songs.get(0).getItemType());
        PlaySong paged = songs.get(1);
        // Joining all six fields into one string checks the whole mapping in a single assertion.
        assertEquals("江南|http://127.0.0.1/a.mp3|n1|A|B|1", paged.getTitle() + "|" + paged.getUrl() + "|"
                + paged.getItemId() + "|" + paged.getArtist() + "|" + paged.getAlbum() + "|" + paged.getItemType());

        PlayPositionInfo position = new PlayPositionInfo();
        position.setMusic_id("bd1");
        position.setPlay_time(2000);
        position.setTotal_time(3000);
        position.setStatus(1);
        position.setTimestamp("42");
        JsonObject body = new Gson().toJsonTree(position).getAsJsonObject();
        // The expected text fixes the snake_case names, the order of the fields, and the types:
        // the times and status are JSON numbers, while timestamp is a JSON string.
        assertEquals("{\"music_id\":\"bd1\",\"play_time\":2000,\"total_time\":3000,\"status\":1,\"timestamp\":\"42\"}",
                body.toString());
    }
}
