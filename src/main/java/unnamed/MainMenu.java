package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu.
 */
public final class MainMenu extends Canvas {
	private static MainMenu instance;

	public static MainMenu getInstance() {
		if (instance == null) {
			instance = new MainMenu();
		}
		return instance;
	}

	static Displayable getScreen() { return instance; }
	static Display getDisplay(MainMenu m) { return null; }
	protected void paint(Graphics g) {}
	public final void setConnecting(boolean connecting) {}
	public final void showStatus(int status) {}
	public final void showError(ErrorStrings e) {}
	public final void showParking(boolean active, boolean timed) {}
}
