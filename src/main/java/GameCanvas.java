/*
 * Runs the game on its own thread: each pass enters any state waiting in GameState, advances the
 * sprite, repaints and waits for that paint, then sleeps. Entering a state sets GameState.locked
 * while MusicMidlet.loadTrackData runs and the sprite is read from the start of the /data.bin
 * resource. It then clears the queue and asks MusicMidlet to loop that state's track. paint draws
 * every sprite part at the screen's centre on white, and the key handlers keep the shared held-key
 * array.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen and its loop: enters queued states, animates the sprite and repaints about
 * every 50 ms.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics graphics;
    // held keys, indexed by game action (Canvas.UP 1 to Canvas.GAME_D 12)
    public static final int[] keys = new int[13];
    // the sprite stands before the first track in /data.bin
    private static final int SPRITE_LENGTH = 10382;
    /**
     * Stays null until a state is first entered, and keeps its previous value if a load throws;
     * run and paint skip it while null.
     */
    private SpriteAnimation sprite;

    public GameCanvas(MusicMidlet midlet) {
    }

    public final void run() {
        while (true) {
            if (GameState.queued != -1) {
                this.enterState(GameState.queued);
            }

            if (this.sprite != null) {
                this.sprite.advanceFrame();
            }

            this.repaint();
            // Blocks until the pending paint has run, so advanceFrame and paint take turns rather
            // than overlap.
            this.serviceRepaints();
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
    }

    // Loads the state's data while locked, then plays the state's own track, looping.
    private void enterState(int state) {
        GameState.locked = true;
        MusicMidlet.loadTrackData();
        try {
            this.sprite = loadSprite();
            this.sprite.startSequence(0, 1);
        } catch (Exception e) {
        }

        // Unlocked and dequeued before playTrack is called, because MusicTest expects playTrack to
        // start nothing while a queued state is locked.
        GameState.locked = false;
        GameState.queued = -1;
        MusicMidlet.playTrack(state, true);
    }

    private static SpriteAnimation loadSprite() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadBytes(0, SPRITE_LENGTH)));
        // Counts and block lengths are read as signed values, so the part count must stay within
        // 127 and each length within 32767.
        int parts = in.readByte();
        short[] sequenceTable = new short[in.readShort()];
        for (int i = 0; i < sequenceTable.length; ++i) {
            sequenceTable[i] = in.readShort();
        }

        SpriteAnimation sprite = new SpriteAnimation(parts, readBlock(in), sequenceTable);
        for (int part = 0; part < parts; ++part) {
            sprite.rects[part] = readBlock(in);
            byte[] png = readBlock(in);
            sprite.images[part] = Image.createImage(png, 0, png.length);
        }

        return sprite;
    }

    // a short count, then that many bytes
    private static byte[] readBlock(DataInputStream in) throws IOException {
        byte[] block = new byte[in.readShort()];
        in.readFully(block);
        return block;
    }

    public static final byte[] loadBytes(int offset, int length) throws IOException {
        InputStream in = GameCanvas.class.getResourceAsStream("/data.bin");
        try {
            DataInputStream data = new DataInputStream(in);
            data.skipBytes(offset);
            byte[] bytes = new byte[length];
            data.readFully(bytes);
            return bytes;
        } finally {
            in.close();
        }
    }

    protected final void paint(Graphics g) {
        graphics = g;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.sprite != null) {
            for (int part = 0; part < this.sprite.partCount; ++part) {
                this.sprite.drawFrame(this.getWidth() / 2, this.getHeight() / 2, part, true);
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        // getGameAction gives 0 for a key with no game action, so such keys land in slot 0;
        // MusicTest holds LEFT through slot 2.
        keys[this.getGameAction(keyCode)] = 1;
    }

    protected final void keyReleased(int keyCode) {
        keys[this.getGameAction(keyCode)] = 0;
    }
}
