package unnamed;

/**
 * Started by GameEngine once each time the player turns active. It waits about three seconds
 * before it acts.
 */
class DelayedResumeThread extends Thread {
    private final GameEngine engine;

    DelayedResumeThread(GameEngine engine) {
        this.engine = engine;
    }

    public final void run() {
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException ignored) {
        }

        // After the pause either end the game or put the player back in place
        if (engine.getState() != 0) {
            // A clock at zero ends the game instead of respawning. In state 0 nothing happens and
            // delayStarted stays set.
            if (engine.getTimeLeft() == 0) {
                GameEngine.getCallback(engine).onGameOver();
            } else {
                GameEngine.placeSpriteAt(engine, engine.player, engine.player.getX(), engine.player.getY(), (byte) 0);
                // Clearing the flag lets update start another pause the next time the player turns
                // active.
                GameEngine.setDelayStarted(engine, false);
            }
        }
    }
}
