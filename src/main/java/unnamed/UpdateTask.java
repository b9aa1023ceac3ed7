package unnamed;

/**
 * Runnable that only calls Game.runFrame each time it runs.
 */
final class UpdateTask
implements Runnable {

    UpdateTask() {
    }

    @Override
    public final void run() {
        Game.runFrame();
    }
}
