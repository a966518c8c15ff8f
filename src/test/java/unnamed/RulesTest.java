/*
 * Tests the game rules. Creature, GameEngine, LevelLoader and TiledLayer objects are built
 * directly, with private members reached through Phone, while the high-score checks run on the
 * live MIDlet's table. The tests cover creature speed and delay, the engine's steering probe, a
 * New Game chosen before the level has arrived, parsing a level stream, and inserting into,
 * reloading and resetting the ten-row high-score table.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import app.graphics.TiledLayer;

/** The rules under the jobs: creatures, the level loader and the high-score table. */
public class RulesTest {
    private static MIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
    }

    /**
     * A blank 32 by 16 image gives two 16-pixel frames, with {0} as the first frame list and {1}
     * as the second. The creature starts inactive.
     */
    private static Creature creature() {
        Creature creature = new Creature(null);
        creature.setFrameLayout(Image.createImage(32, 16), 16, 16, null);
        creature.setFrames(new byte[] {0}, new byte[] {1});
        creature.setActive(false);
        return creature;
    }

    @Test
    public void aCreaturesSpeedClampsToZeroAndItsLimit() {
        Creature creature = creature();
        creature.setLimit((byte) 4);
        // 7 is above the limit of 4 and is stored as 4, and adding -9 to 4 stops at 0 rather than
        // going negative.
        creature.setSpeed((byte) 7);
        assertEquals(4, creature.getSpeed());
        creature.adjustSpeed((byte) -9);
        assertEquals(0, creature.getSpeed());
    }

    @Test
    public void aDelayReachingZeroActivatesAndAnActiveCreatureHidesOnTheSixthTick() {
        Creature creature = creature();
        creature.setDelay((byte) 2);
        // Delay 2 counts down; the creature activates only when the delay reaches 0, and then
        // shows raw frame 1.
        creature.adjustDelay((byte) -1);
        assertFalse(creature.isActive());
        creature.adjustDelay((byte) -1);
        assertTrue(creature.isActive());
        assertEquals(1, creature.getRawFrame());
        // Five ticks while active leave the creature visible, and the sixth hides it.
        for (int i = 0; i < 5; i++) {
            creature.tickCountdown();
        }
        assertTrue(creature.isVisible());
        creature.tickCountdown();
        assertFalse(creature.isVisible());
    }

    @Test
    public void anObjectBlockedAboveSteersRightOnlyIntoTheFreeColumnBesideIt() throws Exception {
        // tile 2 is solid; the object stands in column 1 of row 1, under a solid tile, with a solid
        // tile to the upper left
        TiledLayer layer = new TiledLayer(Image.createImage(32, 16), (byte) 16, (byte) 16, new byte[][] {{2, 2, 1, 2}, {1, 1, 1, 1}}, new byte[] {2});
        GameEngine engine = new GameEngine();
        // probeDirection reads the engine's layer field, so setting it by reflection is enough
        // without a running game.
        Phone.set(engine, "layer", layer);
        Creature creature = creature();
        creature.setPosition(16, 16);
        // At (16, 16) the creature is in column 1 of row 1. Column 2 above it is free, so the
        // probe gives 1.
        assertEquals((byte) 1, Phone.call(engine, "probeDirection", creature));
        layer.setCells(new byte[][] {{2, 2, 2, 1}, {1, 1, 1, 1}});
        // Now only column 3 of row 0 is free, not the column beside the creature, so the probe
        // gives 0.
        assertEquals((byte) 0, Phone.call(engine, "probeDirection", creature));
    }

    @Test
    public void newGameChosenAsTheLevelFinishesLoadingStartsOnceItArrives() throws Exception {
        // the loader has already ended (its field is cleared) when the level reaches the MIDlet
        Object level = Phone.get(midlet, "levelData");
        Phone.set(midlet, "levelData", null);
        // onLevelLoaded arrives 300 ms after New Game is chosen, with levelData null in between.
        // The MIDlet must therefore hold the choice and start the game once the level arrives.
        new Thread(() -> {
            try {
                Thread.sleep(300);
                Phone.call(midlet, "onLevelLoaded", level);
            } catch (Exception e) {
                // the test below times out
            }
        }).start();
        Phone.choose("New Game");
        Phone.waitFor(Alert.class);
        Phone.waitFor(Phone.type("unnamed.GameCanvas"));
        Phone.command("Back");
        Phone.waitFor(List.class);
    }

    /** A level with zero-length images, a zero frame-data count and no creatures or sprites. */
    private static byte[] level() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeUTF("intro");
        out.writeInt(0);
        out.writeUTF("done");
        out.writeInt(0);
        out.writeByte(16);
        out.writeByte(16);
        // Counts 1 and 2 are followed by the cells {1, 2}, which come back as tileMap[0], and then
        // one tile type, 2.
        out.writeInt(1);
        out.writeInt(2);
        out.write(new byte[] {1, 2});
        out.writeInt(1);
        out.writeByte(2);
        out.writeInt(0);
        out.writeInt(16);
        out.writeInt(16);
        out.writeByte(0);
        out.writeInt(1);
        out.writeByte(0);
        out.writeInt(0);
        out.writeByte(6);
        // The 10 written here comes back as playerDelay.
        out.writeByte(10);
        out.writeByte(0);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    private static LevelData[] read(byte[] level, LevelData[] loaded) throws Exception {
        LevelLoader loader = new LevelLoader();
        loader.setLevel(new LevelData());
        // The listener stores the parsed level in loaded[0], so a null left there means it was
        // never called.
        loader.setListener(data -> loaded[0] = data);
        Phone.call(loader, "readLevel", new DataInputStream(new ByteArrayInputStream(level)));
        return loaded;
    }

    @Test
    public void zeroLengthsAndAZeroFrameDataCountReadAsNull() throws Exception {
        LevelData level = read(level(), new LevelData[1])[0];
        assertEquals("intro", level.text);
        assertNull(level.icon);
        assertNull(level.playerFrameData);
        assertNull(level.playerAltFrames);
        assertArrayEquals(new byte[] {0}, level.playerFrames);
        assertArrayEquals(new byte[] {1, 2}, level.tileMap[0]);
        assertArrayEquals(new byte[] {2}, level.tileTypes);
        assertEquals(10, level.playerDelay);
    }

    @Test
    public void aStreamCutShortNeverCallsTheListener() throws Exception {
        byte[] level = level();
        LevelData[] loaded = new LevelData[1];
        try {
            // Dropping only the last byte makes the read hit end of stream on the final field,
            // before the listener is reached.
            read(Arrays.copyOf(level, level.length - 1), loaded);
            fail("a cut level was read");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof EOFException);
        }
        assertNull(loaded[0]);
    }

    /**
     * Replaces the MIDlet's table with these scores in row order, named n0, n1 and so on.
     */
    private static void table(int... scores) throws Exception {
        String[] names = new String[scores.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = "n" + i;
        }
        Phone.set(midlet, "scores", scores);
        Phone.set(midlet, "names", names);
    }

    @Test
    public void aNewScoreGoesAboveAnOlderEqualOneAndTheLastRowDrops() throws Exception {
        table(90, 80, 70, 60, 50, 40, 30, 20, 10, 5);
        // 50 ties row 4. The new entry goes above the older 50, every row below moves down one,
        // and the old last row, 5, falls off.
        Phone.call(midlet, "checkHighScore", 50);
        Form entry = (Form) Phone.waitFor(Form.class);
        ((TextField) entry.get(1)).setString("new");
        Phone.command("OK");
        Phone.waitFor(Phone.type("unnamed.HighScoresCanvas"));
        assertArrayEquals(new int[] {90, 80, 70, 60, 50, 50, 40, 30, 20, 10}, (int[]) Phone.get(midlet, "scores"));
        assertEquals(Arrays.asList("n0", "n1", "n2", "n3", "new", "n4", "n5", "n6", "n7", "n8"),
            Arrays.asList((String[]) Phone.get(midlet, "names")));
        Phone.command("Back");
        Phone.waitFor(List.class);
    }

    @Test
    public void aScoreEqualToTheLowestDoesNotQualify() throws Exception {
        table(90, 80, 70, 60, 50, 40, 30, 20, 10, 5);
        // 5 only ties the lowest row, so no name form appears and the table screen is shown
        // directly.
        Phone.call(midlet, "checkHighScore", 5);
        Phone.waitFor(Phone.type("unnamed.HighScoresCanvas"));
        assertEquals(5, ((int[]) Phone.get(midlet, "scores"))[9]);
        Phone.command("Back");
        Phone.waitFor(List.class);
    }

    @Test
    public void aStoredRecordTooShortResetsTheTableToEmptyRows() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(70);
        out.writeUTF("one");
        RecordStore store = RecordStore.openRecordStore("hs", true);
        int id = store.enumerateRecords(null, null, false).nextRecordId();
        // The first record of hs is overwritten with a single row, which is shorter than the ten
        // rows loadScores reads.
        store.setRecord(id, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        Phone.call(midlet, "loadScores");
        for (int i = 0; i < 10; i++) {
            assertEquals(0, ((int[]) Phone.get(midlet, "scores"))[i]);
            assertEquals("<empty>", ((String[]) Phone.get(midlet, "names"))[i]);
        }
        store = RecordStore.openRecordStore("hs", false);
        // The reset table is written back as ten rows, each a 4-byte int, a 2-byte UTF length and
        // the 7 bytes of <empty>, which makes 130 bytes in all.
        assertEquals(10 * (4 + 2 + 7), store.getRecordSize(id));
        store.closeRecordStore();
    }
}
