/*
 * Checks the screens the menu leads to before any game is played: the menu's title and entries,
 * the high-score table on a first run, and the Instructions and About forms. Each test opens its
 * screen with choose and leaves with Back, so the next test finds the menu again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsTheMenuTitledFromTheJad() throws Exception {
        List menu = (List) Phone.waitFor(List.class);
        // The title comes from SpyRescue.jad, which Phone.start hands to the emulator as the
        // properties file.
        assertEquals("Program", menu.getTitle());
        // A menu with no game to continue has four entries.
        assertEquals(4, menu.size());
        assertEquals("New Game", menu.getString(0));
        assertEquals("About", menu.getString(3));
        assertEquals("Back", ((Command) ((Vector<?>) Phone.call(menu, "getCommands")).get(0)).getLabel());
    }

    @Test
    public void highScoresShowTenEmptyRowsOnAFirstRun() throws Exception {
        Phone.choose("High Scores");
        Phone.waitFor(Canvas.class);
        // start returns the MIDlet already running, so getScores and getNames read the table the
        // canvas is showing.
        Object game = Phone.start();
        int[] scores = (int[]) Phone.call(game.getClass(), "getScores", game);
        String[] names = (String[]) Phone.call(game.getClass(), "getNames", game);
        assertEquals(10, scores.length);
        for (int i = 0; i < 10; i++) {
            // Every empty row is score 0 with the name <empty>.
            assertEquals("0 <empty>", scores[i] + " " + names[i]);
        }
        // By now the hs record store exists, so a later run reads its table from there.
        assertTrue(java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("hs"));
        Phone.command("Back");
        Phone.waitFor(List.class);
    }

    @Test
    public void instructionsShowTheHelpText() throws Exception {
        Phone.choose("Instructions");
        Form form = (Form) Phone.waitFor(Form.class);
        assertEquals("Instructions", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().startsWith("Climb to the top"));
        Phone.command("Back");
        Phone.waitFor(List.class);
    }

    @Test
    public void aboutShowsLogoNameVersionAndVendor() throws Exception {
        Phone.choose("About");
        Form form = (Form) Phone.waitFor(Form.class);
        assertEquals("About", form.getTitle());
        assertTrue(((ImageItem) form.get(0)).getImage() != null);
        assertEquals("Program", ((StringItem) form.get(1)).getText());
        assertEquals("\nVersion 1.0", ((StringItem) form.get(2)).getText());
        assertEquals("\n\u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + " Program", ((StringItem) form.get(3)).getText());
        Phone.command("Back");
        Phone.waitFor(List.class);
    }
}
