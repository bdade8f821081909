/**
 * Starts the game: queues its first state for the game loop in GameCanvas.run.
 */
public final class Engine {
    public static final void start(int state) {
        GameState.queued = state;
    }
}
