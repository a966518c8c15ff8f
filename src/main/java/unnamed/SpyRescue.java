package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.locale.Localization;
import app.splash.SplashScreen;

/**
 * Main program entry point.
 */
public class SpyRescue extends MIDlet implements CommandListener, LevelLoadListener, GameCallback {

    /** Timer used to schedule game tasks. */
    static Timer timer = new Timer();

    /**
     * startApp can run again after a pause; this flag keeps the splash screens and
     * Localization.init to the first call.
     */
    private boolean firstRun;
    private MainMenu menu;
    private GameCanvas canvas;
    private GameEngine model;
    /**
     * Incremented on each completed level; a higher count shrinks the time bonus in
     * onLevelComplete.
     */
    private byte completedLevels;

    /** Name of the high scores store. */
    private final String scoreStoreName = "hs";

    /** Maximum number of high scores to be stored. */
    private final int maxScores = 10;

    /** Ordered array of high scores. */
    private int[] scores;

    /** Ordered array of names associated with high scores. */
    private String[] names;

    private LevelLoader loader;
    private LevelData levelData;

    /** Constructor. */
    public SpyRescue() {
        this.firstRun = true;
    }

    /** Called by system to terminate the application. */
    protected final void destroyApp(boolean conditional) {
        this.notifyDestroyed();
    }

    /** Called by system when pausing the application. */
    protected final void pauseApp() {
        if (this.model != null) {
            // Pausing the application quits a running game.
            this.stopGame();
        }
        this.notifyPaused();
    }

    /** Called by system when starting the application. */
    protected final void startApp() {
        if (firstRun) {
            firstRun = false;

            // Each splash blocks until its thread finishes, so the two images show one after the
            // other.
            this.showSplash("/pub.png");
            this.showSplash("/splash.png");
            Localization.init();
        }

        this.showMenu();
        // load level data
        this.loadLevel("jar:///l1");

        this.loadScores();
    }

    private void showSplash(String path) {
        Image image;

        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            image = null;
            // show default splash image
            this.showSplash("/magmic_logo_96.png");
        }

