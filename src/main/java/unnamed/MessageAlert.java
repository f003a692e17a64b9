package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A message box; type 2 waits.
 */
public final class MessageAlert extends Canvas {
	public MessageAlert(String text, String leftLabel, String rightLabel, byte type) {}
	public final void setListener(ScreenListener l) {}
	protected void paint(Graphics g) {}
}
