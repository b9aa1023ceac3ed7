package unnamed;

/**
 * Runnable that only calls Game.access$000 each time it runs.
 */
final class UpdateTask
implements Runnable {

    UpdateTask() {
    }

    @Override
    public final void run() {
        Game.access$000();
    }
}
