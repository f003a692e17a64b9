/*
 * Timer task that sets the menu's display to MainMenu's screen, then asks the menu to repaint.
 */
package unnamed;

import java.util.TimerTask;

final class ScreenSwitchTask extends TimerTask {
	private final MainMenu menu;

	private ScreenSwitchTask(MainMenu menu, byte unused) {
		this.menu = menu;
	}

	public final void run() {
		MainMenu.getDisplay(this.menu).setCurrent(MainMenu.getScreen());
		this.menu.repaint();
	}

	ScreenSwitchTask(MainMenu menu) {
		this(menu, (byte) 0);
	}
}
