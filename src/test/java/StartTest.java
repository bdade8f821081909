/*
 * Checks that after boot the game canvas is the current screen and that the loop then empties
 * GameState.queued and clears locked within 10 seconds.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void boot() {
        Emulator.boot();
    }

    @Test
    public void theMidletShowsTheGameScreenAndEntersItsFirstState() {
        assertSame(MusicMidlet.gameCanvas, MusicMidlet.display.getCurrent());
        assertTrue(Emulator.await(() -> GameState.queued == -1 && !GameState.locked));
    }
}
