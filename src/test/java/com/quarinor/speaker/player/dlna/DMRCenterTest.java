/*
 * Checks how DMRCenter turns actions invoked by the engine into calls on the listener registered
 * through MediaControlProcessor, and how it answers a position query. The listener records the
 * DlnaMediaModel of each play command and the position of each seek, and reports a fixed position
 * of 3_725_000 ms. Every action goes through invoke, which waits on EchoExecutor before the test
 * asserts. ShadowPlatinumJniProxy records the events sent back toward the control point and is
 * reset before each test.
 */
package com.quarinor.speaker.player.dlna;

import static com.quarinor.speaker.player.dlna.jni.PlatinumReflection.MEDIA_RENDER_CTL_MSG_GET_POSITION;
import static com.quarinor.speaker.player.dlna.jni.PlatinumReflection.MEDIA_RENDER_CTL_MSG_SEEK;
import static com.quarinor.speaker.player.dlna.jni.PlatinumReflection.MEDIA_RENDER_CTL_MSG_SET_AV_URL;
import static com.quarinor.speaker.player.dlna.jni.PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_POSITION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quarinor.speaker.player.EchoExecutor;
import com.quarinor.speaker.player.dlna.center.DLNAGenaEventBrocastFactory;
import com.quarinor.speaker.player.dlna.center.DMRCenter;
import com.quarinor.speaker.player.dlna.center.DlnaMediaModel;
import com.quarinor.speaker.player.dlna.center.MediaControlProcessor;

import host.ShadowPlatinumJniProxy;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The engine's actions as MediaControlProcessor commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatinumJniProxy.class,
        instrumentedPackages = "com.quarinor.speaker.player.dlna.jni")
public class DMRCenterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DMRCenter center = new DMRCenter(app);
    private final MediaControlProcessor processor = new MediaControlProcessor();
    /**
     * A copy-on-write list, since the listener can be called from EchoExecutor's thread while the
     * test thread reads the list.
     */
    private final List<Object> commands = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        ShadowPlatinumJniProxy.reset();
        processor.register(new MediaControlProcessor.IMediaControlListener() {
            public void onPlayCommand(DlnaMediaModel mediaInfo) {
                commands.add(mediaInfo);
            }

            public void onStartCommand() {
            }

            public void onPauseCommand() {
            }

            public void onStopCommand() {
            }

            public void onSeekCommand(int seekPos) {
                commands.add(seekPos);
            }

            // 3_725_000 ms is 3725 s, which is 1 h 2 min 5 s; the position test expects exactly
            // "01:02:05" from it.
            public int onGetPositionCommand() {
                return 3_725_000;
            }
        });
    }

    @After
    public void tearDown() {
        // Unregisters so this test's listener does not receive commands from a later test.
        processor.unregister();
    }

    private void invoke(int cmd, String value, String data) throws Exception {
        center.onActionInvoke(cmd, value, data);
        // Waits until a no-op submitted after the action has run on EchoExecutor, so the command
        // the action queued has reached the listener before any assertion.
        EchoExecutor.getInstance().submit(() -> null).get();
    }

    @Test
    public void setUriBecomesPlayCommandWithDidlLiteMetadata() throws Exception {
        String url = "http://localhost/a.mp3";
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item>"
                + "<dc:title>A &amp; B</dc:title><dc:creator>Band</dc:creator>"
                + "<upnp:album>Live</upnp:album></item></DIDL-Lite>";
        // The DIDL title "A &amp; B" must come out entity-decoded; the second call with empty
        // metadata still yields a model with the url but a null title.
        invoke(MEDIA_RENDER_CTL_MSG_SET_AV_URL, url, didl);
        invoke(MEDIA_RENDER_CTL_MSG_SET_AV_URL, url, "");
        DlnaMediaModel model = (DlnaMediaModel) commands.get(0);
        assertEquals(url, model.getUrl());
        assertEquals("A & B", model.getTitle());
        assertEquals("Band", model.getArtist());
        assertEquals("Live", model.getAlbum());
        DlnaMediaModel bare = (DlnaMediaModel) commands.get(1);
        assertEquals(url, bare.getUrl());
        assertNull(bare.getTitle());
    }

    @Test
    public void seekTimeIsParsedToMillisecondsAndBadTimesAreDropped() throws Exception {
        // Worked: 1*3_600_000 + 2*60_000 + 3*1_000 = 3_723_000, and "0:00:05.500" keeps its
        // fraction as 5_500; "00:75:00", "5" and null produce no seek call, so only two entries
        // remain.
        invoke(MEDIA_RENDER_CTL_MSG_SEEK, "01:02:03", "");
        invoke(MEDIA_RENDER_CTL_MSG_SEEK, "0:00:05.500", "");
        invoke(MEDIA_RENDER_CTL_MSG_SEEK, "00:75:00", "");
        invoke(MEDIA_RENDER_CTL_MSG_SEEK, "5", "");
        invoke(MEDIA_RENDER_CTL_MSG_SEEK, null, "");
        assertEquals(Arrays.asList(3_723_000, 5_500), commands);
    }

    @Test
    public void positionQueryIsAnsweredWithPositionEvent() throws Exception {
        DLNAGenaEventBrocastFactory factory = new DLNAGenaEventBrocastFactory(app);
        // The factory is registered around the query, and the main looper is run before
        // unregistering it, so work the answer posts there happens while the factory is still
        // registered.
        factory.registerBrocast();
        invoke(MEDIA_RENDER_CTL_MSG_GET_POSITION, "", "");
        shadowOf(Looper.getMainLooper()).idle();
        factory.unRegisterBrocast();
        assertEquals(Arrays.asList("01:02:05"),
                ShadowPlatinumJniProxy.getEventValues(MEDIA_RENDER_TOCONTRPOINT_SET_MEDIA_POSITION));
    }
}
