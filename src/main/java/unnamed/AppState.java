package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The map screen.
 */
public final class AppState extends Canvas {
	public int theme;
	public int screenWidth, screenHeight;
	public int backgroundColor, foregroundColor;
	public GeoPoint engine;
	public boolean engineActive;
	public Waypoint poi;
	public PlotSeries route;
	public int selectedIndex;
	public boolean trackActive;
	private static AppState instance;

	public static AppState getInstance() {
		if (instance == null) {
			instance = new AppState();
		}
		return instance;
	}

	static Display getDisplay(AppState a) { return null; }
	static Displayable getScreen() { return instance; }
	static void paint(AppState a, Graphics g, boolean full) {}
	static Graphics getGraphics(AppState a) { return null; }
	protected void paint(Graphics g) {}
	public final void setPoiFilter(boolean[] pois, boolean streetLabels) {}
	public final void setFontSize(int size) {}
	public final void setPolygonMode(int mode) {}
	public final void setPolylineMode(int mode) {}
	public final void setDisplayMode(int mode) {}
	public final void setUnits(int distance, int speed, int elevation, int position) {}
	public final void setGpsType(int type) {}
	public final void select(int x, int y, byte kind, boolean keep) {}
	public final int[] getSelectedIds() { return null; }
	public final void onDataUpdated() {}
}
