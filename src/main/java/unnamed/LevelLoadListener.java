/*
 * Receives the filled LevelData once a LevelLoader finishes reading it.
 */
package unnamed;

interface LevelLoadListener {
    void onLevelLoaded(LevelData level);
}
