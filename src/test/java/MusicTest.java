/*
 * Drives MusicMidlet's playback inside the booted emulator, reading its private static fields
 * player, lastStartTime and pendingPlay by reflection. A track can start later on another thread,
 * so most checks poll through Emulator.await, and stopTrack after every test leaves no track
 * playing for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MusicTest {
    @BeforeClass
    public static void boot() {
        Emulator.boot();
    }

    @After
    public void stopMusic() {
        MusicMidlet.stopTrack();
    }

    private static Object field(String name) {
        try {
            Field field = MusicMidlet.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Player player() {
        return (Player) field("player");
    }

    private static boolean started(int track) {
        Player player = player();
        // True only when the track is current and its player has reached STARTED.
        return MusicMidlet.getCurrentTrack() == track && player != null && player.getState() == Player.STARTED;
    }

    private static void awaitStarted(int track) {
        assertTrue("track " + track + " started", Emulator.await(() -> started(track)));
    }

    // Waits out the 500 ms that playTrack keeps between two starts.
    private static void awaitSpacing() {
        assertTrue(Emulator.await(() -> System.currentTimeMillis() - (Long) field("lastStartTime") >= 500L));
    }

    // Makes track 0 current and started, with its 500 ms spacing over.
    private static void startTrackZero() {
        MusicMidlet.playTrack(0, true);
        awaitStarted(0);
        awaitSpacing();
    }

    @Test
    public void theFirstStatePlaysItsTrack() {
        Engine.start(2);
        awaitStarted(2);
    }

    @Test
    public void requestsStartOnThePollingThreadOrAtOnceWhileTrackZeroOrOneIsCurrent() {
        // While track 5 is current, the request for 3 is expected to wait: 5 stays current right
        // after the call and 3 starts later.
        MusicMidlet.playTrack(5, true);
        awaitStarted(5);
        MusicMidlet.playTrack(3, true);
        assertEquals(5, MusicMidlet.getCurrentTrack());
        awaitStarted(3);

        startTrackZero();
        // With track 0 current and its spacing over, track 6 must already be started when
        // playTrack returns.
        MusicMidlet.playTrack(6, true);
        assertTrue(started(6));

        MusicMidlet.playTrack(1, true);
        awaitStarted(1);
        // Asked before track 1's 500 ms spacing has passed; the test expects track 7 to be dropped
        // rather than left pending.
        MusicMidlet.playTrack(7, true);
        assertEquals(1, MusicMidlet.getCurrentTrack());
        assertFalse((Boolean) field("pendingPlay"));
    }

    @Test
    public void tracksEightAndNineAreNotCutOffWhileStarted() {
        MusicMidlet.playTrack(8, true);
        awaitStarted(8);
        // A request while track 8 plays is expected to be ignored outright, not queued.
        MusicMidlet.playTrack(3, true);
        assertTrue(started(8));
        assertFalse((Boolean) field("pendingPlay"));
    }

    @Test
    public void nothingStartsWhileLeftIsHeldOrAQueuedStateIsLocked() {
        startTrackZero();
        GameCanvas.keys[2] = 1;
        try {
            MusicMidlet.playTrack(3, true);
        } finally {
            // Released in finally so a throwing call cannot leave LEFT held for later tests.
            GameCanvas.keys[2] = 0;
        }
        assertEquals(0, MusicMidlet.getCurrentTrack());

        // The game loop enters the queued state 7 soon after and plays its track.
        GameState.queued = 7;
        GameState.locked = true;
        // Refused while the queued state is locked; track 0 stays current until the loop enters
        // state 7.
        MusicMidlet.playTrack(3, true);
        assertEquals(0, MusicMidlet.getCurrentTrack());
        awaitStarted(7);
    }

    @Test
    public void aTrackThatHasEndedAndAnotherStartAgainAndStopTrackLeavesNone() {
        MusicMidlet.playTrack(10);
        awaitStarted(10);
        // Track 10 is expected to end by itself and close its player; asking for it again must
        // start a new one.
        assertTrue(Emulator.await(() -> player().getState() == Player.CLOSED));
        MusicMidlet.playTrack(10);
        awaitStarted(10);
        assertTrue(Emulator.await(() -> player().getState() == Player.CLOSED));
        MusicMidlet.playTrack(12);
        awaitStarted(12);

        MusicMidlet.stopTrack();
        assertEquals(-1, MusicMidlet.getCurrentTrack());
    }

    @Test
    public void aWavTrackGetsAWavPlayerAndAnAmrTrackFailsQuietly() {
        startTrackZero();
        MusicMidlet.playTrack(4);
        assertEquals(4, MusicMidlet.getCurrentTrack());
        assertEquals("audio/x-wav", player().getContentType());

        startTrackZero();
        // Track 11 is expected to fail without throwing, leaving no current track and no player.
        MusicMidlet.playTrack(11);
        assertEquals(-1, MusicMidlet.getCurrentTrack());
        assertNull(player());
    }
}
