/*
 * Shows the main menu as an implicit list and forwards each choice to the matching SpyRescue
 * action, with BACK quitting. setContinueEnabled adds or removes the CONTINUE entry at the top.
 */
package unnamed;

import app.locale.Localization;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Implicit list. Its first entry, CONTINUE, is present only while a game can be resumed.
 */
public class MainMenu extends List implements CommandListener {
    /**
     * Index 0, CONTINUE, is only ever inserted by setContinueEnabled; the other labels are
     * appended in this order by the constructor.
     */
    private final String[] labels = new String[]{
            Localization.getString("CONTINUE"), Localization.getString("NEW_GAME"),
            Localization.getString("HIGH_SCORES"), Localization.getString("INSTRUCTIONS"),
            Localization.getString("ABOUT")
    };

    private SpyRescue spyRescue;
    private boolean continueEnabled;

    public MainMenu(SpyRescue spyRescue) {
        // The title comes from the MIDlet-Name application property.
        super(spyRescue.getAppProperty("MIDlet-Name"), List.IMPLICIT);
        this.spyRescue = spyRescue;
        this.continueEnabled = false;

        for (int i = 1; i < this.labels.length; ++i) {
            this.append(this.labels[i], null);
        }

        // commandAction treats BACK as quit.
        this.addCommand(new Command(Localization.getString("BACK"), Command.BACK, 1));
        this.setCommandListener(this);
    }

    final void setContinueEnabled(boolean continueEnabled) {
        // Acts only on a change, so repeat calls never insert CONTINUE twice or delete a different
        // entry.
        if (this.continueEnabled != continueEnabled) {
            this.continueEnabled = continueEnabled;
            if (this.continueEnabled) {
                this.insert(0, this.labels[0], null);
                this.setSelectedIndex(0, true);
            } else {
                this.delete(0);
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND) {
            // The choice is matched by its label, not its index, because showing CONTINUE shifts
            // every other entry down by one.
            String label = super.getString(super.getSelectedIndex());
            if (label == this.labels[0]) {
                this.spyRescue.resumeGame();
            } else if (label == this.labels[1]) {
                this.spyRescue.startGame();
            } else if (label == this.labels[2]) {
                this.spyRescue.showScores();
            } else if (label == this.labels[3]) {
                this.spyRescue.showInstructions();
            } else if (label == this.labels[4]) {
                this.spyRescue.showAbout();
            }
        } else if (command.getCommandType() == Command.BACK) {
            this.spyRescue.quit();
        }
    }
}
