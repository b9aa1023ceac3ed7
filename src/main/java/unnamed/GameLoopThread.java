/*
 * Thread that calls Game.loadStep until Game.loadProgress reaches 100; an exception is printed and
 * ends the thread.
 */
package unnamed;

final class GameLoopThread
extends Thread {

    GameLoopThread() {
    }

    @Override
    public final void run() {
        try {
            while (Game.loadProgress < 100) {
                Game.loadStep();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }
}
