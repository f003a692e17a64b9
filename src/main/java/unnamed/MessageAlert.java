package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import net.sourceforge.bravazo.mobile.Bravazo;

/**
 * A message box that shows itself when constructed; type 2 waits, with a running bar repainted by
 * RepaintTask. The left soft key calls handleAction(0), the right one handleAction(1); with no
 * listener either key returns to the screen shown before the box.
 */
public final class MessageAlert extends Canvas implements CommandListener {
	private final String text;
	private final byte type;
	private final Display display;
	private final Displayable previous;
	private Command leftCommand;
	private ScreenListener listener;
	private Timer timer;

	public MessageAlert(String text, String leftLabel, String rightLabel, byte type) {
		this.text = text;
		this.type = type;
		display = Bravazo.getInstance().display;
		previous = display.getCurrent();
		if (leftLabel != null) {
			leftCommand = new Command(leftLabel, Command.BACK, 0);
			addCommand(leftCommand);
		}
		if (rightLabel != null) {
			addCommand(new Command(rightLabel, Command.OK, 0));
		}
		setCommandListener(this);
		display.setCurrent(this);
	}

	public final void setListener(ScreenListener l) {
		listener = l;
	}

	public final void commandAction(Command c, Displayable d) {
		if (listener != null) {
			listener.handleAction(c == leftCommand ? (byte) 0 : (byte) 1);
		} else if (previous != null) {
			display.setCurrent(previous);
		}
	}

	protected void showNotify() {
		if (type == 2) {
			timer = new Timer();
			timer.schedule(new RepaintTask(this), 0, 250);
		}
	}

	protected void hideNotify() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * The text is broken into lines; a waiting box draws six cells below it, one of them
	 * filled, the filled one moving on every repaint.
	 */
	protected void paint(Graphics g) {
		Font font = g.getFont();
		int w = getWidth(), y = 4;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, getHeight());
		g.setColor(0);
		// each line as long as fits, broken at its last space where it has one
		for (String rest = text == null ? "" : text.trim(); rest.length() > 0; y += font.getHeight()) {
			int end = rest.length();
			while (end > 1 && font.substringWidth(rest, 0, end) > w - 8) {
				end--;
			}
			if (end < rest.length() && rest.lastIndexOf(' ', end) > 0) {
				end = rest.lastIndexOf(' ', end);
			}
			g.drawString(rest.substring(0, end), w / 2, y, Graphics.TOP | Graphics.HCENTER);
			rest = rest.substring(end).trim();
		}
		if (type == 2) {
			int filled = (int) (System.currentTimeMillis() / 250 % 6);
			y += font.getHeight();
			for (int i = 0; i < 6; i++) {
				int x = w / 2 - 36 + i * 12;
				if (i == filled) {
					g.fillRect(x, y, 9, 9);
				} else {
					g.drawRect(x, y, 8, 8);
				}
			}
		}
	}
}
