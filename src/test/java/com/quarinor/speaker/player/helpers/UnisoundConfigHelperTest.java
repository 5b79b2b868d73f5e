/*
 * Checks that UnisoundConfigHelper reads its keys from unisound/config/config.mg on external
 * storage: nothing before the file exists, the values once written, and null and false again when
 * storage is reported removed.
 */
package com.quarinor.speaker.player.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The music server address and environment come from unisound/config/config.mg on storage. */
@RunWith(RobolectricTestRunner.class)
public class UnisoundConfigHelperTest {

    @Test
    public void readsKeysOfTheConfigFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertNull(UnisoundConfigHelper.getMhdMusicAddr());

        File config = new File(Environment.getExternalStorageDirectory(), "unisound/config/config.mg");
        config.getParentFile().mkdirs();
        // The "#" line is ignored and spaces around "=" are trimmed; with version_type=develop the
        // environment flag is expected true.
        Files.write(config.toPath(), "# speaker\nversion_type=develop\nmusic_server_addr = http://127.0.0.1:8123/music\n"
                .getBytes(StandardCharsets.UTF_8));

        assertEquals("http://127.0.0.1:8123/music", UnisoundConfigHelper.getMhdMusicAddr());
        assertTrue(UnisoundConfigHelper.getMhdMusicNetEnvironment());

        // The file is still on disk, so the getters must check the storage state on every call
        // rather than keep an earlier read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(UnisoundConfigHelper.getMhdMusicAddr());
        assertFalse(UnisoundConfigHelper.getMhdMusicNetEnvironment());
    }
}
