/**
 * The state the game loop is to enter next, and whether it is still loading that state's data.
 */
public final class GameState {
    // -1 while no state waits
    public static int queued = -1;
    public static boolean locked;
}
