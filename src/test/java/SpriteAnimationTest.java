/*
 * Checks SpriteAnimation on small hand-built sprites: frame stepping, offsets and sizes under
 * flips and transforms, and drawing into an offscreen image, then the real sprite on the game
 * screen. Drawing goes through GameCanvas.graphics, so each draw sets it on the emulator's event
 * thread first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteAnimationTest {
    @BeforeClass
    public static void boot() {
        Emulator.boot();
    }

    // one part a frame: 3 frames of sequence 0, then 3 more for its variant 1; sequence 1 is empty
    private static SpriteAnimation threeFrames() {
        return new SpriteAnimation(1, new byte[24], new short[] {0, 3, 0, 0});
    }

    private static int frameOf(SpriteAnimation sprite) {
        // Each frame of a one-part sprite takes 4 bytes of frame data, so 24 bytes hold the 6
        // frames and a dataPos of 12 is frame 3.
        return sprite.dataPos / 4;
    }

    @Test
    public void sequencesLoopHoldRestartAndSkipVariants() {
        SpriteAnimation sprite = threeFrames();
        assertTrue(sprite.startSequence(0, 1));
        sprite.advanceFrame();
        // Sequence 1 is empty, so this start is refused and the frame stays where it was.
        assertFalse(sprite.startSequence(1, 0));
        assertEquals(1, frameOf(sprite));
        // Started as (0, 1), sequence 0 wraps from frame 2 back to frame 0.
        sprite.advanceFrame();
        sprite.advanceFrame();
        assertEquals(0, frameOf(sprite));
        sprite.advanceFrame();
        assertEquals(1, frameOf(sprite));

        // Starting the running sequence again returns true and rewinds to frame 0.
        assertTrue(sprite.startSequence(0, 1));
        assertEquals(0, frameOf(sprite));
        // Variant 1 moves to the three frames after sequence 0's own, so frame 0 becomes frame 3.
        sprite.updateFrameOffset(1);
        assertEquals(3, frameOf(sprite));

        sprite = threeFrames();
        sprite.startSequence(0, 0);
        // Started as (0, 0) with setFrameTicks(2, true), a frame moves on only every third
        // advance, and the last frame is held rather than wrapped once isFinished turns true.
        sprite.setFrameTicks(2, true);
        sprite.advanceFrame();
        sprite.advanceFrame();
        assertEquals(0, frameOf(sprite));
        sprite.advanceFrame();
        assertEquals(1, frameOf(sprite));
        for (int call = 0; call < 3; ++call) {
            sprite.advanceFrame();
        }
        assertEquals(2, frameOf(sprite));
        sprite.advanceFrame();
        assertFalse(sprite.isFinished());
        sprite.advanceFrame();
        assertTrue(sprite.isFinished());
        sprite.advanceFrame();
        assertEquals(2, frameOf(sprite));
    }

    @Test
    public void offsetsAndSizesFollowFlipsAndAxisSwappingTransforms() {
        // frame 0: rectangle 0 (10x6) at (-3, -2); frame 1: rectangle 1 (4x8) turned 90 degrees
        // (transform 5) at (1, 2)
        SpriteAnimation sprite = new SpriteAnimation(1, new byte[] {0, 0, -3, -2, (byte) 0xA0, 1, 1, 2}, new short[] {0, 2});
        sprite.rects[0] = new byte[] {0, 0, 10, 6, 0, 0, 4, 8};
        sprite.startSequence(0, 1);
        assertEquals(-3, sprite.getXOffset(0));
        assertEquals(10, sprite.getWidth(0));
        assertEquals(6, sprite.getHeight(0));
        sprite.flipFlags = 2;
        // The expected offsets fit 1 - offset - size: flag 2 mirrors x to 1 - (-3) - 10 = -6, and
        // flag 1 mirrors y to 1 - (-2) - 6 = -3.
        assertEquals(-6, sprite.getXOffset(0));
        assertEquals(-2, sprite.getYOffset(0));
        sprite.flipFlags = 1;
        assertEquals(-3, sprite.getXOffset(0));
        assertEquals(-3, sprite.getYOffset(0));

        sprite.flipFlags = 0;
        // Transform 5 swaps the axes, so rectangle 1 (4x8) reports 8 wide and 4 high, and its
        // mirrored offsets use the swapped sizes: 1 - 1 - 8 = -8.
        assertEquals(8, sprite.getWidthAt(0, 1));
        assertEquals(4, sprite.getHeightAt(0, 1));
        sprite.advanceFrame();
        assertEquals(8, sprite.getWidth(0));
        assertEquals(4, sprite.getHeight(0));
        sprite.flipFlags = 2;
        assertEquals(-8, sprite.getXOffset(0));
        sprite.flipFlags = 1;
        assertEquals(-5, sprite.getYOffset(0));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // paints on the emulator's event thread, where the game screen's own paints run, so that none
    // of them moves GameCanvas.graphics meanwhile
    private static void onEventThread(Runnable paint) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        MusicMidlet.display.callSerially(() -> {
            try {
                paint.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(10L, TimeUnit.SECONDS));
    }

    // part 0 of the sprite's current frame, drawn at (10, 10) on a new 20x20 screen
    private static Image drawn(SpriteAnimation sprite) throws InterruptedException {
        // A new mutable image starts white, which is why untouched pixels read 0xFFFFFF.
        Image screen = Image.createImage(20, 20);
        onEventThread(() -> {
            GameCanvas.graphics = screen.getGraphics();
            sprite.drawFrame(10, 10, 0, true);
        });
        return screen;
    }

    @Test
    public void drawFrameDrawsTheRectangleAtItsOffsetAndNothingForZeroWidth() throws InterruptedException {
        int[] red = new int[16];
        java.util.Arrays.fill(red, 0xFFFF0000);
        // frame 0: rectangle 0 (2x3 from (1, 1)) at (-1, -1); frame 1: rectangle 1, zero-width
        SpriteAnimation sprite = new SpriteAnimation(1, new byte[] {0, 0, -1, -1, 0, 1, 0, 0}, new short[] {0, 2});
        sprite.images[0] = Image.createRGBImage(red, 4, 4, false);
        sprite.rects[0] = new byte[] {1, 1, 2, 3, 0, 0, 0, 0};
        sprite.startSequence(0, 0);
        Image screen = drawn(sprite);
        // Offset (-1, -1) from (10, 10) puts the 2x3 rectangle at x 9 to 10 and y 9 to 11; the
        // one-pixel margin around it must stay white.
        for (int y = 8; y <= 12; ++y) {
            for (int x = 8; x <= 11; ++x) {
                boolean inside = x >= 9 && x <= 10 && y >= 9 && y <= 11;
                assertEquals("pixel " + x + "," + y, inside ? 0xFF0000 : 0xFFFFFF, pixel(screen, x, y));
            }
        }

        sprite.advanceFrame();
        // A zero-width rectangle draws nothing, so the centre stays white.
        assertEquals(0xFFFFFF, pixel(drawn(sprite), 10, 10));
    }

    @Test
    public void theGameScreenShowsTheSpriteAtItsCentre() throws InterruptedException {
        GameCanvas canvas = MusicMidlet.gameCanvas;
        // Waits until the first state has been entered, so the loop has finished loading the
        // sprite.
        assertTrue(Emulator.await(() -> GameState.queued == -1 && !GameState.locked));
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        onEventThread(() -> canvas.paint(screen.getGraphics()));
        // The loaded sprite is expected to cover the centre in blue while the corner keeps paint's
        // white fill.
        assertEquals(0x0000FF, pixel(screen, canvas.getWidth() / 2, canvas.getHeight() / 2));
        assertEquals(0xFFFFFF, pixel(screen, 0, 0));
    }
}
