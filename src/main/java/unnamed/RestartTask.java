package unnamed;

/**
 * Runnable that only calls Game.startFrameThread each time it runs.
 */
final class RestartTask
implements Runnable {

    RestartTask() {
    }

    @Override
    public final void run() {
        Game.startFrameThread();
    }
}