        if (image != null) {
            // show the splash screen
            SplashScreen splash = new SplashScreen(image);
            Display.getDisplay(this).setCurrent(splash);
            Thread thread = new Thread(splash);
            thread.start();

            // wait for splash screen to finish
            try {
                // Joining blocks startApp until the splash runnable returns.
                thread.join();
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }
    
    /** Shows the main menu. */
    private void showMenu() {
        if (this.menu == null) {
            this.menu = new MainMenu(this);
        }

        // Continue is offered only when an engine exists and its state is not 0.
        this.menu.setContinueEnabled(this.model != null && this.model.getState() != 0);
        Display.getDisplay(this).setCurrent(this.menu);
    }

    /** Starts a new game. */
    final void startGame() {
        // wait for the level data to load
        synchronized (this) {
            // Checked and waited under the lock that onLevelLoaded takes, so its notify cannot
            // fall between the check and the wait; the loop re-checks after a wakeup without data.
            while (this.levelData == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }

        // An existing engine is reused and reset with true; otherwise the canvas and engine are
        // built once.
        if (this.model != null) {
            this.model.reset(true);
        } else {
            // instantiate canvas
            this.canvas = new GameCanvas();
            this.canvas.addCommand(new Command(Localization.getString("BACK"), Command.BACK, 0));
            this.canvas.setCommandListener(this);

            // instantiate engine
            this.model = new GameEngine();
            this.model.setInput(this.canvas);
            this.model.setCallback(this);
            this.model.createPlayer();
            this.model.load(this.levelData);
        }

        this.completedLevels = 0;
        // The game stays stopped while the level alert shows.
        this.model.quitGame();

        // repaint in order to clear screen
        this.canvas.repaint();

        // The alert lasts 2000 ms and then returns to the canvas.
        this.showAlert(this.levelData.title, this.levelData.text,
            this.levelData.icon, AlertType.INFO, 2000);
    }

    /** Stops the game. */
    private final void stopGame() {
        this.model.quitGame();
    }

    /** Resumes game play. */
    final void resumeGame() {
        Display.getDisplay(this).setCurrent(this.canvas);
        this.model.startGame();
    }

    private final void pauseGame() {
        this.model.pauseGame();
    }

    /** Shows the high scores. */
    final void showScores() {
        Displayable canvas = new HighScoresCanvas(this);
        
        canvas.addCommand(new Command(Localization.getString("BACK"), Command.BACK, 0));
        canvas.setCommandListener(this);
        
        Display.getDisplay(this).setCurrent(canvas);
    }

    /** Shows instructions on how to play. */
    final void showInstructions() {
        Form form = new Form(Localization.getString("INSTRUCTIONS"));
        form.append(new StringItem(null, Localization.readText("help")));
        form.addCommand(new Command(Localization.getString("BACK"), Command.BACK, 0));
        form.setCommandListener(this);

        // show the form
        Display.getDisplay(this).setCurrent(form);
    }

    /** Shows information regarding the application. */
    final void showAbout() {
        Image icon;

        try {
            icon = Image.createImage("/magmic_logo_96.png");
        } catch (IOException e) {
            icon = null;
        }

        Form form = new Form(Localization.getString("ABOUT"));
        form.append(new ImageItem(null, icon, Item.LAYOUT_CENTER, null));
        form.append(new StringItem(null, this.getAppProperty("MIDlet-Name")));
        form.append(new StringItem(null, "\n" + Localization.getString("VERSION") + " " + this.getAppProperty("MIDlet-Version")));
        form.append(new StringItem(null, "\n\u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + " " + this.getAppProperty("MIDlet-Vendor")));
        form.addCommand(new Command(Localization.getString("BACK"), Command.BACK, 0));
        form.setCommandListener(this);
        // show the form
        Display.getDisplay(this).setCurrent(form);
    }

    /** Terminates this application. */
    final void quit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    /** Starts loading a level in the background. */
    private void loadLevel(String levelURL) {
        // Each load gets a new loader; onLevelLoaded clears it afterwards.
        this.loader = new LevelLoader();
        this.loader.setLevel(new LevelData());
        this.loader.setListener(this);
        this.loader.setPath(levelURL);
        this.loader.start();
    }
    /**
     * Called when the level has been loaded.
     * @param level level data
     */
    public final void onLevelLoaded(LevelData level) {
        // set level data
        synchronized (this) {
            // Set and notified under the lock that startGame waits on, so it wakes and sees the
            // data.
            this.levelData = level;
            this.notifyAll();
        }

        // reset level loader
        this.loader = null;
    }

    /**
     * Called by system to notify an action on a command.
     * @param c command that was invoked
     * @param d that displayable that was shown at the time of invocation
     */
    public final void commandAction(Command c, Displayable d) {
        // Back from any screen returns to the menu; from the game canvas it also stops the game.
        if (c.getCommandType() == Command.BACK) {
            if (d == this.canvas) {
                // stop the running game
                stopGame();
            }

            // goto main menu
            this.showMenu();
        } else {
            if (d instanceof Form && c.getCommandType() == Command.OK) {
                Form form = (Form) d;

                // Only the high score form holds a TextField at index 1; any other form confirmed
                // with OK just shows the scores.
                if (form.get(1) instanceof TextField) {
                    // The new score is read back from the text of the score item at index 0.
                    int newscore = Integer.parseInt(((StringItem) form.get(0)).getText());
                    int i = 0;

                    // Scores are kept highest first; this stops at the first entry not above the
                    // new score, so ties go above older equal scores. checkHighScore only opens
                    // the form for a score above the last entry, so i stays in range.
                    while (newscore < this.scores[i]) {
                        i++;
                    }

                    // Shifts entries from i down one place and drops the last; with i = 3 and 10
                    // slots, entries 3 to 8 move to 4 to 9.
                    System.arraycopy(this.scores, i, this.scores, i + 1, this.scores.length - (i + 1));
                    System.arraycopy(this.names, i, this.names, i + 1, this.names.length - (i + 1));
                    this.scores[i] = newscore;
                    this.names[i] = ((TextField) form.get(1)).getString();
                    this.saveScores();
                }

                this.showScores();
            }
        }
    }

    /** Called after a level is complete. */
    public final void onLevelComplete() {
        // stop game
        this.model.quitGame();

        // Counts completed levels; each one lowers the next time bonus.
        this.completedLevels++;

        // The level after reset is announced before the model is reset.
        LevelData level = this.model.getLevel();
        this.showAlert(level.title, level.caption, level.iconAlt, AlertType.INFO, 2000);

        // reset model to initial state
        this.model.reset(false);

        // Bonus is 180000 - 36000 * completedLevels, never under 36000: 144000 after the first
        // level, 108000 after the second, and 36000 from the fourth on.
        int minBonus = 36000;
        this.model.timeLeft += Math.max(minBonus, 180000 - minBonus * this.completedLevels);
    }

    /** Called when the game is over. */
    public final void onGameOver() {
        // The score is read before the game is paused.
        int score = this.model.getScore();
        this.pauseGame();
        this.checkHighScore(score);
    }

    /**
     * Shows an alert screen.
     * @param title title of the alert
     * @param message message contained inside the alert
     * @param icon image to be used as icon
     * @param alertType severity of the alert
     * @param delay time to wait before the alert disappears in milliseconds
     */
    private void showAlert(String title, String message, Image icon, AlertType alertType, int delay) {
        Alert alert = new Alert(title, message, icon, alertType);
        alert.setTimeout(delay);
        // After the timeout the display returns to the game canvas.
        Display.getDisplay(this).setCurrent(alert, this.canvas);
    }

    /**
     * Checks whether a score is a new high score.
     * @param score score to be checked
     */
    private final void checkHighScore(int score) {
        // A score must beat the lowest stored score strictly; an equal score does not qualify.
        if (score > this.scores[this.maxScores - 1]) {
            // Score item at index 0 and name field at index 1 are what commandAction reads back;
            // names are limited to 10 characters.
            Form entryform = new Form(Localization.getString("HIGH_SCORE") + "!", new Item[] { new StringItem(Localization.getString("SCORE"), Integer.toString(score)), new TextField(Localization.getString("NAME"), "", 10, TextField.ANY) });
            entryform.addCommand(new Command(Localization.getString("OKAY"), Command.OK, 0));
            entryform.setCommandListener(this);
            Display.getDisplay(this).setCurrent(entryform);
        } else {
            this.showScores();
        }
    }

    /** Loads high score data. */
    private void loadScores() {
        this.scores = new int[this.maxScores];
        this.names = new String[this.maxScores];

        RecordStore store = null;
        try {
            // open the data store
            store = RecordStore.openRecordStore(this.scoreStoreName, false);
            // get the first record and attach an input stream to it
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));

            // The record holds maxScores pairs of an int score and a UTF name; a shorter record
            // throws and resets the scores.
            for (int i = 0; i < this.scores.length; i++) {
                this.scores[i] = in.readInt();
                this.names[i] = in.readUTF();
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            // A record that could not be read still closes its store.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closing) {
                    // ignore
                }
            }
            // Any failure leaves every slot at score 0 with a placeholder name and writes that back.
            this.resetScores();
        }
    }

    /** Saves high score data. */
    private void saveScores() {
        try {
            // open the stored data
            RecordStore store = RecordStore.openRecordStore(this.scoreStoreName, true);
            ByteArrayOutputStream byteout = new ByteArrayOutputStream();
            DataOutputStream dataout = new DataOutputStream(byteout);

            for (int i = 0; i < this.scores.length; i++) {
                dataout.writeInt(this.scores[i]);
                dataout.writeUTF(this.names[i]);
            }

            byte[] record = byteout.toByteArray();

            // The first save adds the record; later saves overwrite the first one, so the store
            // keeps a single record.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                int id = store.enumerateRecords(null, null, false).nextRecordId();
                store.setRecord(id, record, 0, record.length);
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            // ignore
        }
    }

    /** Clears all high scores. */
    private void resetScores() {
        for (int i = 0; i < this.scores.length; i++) {
            this.scores[i] = 0;
            this.names[i] = "<" + Localization.getString("EMPTY") + ">";
        }

        this.saveScores();
    }

    /**
     * Returns the list of high scores, highest first.
     * @return score list
     */
    static final int[] getScores(SpyRescue game) {
        // Returns the field itself, so callers see and can change the stored scores.
        return game.scores;
    }

    /**
     * Returns the names belonging to the high scores, in the same order.
     * @return name list
     */
    static final String[] getNames(SpyRescue game) {
        return game.names;
    }
}
