/*
 * Timer task that only asks the menu to repaint each time it runs.
 */
package unnamed;

import java.util.TimerTask;

final class RepaintTimerTask extends TimerTask {
	private final MainMenu menu;

	private RepaintTimerTask(MainMenu menu, byte unused) {
		this.menu = menu;
	}

	public final void run() {
		this.menu.repaint();
	}

	RepaintTimerTask(MainMenu menu) {
		this(menu, (byte) 0);
	}
}
