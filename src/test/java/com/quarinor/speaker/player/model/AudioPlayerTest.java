/*
 * Exercises AudioPlayer's two MediaPlayer engine directly, with Robolectric's MediaPlayer shadow
 * and a paused main looper whose clock the tests advance with idle. Every song lasts 10 s by
 * default. Each song change the player announces through the "msgcenter" service is recorded as
 * "what/arg1 title". Players are collected in creation order, so players.get(0) and get(1) are the
 * two engines. The tests cover crossfade timing, skipping songs that fail to load, songs still
 * preparing, pause and start around a stop, shuffle, and destroy.
 */
package com.quarinor.speaker.player.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;

import com.google.gson.Gson;
import com.quarinor.speaker.player.util.Common;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J20: the crossfading two-player engine, called as a library caller would. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * One entry per dispatched message, such as "8/9 b", where the title is that of the first song
     * in the message's JSON array.
     */
    private final List<String> reported = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MessageDispatchManager center = new MessageDispatchManager();
        // The payload is a ParcelableUtil holding a JSON array of PlaySong. Only element 0 is
        // read, so an empty array would throw here.
        center.registerMessageReceiver((what, arg1, arg2, obj) -> {
            String song = (String) ((ParcelableUtil) obj).getValue();
            reported.add(what + "/" + arg1 + " " + new Gson().fromJson(song, PlaySong[].class)[0].getTitle());
        }, -1);
        // Installed as a system service, so the player finds this dispatcher instead of a real
        // one.
        shadowOf(app).setSystemService("msgcenter", center);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        // Records each created player, so the tests can count them and inspect their shadows.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
    }

    @Test
    public void playsCrossfadesIntoNextSongThenNextPreviousPauseStop() {
        ((Common) app).getSharedPreferences().edit().putBoolean(Common.CROSSFADE_ENABLED, true)
                .putInt(Common.CROSSFADE_DURATION, 2).commit();
        AudioPlayer player = new AudioPlayer(app);
        assertTrue(player.play(request("a", "b", "c"), false));
        idle(0);
        assertTrue(player.isPlaying());
        // 2 s before a's end b starts, fading in while a fades out
        idle(8500);
        ShadowMediaPlayer first = shadowOf(players.get(0));
        ShadowMediaPlayer second = shadowOf(players.get(1));
        assertTrue(first.isReallyPlaying() && second.isReallyPlaying());
        assertTrue(first.getLeftVolume() < 1 && second.getLeftVolume() > 0);
        // At 10.1 s a has reached its end and stopped, and b is current.
        idle(1600);
        assertFalse(first.isReallyPlaying());
        assertEquals("b", player.getCurrentSongName().getTitle());

        assertTrue(player.playNext(false));
        idle(0);
        assertTrue(player.playPre(false));
        idle(0);
        // Two songs from the crossfade, then c from next and b again from previous.
        assertEquals(Arrays.asList("8/9 a", "8/9 b", "8/9 c", "8/9 b"), reported);
        assertTrue(player.pause());
        assertFalse(player.isPlaying());
        assertTrue(player.start());
        assertTrue(player.isPlaying());
        assertTrue(player.stop());
        idle(0);
        assertFalse(first.isReallyPlaying() || second.isReallyPlaying());
        // A request without items is refused.
        assertFalse(player.play(request(), false));
    }

    @Test
    public void songsThatCannotBeLoadedAreSkippedAtEitherEndOfTheList() {
        // Any load of bad.mp3 throws IOException, so that song can never start.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/bad.mp3"), new IOException());
        AudioPlayer player = new AudioPlayer(app);
        // bad first in the list is skipped and b is reported.
        assertTrue(player.play(request("bad", "b"), false));
        idle(0);
        // a plays and is reported; bad at the end of the list adds no report.
        player.play(request("a", "bad"), false);
        idle(0);
        // A list holding only a failing song is refused.
        assertFalse(player.play(request("bad"), false));
        idle(0);
        player.setPlayMode(3);   // single cycle
        assertTrue(player.play(request("bad", "b"), false));
        idle(0);
        assertEquals(Arrays.asList("8/9 b", "8/9 a", "8/9 b"), reported);
    }

    @Test
    public void aSongStillPreparingIsAwaitedAndAPauseReachesThePlayerBeingPrepared() {
        DataSource slow = DataSource.toDataSource("http://localhost/slow.mp3");
        // Songs last 1 s; slow.mp3 needs 3 s to prepare, all others prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, source.equals(slow) ? 3000 : 0));
        AudioPlayer player = new AudioPlayer(app);
        player.play(request("a", "s", "slow"), false);
        idle(4500);   // s ends at 2 s while slow still prepares; slow starts once prepared, at 4 s
        assertTrue(player.isPlaying());
        assertEquals(Arrays.asList("8/9 a", "8/9 s", "8/9 slow"), reported);
        idle(1000);   // a plays on the second player
        // The pause goes to the player that is preparing, so the state reads paused, not playing.
        player.prepareCurrentMediaPlayer();
        player.pause();
        idle(0);
        assertEquals(PlayState.STATE_PAUSED, player.getCurrentMediaPlayerState());
        // A next immediately followed by a pause must also leave nothing playing.
        player.playNext(false);
        player.pause();
        idle(0);
        assertFalse(player.isPlaying());

        player.play(request("a", "s", "slow"), false);
        idle(2500);
        // At 2.5 s slow is still preparing. After the stop, its completed preparation must not
        // start playback.
        player.stop();   // while waiting for slow: nothing starts after the stop
        idle(3500);
        assertFalse(player.isPlaying());
    }

    @Test
    public void aStartAfterAPausedLoadOrAfterAStopPlaysOnThroughTheQueue() {
        DataSource slow = DataSource.toDataSource("http://localhost/slow.mp3");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, source.equals(slow) ? 3000 : 0));
        AudioPlayer player = new AudioPlayer(app);
        player.play(request("slow", "s2", "s3", "s4"), false);
        // Paused while slow prepares. start at 3.5 s plays it, since preparation finished at 3 s.
        player.pause();
        idle(3500);
        assertTrue(player.start());
        idle(1500);   // slow ends at 1 s and s2 follows
        // stop leaves s3 loaded without playing it, so the next start resumes the queue at s3.
        player.stop();   // preloads s3, silently
        idle(1000);
        assertFalse(player.isPlaying());
        assertTrue(player.start());
        idle(1500);   // s3 ends at 1 s and s4 follows
        assertEquals(Arrays.asList("8/9 slow", "8/9 s2", "8/9 s3", "8/9 s4"), reported);
        assertEquals("s4", player.getCurrentSongName().getTitle());
    }

    @Test
    public void shuffleKeepsTheIndexOfTheSongPlayingAndPlaysOn() {
        AudioPlayer player = new AudioPlayer(app);
        // Play mode 1 is shuffle.
        player.setPlayMode(1);
        player.play(request("a", "b", "c"), false);
        idle(5000);
        // 30 rounds of 10 s, one song each. isAtEndOfQueue is true exactly when c, last in list
        // order, is playing, so the index follows the list position, not the shuffle order.
        for (int i = 0; i < 30; i++, idle(10_000)) {
            assertTrue(player.isPlaying());
            assertEquals("c".equals(player.getCurrentSongName().getTitle()), player.isAtEndOfQueue());
        }
    }

    @Test
    public void destroyReleasesBothPlayersTheFocusAndPendingCallbacks() {
        AudioPlayer player = new AudioPlayer(app);
        player.play(request("a", "b"), false);
        idle(0);
        player.destroy();
        // Only two players exist even after two songs, and both reach END.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        // Focus was abandoned, which shows destroy returned it.
        assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
        // A zero next task time means no callbacks remain queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due; idle(0) runs
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static PlayRequestInfo request(String... titles) {
        StringBuilder json = new StringBuilder();
        for (String title : titles) {
            json.append(json.length() == 0 ? "" : ",").append("{\"title\":\"").append(title)
                    .append("\",\"url\":\"http://localhost/").append(title).append(".mp3\"}");
        }
        return new Gson().fromJson("{\"itemList\":[" + json + "]}", PlayRequestInfo.class);
    }
}
