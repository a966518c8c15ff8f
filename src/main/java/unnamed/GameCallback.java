/*
 * Receives the game's two outcomes: game over and level completed.
 */
package unnamed;

interface GameCallback {
    void onGameOver();

    void onLevelComplete();
}
