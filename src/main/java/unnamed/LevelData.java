/*
 * Holds one level's data as plain package-visible fields with no methods, filled in by a loader
 * and read by the game. Related values for each kind of object (creatures, sprites and props) sit
 * in separate arrays, each kind with its own count field.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Data of a game level.
 */
class LevelData {

    /**
     * Alert title shown both when a new game starts and when this level is completed.
     */
    String title;
    Image icon;
    /**
     * Alert message shown when a new game starts, with icon as the alert image.
     */
    String text;
    Image iconAlt;
    /**
     * Alert message shown when the level is completed, with iconAlt as the alert image.
     */
    String caption;
    Image finishIcon;
    /**
     * Map size in tiles, stored as signed bytes, so each dimension can be at most 127.
     */
    byte mapWidth;
    byte mapHeight;

    /** Two-dimensional map of tiles. */
    byte[][] tileMap;
    byte[] tileTypes;
    Image tileImage;
    byte tileWidth;
    byte tileHeight;
    int[][] tileAnimations;
    byte[] exitColumns;
    byte[] exitRows;
    byte startColumn;
    byte startRow;
    Image playerImage;
    int playerFrameWidth;
    int playerFrameHeight;
    int[][] playerFrameData;
    byte[] playerFrames;
    byte[] playerAltFrames;
    byte playerLimit;
    byte playerDelay;
    byte creatureCount;
    Image[] creatureImages;
    int[] creatureFrameWidths;
    int[] creatureFrameHeights;
    int[][][] creatureFrameData;
    byte[][] creatureFrames;
    byte[][] creatureAltFrames;
    byte[] creatureLimits;
    byte[] creatureDelays;
    byte[] creatureWeights;
    byte spriteCount;
    Image[] spriteImages;
    int[] spriteFrameWidths;
    int[] spriteFrameHeights;
    int[][][] spriteFrameData;
    byte[][] spriteFrames;
    byte[][] spriteAltFrames;
    byte[] spriteLimits;
    byte[] spriteDelays;
    byte[] spriteWeights;
    int[][][] spriteSequences;
    byte[][] spritePathColumns;
    byte[][] spritePathRows;
    byte[] spriteTypes;
    byte[] spriteColumns;
    byte[] spriteRows;
    byte propCount;
    Image[] propImages;
    int[] propFrameWidths;
    int[] propFrameHeights;
    int[][][] propSequences;
    byte[][] propPathColumns;
    byte[][] propPathRows;
    byte[] propTypes;
    byte[] propColumns;
    byte[] propRows;
}
