/*
 * Stand-in for the native UPnP media renderer engine (library platinum-jni behind
 * dlna/jni/PlatinumJniProxy): skips the library load, keeps whether the renderer runs and under
 * which name and uuid, and keeps the events the app sends it. The host plays a control point with
 * setUri/play/pause/stop/seek/getPosition, which invoke actions the way the engine does: by calling
 * PlatinumReflection.onActionReflection on the caller's thread, and only while the renderer runs.
 */
package host;

import com.quarinor.speaker.player.dlna.jni.PlatinumJniProxy;
import com.quarinor.speaker.player.dlna.jni.PlatinumReflection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(PlatinumJniProxy.class)
public class ShadowPlatinumJniProxy {

    /** An event sent to the engine: cmd is PlatinumReflection.MEDIA_RENDER_TOCONTRPOINT_*. */
    public static final class Event {
        public final int cmd;
        public final String value;

        Event(int cmd, String value) {
            this.cmd = cmd;
            this.value = value;
        }

        @Override
        public String toString() {
            return Integer.toHexString(cmd) + "=" + value;
        }
    }

    private static volatile boolean sRunning;
    private static volatile String sFriendName;
    private static volatile String sUuid;
    private static volatile int sStartCount;
    private static final List<Event> sEvents = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int startMediaRender(String friendName, String uuid) {
        sFriendName = friendName;
        sUuid = uuid;
        sRunning = true;
        sStartCount++;
        return 0;
    }

    @Implementation
    protected static int stopMediaRender() {
        sRunning = false;
        return 0;
    }

    @Implementation
    protected static boolean responseGenaEvent(int cmd, String value, String data) {
        sEvents.add(new Event(cmd, value));
        return sRunning;
    }

    /** Forgets all (Robolectric does not reset a custom shadow by itself): call before each test. */
    public static void reset() {
        sRunning = false;
        sFriendName = null;
        sUuid = null;
        sStartCount = 0;
        sEvents.clear();
    }

    public static boolean isRunning() {
        return sRunning;
    }

    public static String getFriendName() {
        return sFriendName;
    }

    public static String getUuid() {
        return sUuid;
    }

    /** How many times the renderer was started. */
    public static int getStartCount() {
        return sStartCount;
    }

    /** The events received so far, oldest first. */
    public static List<Event> getEvents() {
        return new ArrayList<>(sEvents);
    }

    /** The values of the events of one kind, oldest first. */
    public static List<String> getEventValues(int cmd) {
        List<String> values = new ArrayList<>();
        for (Event event : sEvents) {
            if (event.cmd == cmd) {
                values.add(event.value);
            }
        }
        return values;
    }

    public static void clearEvents() {
        sEvents.clear();
    }

    /** DIDL-Lite metadata of one music track, as control points send with SetAVTransportURI. */
    public static String didl(String title, String artist, String album, String url) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + escape(title) + "</dc:title>"
                + "<upnp:artist>" + escape(artist) + "</upnp:artist>"
                + "<upnp:album>" + escape(album) + "</upnp:album>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\">" + escape(url) + "</res>"
                + "</item></DIDL-Lite>";
    }

    /** SetAVTransportURI. Each action returns false when no renderer runs to take it. */
    public static boolean setUri(String url, String didlMetadata) {
        return invoke(PlatinumReflection.MEDIA_RENDER_CTL_MSG_SET_AV_URL, url, didlMetadata);
    }

    public static boolean play() {
        return invoke(PlatinumReflection.MEDIA_RENDER_CTL_MSG_PLAY, "1", "");
    }

    public static boolean pause() {
        return invoke(PlatinumReflection.MEDIA_RENDER_CTL_MSG_PAUSE, "", "");
    }

    public static boolean stop() {
        return invoke(PlatinumReflection.MEDIA_RENDER_CTL_MSG_STOP, "", "");
    }

    /** Seek to REL_TIME "HH:MM:SS". */
    public static boolean seek(String time) {
        return invoke(PlatinumReflection.MEDIA_RENDER_CTL_MSG_SEEK, time, "");
    }

    /** GetPositionInfo: the app answers with a position event. */
    public static boolean getPosition() {
        return invoke(PlatinumReflection.MEDIA_RENDER_CTL_MSG_GET_POSITION, "", "");
    }

    private static boolean invoke(int cmd, String value, String data) {
        if (!sRunning) {
            return false;
        }
        PlatinumReflection.onActionReflection(cmd, value, data);
        return true;
    }

    private static String escape(String text) {
        return text == null ? ""
                : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
