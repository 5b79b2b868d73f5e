/*
 * Dispatches each action the native engine reflects through PlatinumReflection, on the engine's
 * thread, to a MediaControlProcessor broadcast. A new transport URI is first turned into a
 * DlnaMediaModel by pulling title, artist and album out of its DIDL-Lite metadata. A seek target
 * is parsed from clock text into milliseconds, and an invalid target is logged and dropped. A
 * position request is answered at once: the value MediaControlProcessor returns is sent back as a
 * GENA position event.
 */
package com.quarinor.speaker.player.dlna.center;

import android.content.Context;
import android.util.Xml;

import com.quarinor.speaker.player.dlna.jni.PlatinumReflection;
import com.quarinor.speaker.player.dlna.util.CommonLog;
import com.quarinor.speaker.player.dlna.util.LogFactory;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Turns the engine's actions into MediaControlProcessor commands.
 */
public class DMRCenter implements PlatinumReflection.ActionReflectionListener {
    private static final CommonLog log = LogFactory.createLog();

    private final Context mContext;

    public DMRCenter(Context context) {
        mContext = context;
    }

    @Override
    public void onActionInvoke(int cmd, String value, String data) {
        log.i("onActionInvoke cmd = " + cmd + ", value = " + value);
        switch (cmd) {
            case PlatinumReflection.MEDIA_RENDER_CTL_MSG_SET_AV_URL:
                MediaControlProcessor.sendPlayBrocast(mContext, createMediaModel(value, data));
                break;
            case PlatinumReflection.MEDIA_RENDER_CTL_MSG_PLAY:
                MediaControlProcessor.sendStartBrocast(mContext);
                break;
            case PlatinumReflection.MEDIA_RENDER_CTL_MSG_PAUSE:
                MediaControlProcessor.sendPauseBrocast(mContext);
                break;
            case PlatinumReflection.MEDIA_RENDER_CTL_MSG_STOP:
                MediaControlProcessor.sendStopBorocast(mContext);
                break;
            case PlatinumReflection.MEDIA_RENDER_CTL_MSG_SEEK:
                // A time that does not parse is rejected here, so no seek is broadcast.
                int time = parseSeekTime(value);
                if (time >= 0) {
                    MediaControlProcessor.sendSeekBrocast(mContext, time);
                } else {
                    log.e("bad seek time: " + value);
                }
                break;
            case PlatinumReflection.MEDIA_RENDER_CTL_MSG_GET_POSITION:
                // The position comes back synchronously and is reported straight away, formatted
                // by the GENA factory as "HH:MM:SS".
                int position = MediaControlProcessor.sendGetPositionBrocast(mContext);
                DLNAGenaEventBrocastFactory.sendSeekEvent(mContext, position);
                break;
            default:
                log.e("unknown action " + cmd);
                break;
        }
    }

    /** "H:MM:SS" or "HH:MM:SS", with an optional fraction of a second, in ms; -1 if not a time. */
    private static int parseSeekTime(String value) {
        if (value == null) {
            return -1;
        }
        // Only the whole string is trimmed, so "1:02:03.5" splits into "1", "02" and "03.5"; any
        // other number of parts, or spaces inside a part, gives -1.
        String[] parts = value.trim().split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);
            double seconds = Double.parseDouble(parts[2]);
            // Hours are unbounded, minutes must be 0 to 59, and seconds may carry a fraction but
            // must stay below 60.
            if (hours < 0 || minutes < 0 || minutes > 59 || seconds < 0 || seconds >= 60) {
                return -1;
            }
            // For "1:02:03.5": (3600 + 120) * 1000 = 3720000, plus round(3500.0) = 3723500 ms; the
            // 1000L keeps the intermediate product in long.
            return (int) ((hours * 3600 + minutes * 60) * 1000L + Math.round(seconds * 1000));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Title, artist (upnp:artist, else dc:creator) and album of the first item of the metadata. */
    private static DlnaMediaModel createMediaModel(String url, String metadata) {
        String title = null;
        String artist = null;
        String creator = null;
        String album = null;
        // With null or blank metadata, the model carries only the URL and its other fields are
        // null.
        if (metadata != null && !metadata.trim().isEmpty()) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, getName returns local names, so dc:title matches "title" and
                // upnp:artist matches "artist".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(new StringReader(metadata));
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT;
                        type = parser.next()) {
                    if (type != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    // Each field keeps its first match in document order; later items cannot
                    // overwrite it.
                    if ("title".equals(name) && title == null) {
                        title = parser.nextText();
                    } else if ("artist".equals(name) && artist == null) {
                        artist = parser.nextText();
                    } else if ("creator".equals(name) && creator == null) {
                        creator = parser.nextText();
                    } else if ("album".equals(name) && album == null) {
                        album = parser.nextText();
                    }
                }
            } catch (Exception e) {
                // A parse error keeps whatever fields were read before it, and the model is still
                // built.
                log.e("bad DIDL-Lite metadata: " + e);
            }
        }
        // upnp:artist wins over dc:creator whichever of the two appears first.
        return new DlnaMediaModel(url, title, artist != null ? artist : creator, album);
    }
}
