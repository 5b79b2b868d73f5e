/*
 * Uses a MessageDispatchManager as the app's "msgcenter" service to check MessageReceiver and
 * MessageSender. Outgoing commands are recorded as what/arg1/arg2 together with their unwrapped
 * payloads. Replies sent on category 8 must reach the listener only after the main looper runs,
 * and only for reply codes. A third test checks that stopping AndroidlogHelper's log record ends
 * the recording process.
 */
package com.quarinor.speaker.player.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;

import com.google.gson.Gson;
import com.quarinor.speaker.player.model.PlayRequestInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J18: the tester client's commands go out on the message center; the player's replies reach its listener. */
@RunWith(RobolectricTestRunner.class)
public class TesterClientTest {
    /**
     * Each reported reply, written as "command=result", in arrival order.
     */
    private final List<String> responses = new ArrayList<>();
    private final MessageDispatchManager center = new MessageDispatchManager();
    private Application app;
    private MessageReceiver receiver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The center is installed before the MessageReceiver is created, so any lookup of the
        // msgcenter service returns this instance.
        shadowOf(app).setSystemService("msgcenter", center);
        receiver = new MessageReceiver(app);
        receiver.setPlayerResponseListener((command, result) -> responses.add(command + "=" + result));
    }

    @Test
    public void commandsGoOutAndPlayerRepliesReachListener() {
        List<String> sent = new ArrayList<>();
        List<Object> payloads = new ArrayList<>();
        // The mask 4 | 64 (68) passes only categories 4 and 64, the ones the sender's commands
        // use. Payloads are unwrapped from ParcelableUtil, and a missing payload becomes null.
        center.registerMessageReceiver((what, arg1, arg2, obj) -> {
            sent.add(what + "/" + arg1 + "/" + arg2);
            payloads.add(obj == null ? null : ((ParcelableUtil) obj).getValue());
        }, 4 | 64);
        MessageSender.sendMusicPlayList(app);
        MessageSender.startMusicPlay(app);
        MessageSender.pauseMusicPlay(app);
        MessageSender.getMusicPlayMode(app);
        MessageSender.startBluetoothPlay(app);
        // Each entry is what/arg1/arg2. For example, the play list is 4/1 and Bluetooth play is
        // 64/1, and arg2 is 0 for every command.
        assertEquals(Arrays.asList("4/1/0", "4/3/0", "4/2/0", "4/13/0", "64/1/0"), sent);
        // the play list is read by the player as a PlayRequestInfo
        PlayRequestInfo list = new Gson().fromJson((String) payloads.get(0), PlayRequestInfo.class);
        assertEquals(10, list.getItemList().size());
        assertEquals("100_kw_MUSIC_438658", list.getItemList().get(0).getItemId());

        center.sendMessage(8, 1, 0, ParcelableUtil.obtain(true));
        center.sendMessage(8, 3, 0, ParcelableUtil.obtain(true));
        center.sendMessage(8, 2, 0, ParcelableUtil.obtain(false));
        center.sendMessage(8, 13, 0, ParcelableUtil.obtain("{\"playMode\":2}"));
        // Sending does not call the listener directly; the replies wait until the main looper is
        // idled.
        assertTrue(responses.isEmpty()); // handled on the receiver's looper
        shadowOf(Looper.getMainLooper()).idle();
        // The mode reply carries a JSON string rather than a boolean, yet it is reported as true.
        assertEquals(Arrays.asList("1=true", "3=true", "2=false", "13=true"), responses);
    }

    @Test
    public void onlyPlayerRepliesAreReportedAndStopEndsThem() {
        // The four messages test what gets filtered. A reply with no payload is reported as false,
        // and a query reply with no payload is not reported at all. A song report (arg1 9) is not
        // reported, and neither is another category.
        center.sendMessage(8, 4, 0, null);                               // reply without payload
        center.sendMessage(8, 16, 0, null);                              // query reply without payload
        center.sendMessage(8, 9, 0, ParcelableUtil.obtain("[{}]"));      // song report, not a reply
        center.sendMessage(32768, 51, 0, ParcelableUtil.obtain(true));   // other category
        shadowOf(Looper.getMainLooper()).idle();
        // After stop(), a later reply on category 8 is no longer reported, so only "4=false"
        // remains.
        receiver.stop();
        center.sendMessage(8, 2, 0, ParcelableUtil.obtain(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("4=false"), responses);
    }

    @Test
    public void stoppingTheLogRecordEndsTheRecording() throws Exception {
        AndroidlogHelper helper = new AndroidlogHelper();
        File folder = Files.createTempDirectory("androidlog").toFile();
        // The path ends in a slash because the file name is appended to it.
        ReflectionHelpers.setField(helper, "PATH_LOGCAT", folder + "/");
        helper.startLogRecord("log.txt");
        File log = new File(folder, "log.txt");
        // Polls up to 100 times at 50 ms (about 5 s) until the log file has content.
        for (int i = 0; i < 100 && log.length() == 0; i++) {
            Thread.sleep(50);
        }
        // The file's text is read as the recording process's id. Optional.get() throws if no such
        // process is alive.
        ProcessHandle recording = ProcessHandle.of(Long.parseLong(Files.readString(log.toPath()).trim())).get();
        helper.stopLogRecord();
        // Throws a TimeoutException if the process has not ended 5 s after stopLogRecord.
        recording.onExit().get(5, TimeUnit.SECONDS);
    }
}
