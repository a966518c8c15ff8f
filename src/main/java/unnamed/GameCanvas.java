package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.graphics.BufferedCanvas;
import app.graphics.Group;

/**
 * Canvas shown in the game, containing the game and UI objects.
 */
class GameCanvas extends BufferedCanvas {

    /** The model containing the relevant game data. */
    private GameEngine model;

    /** Graphics for the buffer image. */
    private Graphics bufferGraphics;

    /** Font used for drawing strings. */
    private Font font;

    /** Container of the objects displayed in the game world. */
    private Group world;

    /**
     * Size is read once at construction; layout and drawing use these values, not the current
     * canvas size.
     */
    private final int width;
    private final int height;

    /** Width of the time bar. */
    private final int barWidth;

    /** Height of the time bar. */
    private final int barHeight;

    private final int barX;

    /**
     * Zero on screens under 64 pixels tall, so the world and the time bar take the full height
     * there.
     */
    private final int fontHeight;

    /** Set to true if the score is shown. */
    private final boolean showScore;
    
    /**
     * One-shot flag: setMarker arms it and the next paint draws the marker once and clears it.
     */
    private boolean markerPending;

    private int markerX, markerY, markerEnd;

    /** Constructor. */
    GameCanvas() {
        // Without platform double buffering, painting goes to this buffer's graphics; otherwise
        // paint draws straight to the system graphics.
        if (!this.isDoubleBuffered()) {
            this.bufferGraphics = this.getBufferGraphics();
        }

        this.font = Font.getDefaultFont();

        this.width = this.getWidth();
        this.height = this.getHeight();

        // Screens under 64 pixels tall drop the score row to leave room for the world.
        if (this.height < 64) {
            this.showScore = false;
            this.fontHeight = 0;
        } else {
            this.showScore = true;
            this.fontHeight = this.font.getHeight();
        }

        this.barX = this.width;
        this.barWidth = 8;
        // The time bar spans every row above the score text.
        this.barHeight = this.height - this.fontHeight;

        this.world = new Group();
        this.layoutWorld();
    }

    final void setModel(GameEngine model) {
        this.model = model;
    }

    /**
     * Returns the container of the game objects.
     * @return a reference to the container
     */
    final Group getWorld() {
        return this.world;
    }
    
    final void setMarker(int x, int y1, int y2) {
        this.markerPending = true;
        this.markerX = x;
        this.markerY = y1;
        this.markerEnd = y2;
    }

    private void layoutWorld() {
        // Keeps the world's position and shrinks it to leave a barWidth column on the right and a
        // fontHeight row at the bottom.
        this.world.setBounds(this.world.getX(), this.world.getY(), this.width - this.barWidth, this.height - this.fontHeight);
    }

    /**
     * Called by system to paint the canvas.
     * @param g the graphics used to paint
     */
    public final void paint(Graphics g) {
        Graphics bg = (this.bufferGraphics != null) ? this.bufferGraphics : g;

        this.paintRegion(bg, bg.getClipX(), bg.getClipY(), bg.getClipWidth(), bg.getClipHeight());
        super.paint(g);
    }

    /**
     * Paints graphics to a region of the canvas.
     * @param g the graphics used to paint
     * @param x left offset of the region
     * @param y top offset of the region
     * @param width width of the region
     * @param height height of the region
     */
    private void paintRegion(Graphics g, int x, int y, int width, int height) {
        // Clipping to the region keeps the clear and the world paint inside it.
        g.setClip(x, y, width, height);
        // clear the region
        g.setColor(0x000000);
        g.fillRect(x, y, width, height);

        // draw world objects
        this.world.paint(g, 0, 0);

        if (this.markerPending) {
            g.setStrokeStyle(Graphics.DOTTED);
            // Marker coordinates are shifted by the world's offset, so they are given in the same
            // frame as the world's position.
            g.drawLine(this.markerX - this.world.getX(), this.markerY - this.world.getY(), this.markerX - this.world.getX(), this.markerEnd - this.world.getY());
            g.setStrokeStyle(Graphics.SOLID);
            // Cleared after one draw, so the marker stays only if setMarker is called again before
            // the next paint.
            this.markerPending = false;
        }

        // draw UI elements
        if (this.model != null) {
            // The bar is only redrawn when the region reaches into the right-hand bar column.
            if (x + width > this.width - this.barWidth) {
                // calculate height of the time bar
                int span = (this.barHeight - 3) * this.model.getTimeLeft() / 360000;
                // The fill below covers y2 - 2 rows from the top, so the unfilled part, about span
                // rows, shows the time left.
                int y2 = this.barHeight - 3 - span;

                g.setColor(0xffffff);

                // draw the time bar
                g.drawRect(this.width - this.barWidth + 1, 1, this.barWidth - 3, this.barHeight - 3);
                g.fillRect(this.width - this.barWidth + 1, 1, this.barWidth - 2, y2 - 2);
            }

            if (this.showScore) {
                // The score is drawn only when the region reaches the bottom text row.
                if (y + height > this.height - this.fontHeight) {
                    g.setFont(this.font);
                    // draw player's current score
                    g.drawString(Integer.toString(this.model.getScore()), 0, this.height, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Called by system when a key has been pressed.
     * @param keyCode identifies the key that was pressed
     */
    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // Keys act only in state 1, the same state in which hideNotify quits the game.
        if (this.model != null && this.model.getState() == 1) {
            switch (this.getGameAction(keyCode)) {
            case Canvas.LEFT:
                this.model.player.move(-1, 0);
                break;
            case Canvas.RIGHT:
                this.model.player.move(1, 0);
                break;
            case Canvas.UP:
                // Up and down adjust the player instead of moving it.
                this.model.player.adjustSpeed((byte) 1);
                break;
            case Canvas.DOWN:
                this.model.player.adjustSpeed((byte) -1);
                break;
            }
        }
    }

    /** Called by system when the canvas is shown. */
    public final void showNotify() {
        // Showing the canvas starts a game only from state 2.
        if (this.model != null && this.model.getState() == 2) {
            this.model.startGame();
        }
    }

    /** Called by system when the canvas is hidden. */
    public final void hideNotify() {
        // Hiding the canvas during state 1 quits the game.
        if (this.model != null && this.model.getState() == 1) {
            this.model.quitGame();
        }
    }
}
