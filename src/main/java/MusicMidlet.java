/*
 * Plays the program's music from one byte buffer, and as the MIDlet it also creates the display,
 * the game canvas and a background music thread. loadTrackData fills trackData once from the
 * resource ranges in trackTable. playTrack spaces out requests, then either starts a track on the
 * caller's thread or leaves it in requestedTrack and pendingPlay for run to pick up within about
 * 50 ms. startPlayback and stopPlayer are both synchronized on the class, so their work on player
 * does not overlap.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class MusicMidlet extends MIDlet implements Runnable {
    public static Display display;
    public static GameCanvas gameCanvas;
    /**
     * Null until startApp starts the canvas thread; destroyApp clears it, so a later startApp
     * starts a new one.
     */
    private static Thread gameThread;
    // pairs of (resource offset, length) for each track
    private static final int[] trackTable = new int[]{10382, 5399, 15781, 2583, 18364, 7799, 26163, 2519, 28682, 3127, 31809, 17335, 49144, 3839, 52983, 5051, 58034, 5173, 63207, 9043, 72250, 1169, 73419, 1027, 74446, 3023};
    /**
     * Sized from the end of the last range minus the first offset: 74446 + 3023 - 10382 = 67087.
     */
    private static final byte[] trackData = new byte[67087];
    /**
     * Set by playTrack and cleared by startPlayback; run polls it to play a request on the music
     * thread.
     */
    private static boolean pendingPlay;
    /**
     * -1 while no player is live; stopPlayer resets it.
     */
    private static int currentTrack = -1;
    private static Player player;
    /**
     * Time of the last player start, which playTrack uses to keep starts at least 500 ms apart.
     */
    private static long lastStartTime = System.currentTimeMillis();
    private static int requestedTrack;
    private static boolean requestedLoop;

    public MusicMidlet() {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
        // This thread runs run, the music loop, apart from the game thread started in startApp.
        new Thread(this).start();
        Engine.start(2);
    }

    public final void startApp() {
        // The guard stops repeated startApp calls after a pause from starting a second game
        // thread.
        if (gameThread == null) {
            display.setCurrent(gameCanvas);
            (gameThread = new Thread(gameCanvas)).start();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        gameThread = null;
    }

    public final void run() {
        while (true) {
            if (pendingPlay) {
                pendingPlay = false;
                startPlayback();
            }

            try {
                // Polling every 50 ms bounds how long a queued request waits.
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
    }

    public static final int getCurrentTrack() {
        return currentTrack;
    }

    private static final Player createPlayer(int track, byte[] data, boolean unused) {
        // Example: track 1 reads trackTable[2] = 15781, which gives offset 5399 in trackData.
        int offset = trackTable[track << 1] - trackTable[0];
        String contentType;
        // the first byte of each track marks its audio format
        if (data[offset] == 0) {
            contentType = "audio/midi";
        } else if (data[offset] == 3) {
            contentType = "audio/x-wav";
        } else {
            contentType = "audio/amr";
        }

        try {
            // The stream skips the format byte. On any failure null is returned, and the realize
            // call in startPlayback then throws into its catch.
            return Manager.createPlayer(new ByteArrayInputStream(data, offset + 1, trackTable[(track << 1) + 1]), contentType);
        } catch (Throwable e) {
            return null;
        }
    }

    public static final void loadTrackData() {
        try {
            int position = 0;

            // Thirteen tracks, indices 0 to 12, are copied in table order so the back-to-back
            // layout holds; a failure leaves the rest of the buffer as it was.
            for(int track = 0; track <= 12; ++track) {
                int entry = track << 1;
                int length = trackTable[entry + 1];
                System.arraycopy(GameCanvas.loadBytes(trackTable[entry], length), 0, trackData, position, length);
                position += length;
            }
        } catch (Throwable e) {
        }
    }

    public static final void playTrack(final int track, final boolean loop) {
        // When neither track 0 nor 1 is current, the caller sleeps until 500 ms have passed since
        // the last start. When one of them is current, a request inside that window is dropped
        // instead. currentTrack -1 takes the waiting branch.
        if (currentTrack != 0 && currentTrack != 1) {
            if (System.currentTimeMillis() - lastStartTime < 500L) {
                try {
                    Thread.sleep(500L - (System.currentTimeMillis() - lastStartTime));
                } catch (Exception e) {
                }
            }
        } else if (System.currentTimeMillis() - lastStartTime < 500L) {
            return;
        }

        if (GameCanvas.keys[2] == 0 && (GameState.queued == -1 || !GameState.locked)) {
            // Tracks 8 and 9 are never cut off while still sounding.
            if ((currentTrack == 9 || currentTrack == 8) && player != null && player.getState() == Player.STARTED) {
                return;
            }

            // Requests made while track 0 or 1 is current play at once on the caller's thread
            // instead of going through pendingPlay.
            if (currentTrack == 0 || currentTrack == 1) {
                requestedTrack = track;
                requestedLoop = loop;
                startPlayback();
                return;
            }

            // A later request made before run wakes overwrites these, so only the newest one
            // plays.
            requestedTrack = track;
            requestedLoop = loop;
            pendingPlay = true;
        }

    }

    private static synchronized void startPlayback() {
        try {
            // The same track reuses its stopped player; a different one, or a closed player,
            // releases the old player first.
            if (currentTrack != requestedTrack || player.getState() == Player.CLOSED) {
                // When no player exists, currentTrack is -1, so a nonnegative track takes this
                // branch before getState is reached.
                stopPlayer();
            } else {
                player.stop();
            }

            if (player == null) {
                (player = createPlayer(requestedTrack, trackData, false)).realize();
            }

            VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(60);
            }

            if (!requestedLoop) {
                player.setLoopCount(1);
            } else {
                // Under the Mobile Media API, -1 loops without end.
                player.setLoopCount(-1);
            }

            currentTrack = requestedTrack;
            // Rewinds a reused player to near its start.
            if (player.getMediaTime() > 1L) {
                player.setMediaTime(1L);
            }

            lastStartTime = System.currentTimeMillis();
            player.start();
        } catch (Throwable e) {
            try {
                Thread.sleep(100L);
            } catch (Throwable e2) {
            }
        }

        // Clearing the flag here stops run from replaying a request this call already handled.
        pendingPlay = false;
    }

    public static final void playTrack(int track) {
        playTrack(track, false);
    }

    public static final void stopTrack() {
        stopPlayer();
    }

    private static synchronized void stopPlayer() {
        try {
            // There is nothing to release when no track is current or no player exists, and
            // currentTrack is then left unchanged.
            if (currentTrack < 0 || player == null) {
                return;
            }

            if (currentTrack >= 9 && Player.STARTED != player.getState()) {
                currentTrack = -1;
            }

            // A closed player can't be stopped; it is only dropped.
            if (player.getState() != Player.CLOSED) {
                player.stop();
                player.close();
            }
            // Closing releases the player's audio resources; dropping it and calling gc frees its
            // memory before the next one is created.
            player = null;
            System.gc();
        } catch (Throwable e) {
        }

        currentTrack = -1;
    }
}
