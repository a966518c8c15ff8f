/*
 * Reads a level from a binary stream into a caller-supplied LevelData on its own thread, then
 * hands that same object to the listener. Call setPath, setListener and setLevel before start; run
 * does nothing when the listener or level is missing and reads nothing when the path is null. The
 * stream is a fixed sequence of DataInputStream fields: two images with UTF strings, the tile
 * image, size and map, then the player, creature and sprite definitions. Byte arrays, images and
 * int arrays are each an int length followed by data, with length 0 meaning null.
 */
package unnamed;

import app.locale.Localization;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

class LevelLoader extends Thread {
    private String path;
    private LevelLoadListener listener;
    private LevelData data;

    final void setPath(String path) {
        this.path = path;
    }

    final void setListener(LevelLoadListener listener) {
        this.listener = listener;
    }

    final void setLevel(LevelData level) {
        this.data = level;
    }

    public final void run() {
        if (this.listener != null && this.data != null) {
            // If any IOException occurs, the listener is never called and the level may stay
            // partly filled. The stream is closed either way.
            DataInputStream stream = null;
            try {
                if (this.path != null) {
                    if (this.path.startsWith("jar://")) {
                        stream = new DataInputStream(Localization.openResource(this.path.substring(7)));
                    } else {
                        stream = Connector.openDataInputStream(this.path);
                    }
                    // readLevel calls the listener itself, on this loader thread, once every field
                    // is read.
                    readLevel(stream);
                }
            } catch (IOException ignored) {
            }
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }

        }
    }

    private void readLevel(DataInputStream stream) throws IOException {
        this.data.icon = readImage(stream);
        this.data.text = stream.readUTF();
        this.data.iconAlt = readImage(stream);
        this.data.caption = stream.readUTF();
        this.data.tileImage = readImage(stream);
        this.data.tileWidth = stream.readByte();
        this.data.tileHeight = stream.readByte();

        // tile map
        int rows = stream.readInt();
        int columns = stream.readInt();
        this.data.tileMap = new byte[rows][];
        for (int i = 0; i < rows; i++) {
            this.data.tileMap[i] = new byte[columns];
            stream.readFully(this.data.tileMap[i], 0, columns);
        }
        this.data.tileTypes = readBytes(stream);
        this.data.playerImage = readImage(stream);
        this.data.playerFrameWidth = stream.readInt();
        this.data.playerFrameHeight = stream.readInt();
        // count is a signed byte giving the number of frame-data int arrays; 0 stores null rather
        // than an empty array.
        byte count = stream.readByte();
        if (count != 0) {
            this.data.playerFrameData = new int[count][];

            for (int i = 0; i < count; ++i) {
                this.data.playerFrameData[i] = readInts(stream);
            }
        } else {
            this.data.playerFrameData = null;
        }

        this.data.playerFrames = readBytes(stream);
        this.data.playerAltFrames = readBytes(stream);
        this.data.playerLimit = stream.readByte();
        this.data.playerDelay = stream.readByte();

        // creatures
        this.data.creatureCount = stream.readByte();
        this.data.creatureImages = new Image[this.data.creatureCount];
        this.data.creatureFrameWidths = new int[this.data.creatureCount];
        this.data.creatureFrameHeights = new int[this.data.creatureCount];
        this.data.creatureFrameData = new int[this.data.creatureCount][][];
        this.data.creatureFrames = new byte[this.data.creatureCount][];
        this.data.creatureAltFrames = new byte[this.data.creatureCount][];
        this.data.creatureLimits = new byte[this.data.creatureCount];
        this.data.creatureDelays = new byte[this.data.creatureCount];
        this.data.creatureWeights = new byte[this.data.creatureCount];

        for (int i = 0; i < this.data.creatureCount; i++) {
            this.data.creatureImages[i] = readImage(stream);
            this.data.creatureFrameWidths[i] = stream.readInt();
            this.data.creatureFrameHeights[i] = stream.readInt();
            count = stream.readByte();
            if (count != 0) {
                this.data.creatureFrameData[i] = new int[count][];
                for (int j = 0; j < count; ++j) {
                    this.data.creatureFrameData[i][j] = readInts(stream);
                }
            } else {
                this.data.creatureFrameData[i] = null;
            }
            this.data.creatureFrames[i] = readBytes(stream);
            this.data.creatureAltFrames[i] = readBytes(stream);
            this.data.creatureLimits[i] = stream.readByte();
            this.data.creatureDelays[i] = stream.readByte();
            this.data.creatureWeights[i] = stream.readByte();
        }

        // sprites
        this.data.spriteCount = stream.readByte();
        this.data.spriteImages = new Image[this.data.spriteCount];
        this.data.spriteFrameWidths = new int[this.data.spriteCount];
        this.data.spriteFrameHeights = new int[this.data.spriteCount];
        this.data.spriteFrameData = new int[this.data.spriteCount][][];
        this.data.spriteFrames = new byte[this.data.spriteCount][];
        this.data.spriteAltFrames = new byte[this.data.spriteCount][];
        this.data.spriteLimits = new byte[this.data.spriteCount];
        this.data.spriteDelays = new byte[this.data.spriteCount];
        this.data.spriteWeights = new byte[this.data.spriteCount];

        for (int i = 0; i < this.data.spriteCount; i++) {
            this.data.spriteImages[i] = readImage(stream);
            this.data.spriteFrameWidths[i] = stream.readInt();
            this.data.spriteFrameHeights[i] = stream.readInt();
            count = stream.readByte();
            if (count != 0) {
                this.data.spriteFrameData[i] = new int[count][];
                for (int j = 0; j < count; ++j) {
                    this.data.spriteFrameData[i][j] = readInts(stream);
                }
            } else {
                this.data.spriteFrameData[i] = null;
            }
            this.data.spriteFrames[i] = readBytes(stream);
            this.data.spriteAltFrames[i] = readBytes(stream);
            this.data.spriteLimits[i] = stream.readByte();
            this.data.spriteDelays[i] = stream.readByte();
            this.data.spriteWeights[i] = stream.readByte();
        }

        // Reached only when every field was read without an IOException.
        this.listener.onLevelLoaded(this.data);
    }

    private Image readImage(DataInputStream stream) throws IOException {
        byte[] bytes = readBytes(stream);
        // A zero-length image field gives null rather than an image.
        return bytes == null ? null : Image.createImage(bytes, 0, bytes.length);
    }

    private byte[] readBytes(DataInputStream stream) throws IOException {
        int length = stream.readInt();
        // Zero length gives null, so frames, alt frames and tile types can come back null.
        if (length == 0) {
            return null;
        } else {
            byte[] bytes = new byte[length];
            stream.readFully(bytes, 0, length);
            return bytes;
        }
    }

    /**
     * An int count, then that many 4-byte ints; a count of 0 gives null.
     */
    private int[] readInts(DataInputStream stream) throws IOException {
        int length = stream.readInt();

        if (length == 0) {
            return null;
        } else {
            int[] values = new int[length];

            for (int i = 0; i < length; ++i) {
                values[i] = stream.readInt();
            }

            return values;
        }
    }
}
