package game;

/**
 * Runs the map loader of scene 3: one GameState load step at a time until the step count reaches
 * 100.
 */
final class LoadThread extends Thread
{
    public void run()
    {
        while (GameState.getLoadStep() < 100) {
            GameState.runNextLoadStep();
            Thread.yield();
        }
    }
}
