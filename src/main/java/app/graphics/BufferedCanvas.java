/*
 * Draws each frame into an off-screen image and tracks held game actions as bits. A caller takes a
 * fresh, cleared Graphics from getBufferGraphics, draws the frame, then calls flush, which queues
 * a repaint and waits until paint has copied the buffer to the screen. keyPressed and keyReleased
 * set and clear one bit of keyState per game action, and getKeyState reads those bits back.
 */
package app.graphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BufferedCanvas extends Canvas {
	private Image buffer;
	protected int keyState;

	public BufferedCanvas() {
	}

	/**
	 * Every call allocates a new screen-sized image, cleared to white with black as the drawing
	 * colour. Drawing done on an earlier buffer is discarded.
	 */
	protected final Graphics getBufferGraphics() {
		buffer = Image.createImage(getWidth(),
				getHeight());
		Graphics bufferGraphics = buffer.getGraphics();
		bufferGraphics.setColor(0xFFFFFF);
		bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		bufferGraphics.setColor(0);
		return bufferGraphics;
	}

	public final int getKeyState() {
		return keyState;
	}

	public void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		if (action != 0) {
			// One bit per game action, so action 1 sets bit value 2. Action 0 means the key has no
			// game action.
			keyState |= 1 << action;
		}
	}

	public final void keyReleased(int keyCode) {
		int action = getGameAction(keyCode);
		if (action != 0) {
			keyState &= ~(1 << action);
		}
	}

	public final void flush() {
		repaint();
		// serviceRepaints blocks until the queued paint has run, so the frame is on screen when
		// flush returns.
		serviceRepaints();
	}

	public void paint(Graphics g) {
		// Until getBufferGraphics has run once there is no buffer, so paint draws nothing.
		if (buffer != null) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}
