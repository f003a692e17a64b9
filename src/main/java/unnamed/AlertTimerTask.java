/*
 * When run by a timer, shows a confirmation alert with an empty title and the shared confirmation
 * text on the menu's display, then asks the menu to repaint.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import net.sourceforge.bravazo.mobile.Strings;

final class AlertTimerTask extends TimerTask {
	private final MainMenu menu;

	private AlertTimerTask(MainMenu menu, byte unused) {
		this.menu = menu;
	}

	public final void run() {
		MainMenu.getDisplay(this.menu).setCurrent(new Alert("", Strings.confirmationText, null, AlertType.CONFIRMATION));
		this.menu.repaint();
	}

	AlertTimerTask(MainMenu menu) {
		this(menu, (byte) 0);
	}
}
