/*
 * boot is synchronized and guarded by booted, so only the first call, from whichever test class
 * runs first, starts the emulator and waits for MusicMidlet to show its game canvas. await polls
 * its condition every 10 ms for up to 10 seconds and returns false on timeout, leaving callers to
 * assert the result.
 */
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Boots MicroEmulator headless with the game once for all test classes, and waits for results.
 */
final class Emulator {
    private static boolean booted;

    static synchronized void boot() {
        if (!booted) {
            booted = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "MusicMidlet"});
            await(() -> MusicMidlet.gameCanvas != null && MusicMidlet.display.getCurrent() == MusicMidlet.gameCanvas);
        }
    }

    static boolean await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }
}
