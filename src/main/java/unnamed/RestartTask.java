package unnamed;

/**
 * Runnable that only calls Game.access$100 each time it runs.
 */
final class RestartTask
implements Runnable {

    RestartTask() {
    }

    @Override
    public final void run() {
        Game.access$100();
    }
}
