/*
 * Resolves a song id to a SongInfo through the local music server. setUp starts the server and
 * writes its address into config.mg on external storage. UnisoundConfigHelper then reads the
 * address and HttpUrl is pointed at it, so MusicClient's requests reach the test server. Each test
 * stops the server in tearDown.
 */
package com.quarinor.speaker.player.mhdInterface.unisound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import com.quarinor.speaker.player.helpers.UnisoundConfigHelper;
import com.quarinor.speaker.player.mhdInterface.unisound.api.HttpUrl;
import com.quarinor.speaker.player.mhdInterface.unisound.bean.SongInfo;

import host.MusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.xutils.x;

/** A song link from the music server: config.mg -> HttpUrl -> MusicClient -> server -> SongInfo. */
@RunWith(RobolectricTestRunner.class)
public class MusicClientTest {

    @Before
    public void setUp() throws Exception {
        x.Ext.init(RuntimeEnvironment.getApplication());
        // External storage must report mounted before the config is written there and read back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The address written is the one returned by start, so the config always names the running
        // server.
        MusicServer.writeConfig(Environment.getExternalStorageDirectory(), MusicServer.start());
        // what util/Common does with the configured address at start
        HttpUrl.setUrlMusicById(UnisoundConfigHelper.getMhdMusicAddr());
    }

    @After
    public void tearDown() {
        MusicServer.stop();
    }

    @Test
    public void knownIdGivesTheServersSong() {
        // The second argument is passed as a device id; only the song id decides which song comes
        // back.
        SongInfo song = MusicClient.getInstance().getMusicUrl("1002", "udid-1");
        assertEquals("Paper Lanterns", song.getTitle());
        assertEquals("http://media.music.example/1002.mp3", song.getUrl());
        assertEquals("The Quiet Hours", song.getArtist());
        assertEquals("Night Market", song.getAlbum());
    }

    @Test
    public void unknownIdOrNoServerGivesNoSong() {
        assertNull(MusicClient.getInstance().getMusicUrl("no-such-id", "udid-1"));
        // After the server stops, the same known id gives null instead of an exception.
        MusicServer.stop();
        assertNull(MusicClient.getInstance().getMusicUrl("1002", "udid-1"));
    }
}
