/*
 * Plays the MIDlet end to end through the Phone harness. Before each test, a new game is started
 * from the menu and the test waits past the intro. Tests drive the game with key events and
 * soft-key commands and read the game model by reflection. Changes that must not race a game tick
 * are scheduled on the MIDlet's own timer through onTimer, and results that appear on later ticks
 * are awaited with waitUntil, which polls for up to 15 s. The after-hook always returns to the
 * menu, so the next newGame finds it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletTimerTask;

public class GameTest {
    /**
     * Shared by every test, since Phone starts the MIDlet only once per JVM.
     */
    private static MIDlet midlet;
    private Object model;
    private Object player;
    private Canvas canvas;

    interface Step {
        void run() throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
    }

    /** Every test starts a new game from the menu and waits for the level's intro to pass. */
    @Before
    public void newGame() throws Exception {
        Phone.waitFor(List.class);
        Phone.choose("New Game");
        Alert intro = (Alert) Phone.waitFor(Alert.class);
        assertEquals("Climb to the top before the time runs out!", intro.getString());
        assertNotNull(intro.getImage());
        canvas = (Canvas) Phone.waitFor(Phone.type("unnamed.GameCanvas"));
        // model and player are read again for every test, after the new game is on screen.
        model = Phone.get(midlet, "model");
        player = Phone.get(model, "player");
        waitUntil(() -> state() == 1);
    }

    /** Back to the menu, whatever the test left on screen. */
    @After
    public void backToMenu() throws Exception {
        Displayable d = Phone.current();
        // An alert still showing is waited out until a canvas replaces it, so Back goes to a
        // screen that carries that command.
        if (d instanceof Alert) {
            d = Phone.waitFor(Canvas.class);
        }
        // On the menu itself Back would end the MIDlet, as QuitTest shows, so it is sent only from
        // other screens.
        if (!(d instanceof List)) {
            Phone.command("Back");
        }
        Phone.waitFor(List.class);
    }

    private byte state() throws Exception {
        return (Byte) Phone.call(model, "getState");
    }

    private int num(Object target, String method) throws Exception {
        return ((Number) Phone.call(target, method)).intValue();
    }

    /** Runs a step on the game's timer thread, between two ticks. */
    private void onTimer(Step step) throws Exception {
        // The latch and the one-slot array carry completion and any exception back from the timer
        // thread. The exception is rethrown here so the test fails on its own thread, and a step
        // that takes over 5 s fails the assertion.
        CountDownLatch done = new CountDownLatch(1);
        Exception[] failure = new Exception[1];
        ((Timer) Phone.get(Phone.type("unnamed.SpyRescue"), "timer")).schedule(new MIDletTimerTask() {
            public void run() {
                try {
                    step.run();
                } catch (Exception e) {
                    failure[0] = e;
                }
                done.countDown();
            }
        }, 0);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private static void waitUntil(Phone.Check check) throws Exception {
        Phone.waitUntil(check, 300, "timed out");
    }

    private void tap(int gameAction) throws Exception {
        // A press followed at once by a release, so the key counts once; holding a key, as the
        // steering test does, needs separate press and release calls.
        Phone.key(canvas.getKeyCode(gameAction), true);
        Phone.key(canvas.getKeyCode(gameAction), false);
    }

    /** Taps Up until the player climbs at the level's speed limit, 6. */
    private void climbAtFullSpeed() throws Exception {
        for (int i = 0; i < 6; i++) {
            tap(Canvas.UP);
        }
        waitUntil(() -> num(player, "getSpeed") == 6);
    }

    /** Parks a creature centred in the tile column at x, its bottom at y, with no speed of its own. */
    private Object creatureAt(int x, int y) throws Exception {
        // Reuses the level's first creature rather than adding one. placeSpriteAt is static, so
        // the class is the target and the model is passed as the first argument.
        Object creature = ((Object[]) Phone.get(model, "creatures"))[0];
        Phone.call(Phone.type("unnamed.GameEngine"), "placeSpriteAt", model, creature, x, y - 12, (byte) 0);
        return creature;
    }

    @Test
    public void newGameShowsThePlayerAtTheBottomCentreAndObjectsAboveThatMove() throws Exception {
        Object layer = Phone.get(model, "layer");
        // For example, a layer 240 wide starts the player at x 112 and a layer 960 high starts it
        // at y 944.
        assertEquals(num(layer, "getWidth") / 2 - 8, num(player, "getX"));
        assertEquals(num(layer, "getHeight") - 16, num(player, "getY"));
        Object[] objects = {((Object[]) Phone.get(model, "creatures"))[0], ((Object[]) Phone.get(model, "creatures"))[1],
            ((Object[]) Phone.get(model, "sprites"))[0], ((Object[]) Phone.get(model, "sprites"))[1]};
        Object[] placed = new Object[1];
        // Keeps the last of the four objects that reports isActive false. That object's y must lie
        // above the player and then change, which shows that it moves.
        waitUntil(() -> {
            for (Object o : objects) {
                if (!(Boolean) Phone.call(o, "isActive")) {
                    placed[0] = o;
                }
            }
            return placed[0] != null;
        });
        int y = num(placed[0], "getY");
        assertTrue(y < num(player, "getY"));
        waitUntil(() -> num(placed[0], "getY") != y);
    }

    @Test
    public void upAndDownChangeTheSpeedAndLeftAndRightSteer() throws Exception {
        tap(Canvas.UP);
        tap(Canvas.UP);
        tap(Canvas.UP);
        tap(Canvas.DOWN);
        // Three Ups and one Down from a standing start should leave speed 2.
        waitUntil(() -> num(player, "getSpeed") == 2);
        int x = num(player, "getX");
        // Left is held rather than tapped, so it steers on every tick until it is released, here
        // by at least 6 pixels.
        Phone.key(canvas.getKeyCode(Canvas.LEFT), true);
        waitUntil(() -> num(player, "getX") <= x - 6);
        Phone.key(canvas.getKeyCode(Canvas.LEFT), false);
        int y = num(player, "getY");
        // With Left released, the player keeps climbing at speed 2, so its y must fall by at least
        // 4.
        waitUntil(() -> num(player, "getY") <= y - 4);
    }

    @Test
    public void fireStompsTheLowestObjectAbove() throws Exception {
        Object creature = creatureAt(120, 880);
        // The player is placed at (112, 944) on the timer thread, below the creature parked at x
        // 120 with its bottom at 880.
        onTimer(() -> Phone.call(player, "setPosition", 112, 944));
        Phone.key(canvas.getKeyCode(Canvas.FIRE), true);
        // Fire stays held until the creature reports isActive true. The stomp is worth 30, and the
        // canvas records the creature's x, 120, in markerX.
        waitUntil(() -> (Boolean) Phone.call(creature, "isActive"));
        Phone.key(canvas.getKeyCode(Canvas.FIRE), false);
        assertEquals(30, num(model, "getScore"));
        assertEquals(120, Phone.get(canvas, "markerX"));
    }

    @Test
    public void hittingAnObjectFromBelowScores() throws Exception {
        climbAtFullSpeed();
        onTimer(() -> {
            Phone.call(player, "setPosition", 112, 944);
            // The creature's bottom at 943 is one pixel above the player's top at 944, so the next
            // climbing tick at speed 6 runs into it from below.
            creatureAt(120, 943);
        });
        waitUntil(() -> num(model, "getScore") >= 10);
    }

    @Test
    public void aSolidTileKnocksThePlayerOutAndItComesBackInAFreeColumn() throws Exception {
        climbAtFullSpeed();
        // Climbing at full speed from (144, 884) reaches a solid tile. The player then reports
        // isActive true while knocked out and false again once it is back.
        onTimer(() -> Phone.call(player, "setPosition", 144, 884));
        waitUntil(() -> (Boolean) Phone.call(player, "isActive"));
        long knockedOut = System.currentTimeMillis();
        waitUntil(() -> !(Boolean) Phone.call(player, "isActive"));
        // It stays out for more than 2.5 s. It then returns at x 128 with speed 0, where a
        // 16-pixel square at its y overlaps no solid tile.
        assertTrue(System.currentTimeMillis() - knockedOut > 2500);
        assertEquals(128, num(player, "getX"));
        assertEquals(0, num(player, "getSpeed"));
        assertFalse((Boolean) Phone.call(Phone.get(model, "layer"), "collidesWithRect", 128, num(player, "getY"), 16, 16));
    }

    @Test
    public void climbingAboveTheTopCompletesTheLevelWithATimeBonus() throws Exception {
        climbAtFullSpeed();
        onTimer(() -> {
            // timeLeft is fixed so that the bonus can be checked, and y 4 lies within one speed-6
            // tick of the top.
            Phone.set(model, "timeLeft", 100000);
            Phone.call(player, "setPosition", 112, 4);
        });
        Alert done = (Alert) Phone.waitFor(Alert.class);
        assertEquals("Level complete!", done.getString());
        assertNotNull(done.getImage());
        waitUntil(() -> num(model, "getTimeLeft") > 200000);
        int timeLeft = num(model, "getTimeLeft");
        // The bonus must leave timeLeft between 243000 and 244000, counted from the 100000 set
        // above.
        assertTrue(timeLeft > 243000 && timeLeft <= 244000);
        // The player is reset to the bottom row, y 944, for the next level.
        assertEquals(944, num(player, "getY"));
        Phone.waitFor(Phone.type("unnamed.GameCanvas"));
        waitUntil(() -> state() == 1);
    }

    @Test
    public void whenTheTimeRunsOutABeatingScoreIsEnteredInTheTable() throws Exception {
        onTimer(() -> {
            // Score 700 beats a table of empty rows, and the small timeLeft runs out within a few
            // ticks.
            Phone.set(model, "score", 700);
            Phone.set(model, "timeLeft", 150);
        });
        waitUntil(() -> (Boolean) Phone.call(player, "isActive"));
        Form entry = (Form) Phone.waitFor(Form.class);
        // The entry form shows the score as item 0 and the name field as item 1.
        assertEquals("700", ((StringItem) entry.get(0)).getText());
        ((TextField) entry.get(1)).setString("Ann");
        Phone.command("OK");
        Phone.waitFor(Phone.type("unnamed.HighScoresCanvas"));
        assertEquals(700, ((int[]) Phone.call(midlet.getClass(), "getScores", midlet))[0]);
        RecordStore store = RecordStore.openRecordStore("hs", false);
        // The table is stored as one record in store hs, each row an int score followed by a UTF
        // name. 700 by Ann is therefore first, and the next row's score reads 0.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
        store.closeRecordStore();
        assertEquals(700, in.readInt());
        assertEquals("Ann", in.readUTF());
        assertEquals(0, in.readInt());
    }

    @Test
    public void backLeavesTheGameAndContinueResumesIt() throws Exception {
        climbAtFullSpeed();
        Phone.command("Back");
        List menu = (List) Phone.waitFor(List.class);
        assertEquals("Continue", menu.getString(0));
        // The first sleep lets a tick already under way finish. y must then hold still for 500 ms,
        // which shows the game has stopped.
        Thread.sleep(200);
        int y = num(player, "getY");
        Thread.sleep(500);
        assertEquals(y, num(player, "getY"));
        Phone.choose("Continue");
        Phone.waitFor(Phone.type("unnamed.GameCanvas"));
        // Continue resumes the same model object rather than a new game.
        assertSame(model, Phone.get(midlet, "model"));
        waitUntil(() -> num(player, "getY") < y);
    }

    @Test
    public void pausingTheMidletStopsTheGameAndTheMenuOffersContinue() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // The model's state reads 2 as soon as pauseApp returns. After startApp the menu comes
        // back with Continue first, making five entries instead of the four of a fresh menu.
        assertEquals(2, state());
        MIDletBridge.getMIDletAccess(midlet).startApp();
        List menu = (List) Phone.waitFor(List.class);
        assertEquals("Continue", menu.getString(0));
        assertEquals(5, menu.size());
    }
}
