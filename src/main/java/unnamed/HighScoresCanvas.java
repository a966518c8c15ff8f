/*
 * Paints the high-score table: a white title centred on a black screen, then one centred line per
 * score with its name.
 */
package unnamed;

import app.locale.Localization;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class HighScoresCanvas extends Canvas {
    private final SpyRescue rescue;

    HighScoresCanvas(SpyRescue rescue) {
        this.rescue = rescue;
    }

    public final void paint(Graphics graphics) {
        Font font = Font.getDefaultFont();
        graphics.setColor(0);
        graphics.fillRect(0, 0, super.getWidth(), super.getHeight());
        graphics.setColor(0xFFFFFF);
        graphics.drawString(Localization.getString("HIGH_SCORES"), super.getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);

        // Row i sits i + 1 font heights below the top; names needs at least as many entries as
        // scores.
        for (int i = 0; i < SpyRescue.getScores(this.rescue).length; ++i) {
            graphics.drawString(String.valueOf(SpyRescue.getScores(this.rescue)[i]) + " " + SpyRescue.getNames(this.rescue)[i], super.getWidth() / 2, font.getHeight() * (i + 1), Graphics.TOP | Graphics.HCENTER);
        }

    }
}
