/*
 * Full-screen canvas that fills with the background color, centers the logo and draws a progress
 * bar only when progress is at least 0 and showProgress is set; run only sleeps for delay
 * milliseconds, so a thread running it ends about three seconds later, or sooner if interrupted.
 */
package app.splash;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends FullCanvas implements Runnable {
	private final int delay = 3000;
	private Image logo;
	private int backgroundColor = 0xFFFFFF;
	private int progress = -1;
	private int barX;
	private int barY;
	private int barWidth;
	private int barHeight;
	private int progressColor;
	private boolean showBorder;
	private boolean showProgress = false;
	
	public SplashScreen(Image logo) {
		this.logo = logo;
	}
	
	public final void run() {
		try {
			Thread.sleep(delay);
		}catch (InterruptedException ex) {	
		}
	}
	
	public final void paint(Graphics g) {
		g.setColor(this.backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		if (progress > -1 && showProgress) {
			if (showBorder) {
				g.setColor(0, 0, 0);
				g.drawRect(barX, barY, barWidth, barHeight);
				g.drawRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
			} else {
				g.fillRect(barX, barY, barWidth, barHeight);
			}
			g.setColor(progressColor);
			// The fill covers progress percent of the inner width: progress 50 with barWidth 104
			// gives 50 pixels.
			g.fillRect(barX + 2, barY + 2, progress * (barWidth - 4) / 100, barHeight - 3);
		}
	}
}
