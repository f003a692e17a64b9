package unnamed;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.Strings;

/**
 * The map screen: the maps under the view at the chosen level (areas, lines, POI icons, labels),
 * the route, the target, the friends, the position and the information bar. The map is drawn
 * off the event thread into an off-screen image (RedrawThread); paint shows that image and draws
 * the information bar on it.
 * Keys: arrows pan, 1 zooms in, 3 zooms out, 5 (or select) centres on the position, 7 and 9 open
 * the pick list of the left and right half of the bar, where Up/Down move and select picks.
 */
public final class AppState extends Canvas implements CommandListener, RecorderListener {
	public int theme;
	public int screenWidth, screenHeight;
	public int backgroundColor, foregroundColor;
	public GeoPoint currentPoint;
	public boolean engineActive;
	public Waypoint poi;
	public PlotSeries route;
	public int selectedIndex;
	public boolean trackActive;
	private static AppState instance;

	/**
	 * Per theme (0 day, 1 night): background, foreground, water, other areas, streets, main roads,
	 * route, target, position, friends.
	 */
	private static final int[][] COLORS = {
		{0xFFFFFF, 0x000000, 0x99CCFF, 0xB8E0A8, 0x907050, 0xE08000, 0xFF00FF, 0xFF0000, 0x0000FF, 0x008000},
		{0x000000, 0xFFFFFF, 0x183070, 0x184818, 0x909090, 0xA06000, 0xC000C0, 0xFF4040, 0x40A0FF, 0x40C040}};

	/** The centre of the view (x longitude, y latitude, 1e-5 degrees) and the map level shown. */
	private int centerX, centerY, level;
	/** Latitude units (1e-5 degree) per pixel. */
	private double scale = 6;
	/** The view follows the position until it is panned. */
	private boolean follow = true;
	private boolean[] pois;
	private boolean streetLabels;
	private int fontSize, polygonMode, polylineMode, distanceUnits;
	private boolean shown, readFailed;
	/** The off-screen map and the tile records drawn in it. */
	private final ImageEntry view = new ImageEntry();
	private RedrawThread redrawThread;
	private Command backCommand = new Command(Strings.back, Command.BACK, 0);

	/**
	 * Takes the map settings from VariableStore (MapManager), and the position from GPSProvider
	 * until the engine gives one.
	 */
	private AppState() {
		VariableStore vs = VariableStore.getInstance();
		screenWidth = getWidth();
		screenHeight = getHeight();
		pois = vs.getBooleanArray("MapManager", "displayingPois");
		streetLabels = vs.getInt("MapManager", "displayStreetLabels") != 0;
		fontSize = vs.getInt("MapManager", "fontSize");
		polygonMode = vs.getInt("MapManager", "polygonMode");
		polylineMode = vs.getInt("MapManager", "polylineMode");
		theme = vs.getInt("MapManager", "displayMode");
		backgroundColor = COLORS[theme][0];
		foregroundColor = COLORS[theme][1];
		distanceUnits = vs.getInt("Bravazo", "distanceUnits");
		readPosition();
		addCommand(backCommand);
		setCommandListener(this);
		ServerLink.getInstance().addListener(this);
	}

	public static AppState getInstance() {
		if (instance == null) {
			instance = new AppState();
		}
		return instance;
	}

	static Display getDisplay(AppState a) {
		return Bravazo.getInstance().display;
	}

	static Displayable getScreen() {
		return instance;
	}

	/**
	 * full: draws the map into g (the off-screen image, off the event thread); otherwise draws the
	 * information bar.
	 */
	static void paint(AppState a, Graphics g, boolean full) {
		if (full) {
			synchronized (a.view) {
				try {
					a.drawMap(g);
				} catch (LookupException e) {
					// an unreadable map is reported once; the map comes back after the notice
					if (!a.readFailed) {
						a.readFailed = true;
						e.showError();
						new Timer().schedule(new RefreshTask(a), 3000);
					}
				}
			}
		} else {
			NavInfoPanel.getInstance().paintBar(g);
		}
	}

	static Graphics getGraphics(AppState a) {
		synchronized (a.view) {
			if (a.view.image == null || a.view.image.getWidth() != a.screenWidth || a.view.image.getHeight() != a.screenHeight) {
				a.view.image = Image.createImage(a.screenWidth, a.screenHeight);
			}
			return a.view.image.getGraphics();
		}
	}

	protected void paint(Graphics g) {
		if (view.image == null) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
			redraw();
		} else {
			g.drawImage(view.image, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		paint(this, g, false);
	}

	protected void showNotify() {
		shown = true;
		// the language may have changed since the command was made
		removeCommand(backCommand);
		backCommand = new Command(Strings.back, Command.BACK, 0);
		addCommand(backCommand);
		// the POI form stores its choice without telling the map
		boolean[] stored = VariableStore.getInstance().getBooleanArray("MapManager", "displayingPois");
		if (stored != null) {
			pois = stored;
		}
		redraw();
	}

	protected void hideNotify() {
		shown = false;
	}

	protected void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		redraw();
	}

	/** Starts drawing the map unless a drawing thread is waiting to start. */
	private void redraw() {
		if (shown && (redrawThread == null || redrawThread.started)) {
			redrawThread = new RedrawThread(this);
			redrawThread.start();
		}
	}

	public final void setPoiFilter(boolean[] pois, boolean streetLabels) {
		this.pois = pois;
		this.streetLabels = streetLabels;
		redraw();
	}

	/** 0, 8 or 16: small, medium or large labels. */
	public final void setFontSize(int size) {
		fontSize = size;
		redraw();
	}

	/** 0 filled, 1 outlined areas. */
	public final void setPolygonMode(int mode) {
		polygonMode = mode;
		redraw();
	}

	/** 0 solid, 1 dashed lines. */
	public final void setPolylineMode(int mode) {
		polylineMode = mode;
		redraw();
	}

	/** 0 day, 1 night colours. */
	public final void setDisplayMode(int mode) {
		theme = mode;
		backgroundColor = COLORS[mode][0];
		foregroundColor = COLORS[mode][1];
		redraw();
	}

	/** The distance units label the scale bar. */
	public final void setUnits(int distance, int speed, int elevation, int position) {
		distanceUnits = distance;
		redraw();
	}

	/** A new source: the position is the stored one until the source gives a fix. */
	public final void setGpsType(int type) {
		engineActive = false;
		readPosition();
		redraw();
	}

	/** Makes (x, y) the target; centres the view on it unless keep is set. */
	public final void select(int x, int y, byte kind, boolean keep) {
		poi = new Waypoint();
		poi.longitude = x;
		poi.latitude = y;
		poi.flags = kind;
		if (!keep) {
			follow = false;
			centerX = x;
			centerY = y;
		}
		redraw();
	}

	/** The ids of the maps under the view, or null when there are none. */
	public final int[] getSelectedIds() {
		int[] box = viewBox();
		Vector found = new Vector();
		Enumeration ids = MapStore.getInstance().maps.keys();
		while (ids.hasMoreElements()) {
			Integer id = (Integer) ids.nextElement();
			if (underView(((MapData) MapStore.getInstance().maps.get(id)).meta, box)) {
				found.addElement(id);
			}
		}
		if (found.size() == 0) {
			return null;
		}
		int[] out = new int[found.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = ((Integer) found.elementAt(i)).intValue();
		}
		return out;
	}

	/** The friends' positions changed. */
	public final void onDataUpdated() {
		redraw();
	}

	public final void onPositionUpdate(GeoPoint point) {
		if (point == null || (engineActive && currentPoint != null && point.getLongitude() == currentPoint.getLongitude()
				&& point.getLatitude() == currentPoint.getLatitude() && point.getCourse() == currentPoint.getCourse())) {
			return;
		}
		currentPoint = point;
		engineActive = true;
		if (follow) {
			centerX = point.getLongitude();
			centerY = point.getLatitude();
		}
		redraw();
	}

	public final void onEngineStateChanged(Engine source) {
		engineActive = source.getState() == 2;
		redraw();
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			getDisplay(this).setCurrent(MainMenu.getInstance());
		}
	}

	protected void keyPressed(int keyCode) {
		NavInfoPanel.getInstance();
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		if (keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
			openList(keyCode == KEY_NUM7 ? 0 : 1);
		} else if (NavInfoPanel.expanded) {
			if (action == UP && NavInfoPanel.selectedRow > 0) {
				NavInfoPanel.selectedRow--;
			} else if (action == DOWN && NavInfoPanel.selectedRow < NavInfoPanel.listItems.length - 1) {
				NavInfoPanel.selectedRow++;
			} else if (action == FIRE || keyCode == KEY_NUM5) {
				int half = NavInfoPanel.listOpen[0] ? 0 : 1;
				NavInfoPanel.windowTypes[half] = NavInfoPanel.selectedRow;
				closeList();
				try {
					VariableStore.getInstance().setInt("MapWindows", "window_" + half, NavInfoPanel.selectedRow);
				} catch (LookupException e) {
					e.showError();
				}
			}
			// the highlighted row stays inside the visible rows
			if (NavInfoPanel.selectedRow < NavInfoPanel.topRow) {
				NavInfoPanel.topRow = NavInfoPanel.selectedRow;
			} else if (NavInfoPanel.selectedRow >= NavInfoPanel.topRow + NavInfoPanel.visibleRows) {
				NavInfoPanel.topRow = NavInfoPanel.selectedRow - NavInfoPanel.visibleRows + 1;
			}
			repaint();
		} else if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
			MapData map = mapAt(centerX, centerY);
			if (map != null) {
				level = Math.max(0, Math.min(map.meta.levelCount - 1, level + (keyCode == KEY_NUM1 ? -1 : 1)));
			}
			redraw();
		} else if (keyCode == KEY_NUM5 || action == FIRE) {
			follow = true;
			centerX = currentPoint.getLongitude();
			centerY = currentPoint.getLatitude();
			redraw();
		} else if (action == LEFT || action == RIGHT || action == UP || action == DOWN) {
			// a quarter of the screen
			follow = false;
			int dx = (int) (screenWidth / 4 * scale / Math.cos(Math.toRadians(centerY / 1e5)));
			int dy = (int) (screenHeight / 4 * scale);
			centerX += action == LEFT ? -dx : action == RIGHT ? dx : 0;
			centerY += action == DOWN ? -dy : action == UP ? dy : 0;
			redraw();
		}
	}

	/** Held keys pan, zoom and move in a list; the list keys do not toggle. */
	protected void keyRepeated(int keyCode) {
		if (keyCode != KEY_NUM7 && keyCode != KEY_NUM9) {
			keyPressed(keyCode);
		}
	}

	/** Opens the pick list of a half of the bar on its current choice, or closes an open list. */
	private void openList(int half) {
		boolean same = NavInfoPanel.expanded && NavInfoPanel.listOpen[half];
		closeList();
		if (!same) {
			NavInfoPanel.listOpen[half] = true;
			NavInfoPanel.expanded = true;
			NavInfoPanel.selectedRow = NavInfoPanel.windowTypes[half];
			NavInfoPanel.topRow = Math.min(NavInfoPanel.selectedRow, NavInfoPanel.listItems.length - NavInfoPanel.visibleRows);
		}
		repaint();
	}

	private void closeList() {
		NavInfoPanel.expanded = false;
		NavInfoPanel.listOpen[0] = NavInfoPanel.listOpen[1] = false;
	}

	/** The position kept in GPSProvider (the manual one, or the last fix) until the engine gives one. */
	private void readPosition() {
		VariableStore vs = VariableStore.getInstance();
		if (!engineActive) {
			currentPoint = new GeoPoint(vs.getInt("GPSProvider", "coordX"), vs.getInt("GPSProvider", "coordY"), 0);
		}
		if (follow) {
			centerX = currentPoint.getLongitude();
			centerY = currentPoint.getLatitude();
		}
	}

	private static MapData mapAt(int x, int y) {
		Enumeration maps = MapStore.getInstance().maps.elements();
		while (maps.hasMoreElements()) {
			MapData map = (MapData) maps.nextElement();
			if (map.covers(x, y)) {
				return map;
			}
		}
		return null;
	}

	/** minX, minY, maxX, maxY of the view. */
	private int[] viewBox() {
		int dx = (int) (screenWidth / 2 * scale / Math.cos(Math.toRadians(centerY / 1e5)));
		int dy = (int) (screenHeight / 2 * scale);
		return new int[] {centerX - dx, centerY - dy, centerX + dx, centerY + dy};
	}

	private static boolean underView(RouteRecord meta, int[] box) {
		return meta.minX < box[2] && meta.maxX > box[0] && meta.minY < box[3] && meta.maxY > box[1];
	}

	private int toX(int x) {
		return screenWidth / 2 + (int) ((x - centerX) * Math.cos(Math.toRadians(centerY / 1e5)) / scale);
	}

	private int toY(int y) {
		return screenHeight / 2 - (int) ((y - centerY) / scale);
	}

	private void drawMap(Graphics g) {
		int[] colors = COLORS[theme];
		MapStore store = MapStore.getInstance();
		IconAtlas atlas = IconAtlas.getInstance();
		// the scale of the level: a tile of the map under the centre fills the screen height
		MapData ref = mapAt(centerX, centerY);
		if (ref != null) {
			level = Math.min(level, ref.meta.levelCount - 1);
			scale = (double) ref.meta.tileHeights[level] / screenHeight;
		}
		int[] box = viewBox();
		Vector items = new Vector();
		Enumeration ids = store.maps.keys();
		while (ids.hasMoreElements()) {
			Integer id = (Integer) ids.nextElement();
			RouteRecord meta = ((MapData) store.maps.get(id)).meta;
			if (!underView(meta, box)) {
				continue;
			}
			int l = Math.min(level, meta.levelCount - 1);
			for (int tx = meta.minX + Math.max(0, (box[0] - meta.minX) / meta.tileWidths[l]) * meta.tileWidths[l]; tx < box[2] && tx < meta.maxX; tx += meta.tileWidths[l]) {
				for (int ty = meta.minY + Math.max(0, (box[1] - meta.minY) / meta.tileHeights[l]) * meta.tileHeights[l]; ty < box[3] && ty < meta.maxY; ty += meta.tileHeights[l]) {
					readTile(store, id.intValue(), l, tx, ty, items);
				}
			}
		}
		view.items = items;

		g.setColor(colors[0]);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize == 16 ? Font.SIZE_LARGE : fontSize == 8 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
		g.setFont(font);
		// areas, then lines, then POIs, then the names over them
		for (int pass = 3; pass >= 0; pass--) {
			for (int i = 0; i < items.size(); i++) {
				PoiEntry e = (PoiEntry) items.elementAt(i);
				int x = toX(e.x), y = toY(e.y);
				if (pass == 0) {
					if (e.category == 1 ? visible(atlas, e) : streetLabels) {
						g.setColor(colors[1]);
						g.drawString(e.name, e.category == 1 ? x + 8 : x, y, e.category == 1 ? Graphics.LEFT | Graphics.BOTTOM : Graphics.HCENTER | Graphics.BASELINE);
					}
				} else if (e.category != pass) {
					continue;
				} else if (pass == 3) {
					g.setColor(colors[e.iconCode == 1 ? 2 : 3]);
					drawArea(g, e);
				} else if (pass == 2) {
					g.setColor(colors[e.iconCode == 1 ? 5 : 4]);
					for (int k = 1; k < e.xs.length; k++) {
						drawLine(g, toX(e.xs[k - 1]), toY(e.ys[k - 1]), toX(e.xs[k]), toY(e.ys[k]));
					}
				} else if (visible(atlas, e)) {
					Image icon = atlas.getIcon(e.iconCode, false);
					if (icon != null) {
						g.drawImage(icon, x, y, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
		}

		// the route to follow, its selected point, the target
		if (route != null) {
			g.setColor(colors[6]);
			for (int k = 0; k < route.latitudes.size(); k++) {
				int x = toX(((Integer) route.longitudes.elementAt(k)).intValue()), y = toY(((Integer) route.latitudes.elementAt(k)).intValue());
				if (k > 0) {
					g.drawLine(toX(((Integer) route.longitudes.elementAt(k - 1)).intValue()), toY(((Integer) route.latitudes.elementAt(k - 1)).intValue()), x, y);
				}
				if (k == selectedIndex) {
					g.drawRect(x - 3, y - 3, 6, 6);
				}
			}
		}
		if (poi != null) {
			int x = toX(poi.longitude), y = toY(poi.latitude);
			g.setColor(colors[7]);
			g.drawArc(x - 6, y - 6, 12, 12, 0, 360);
			g.drawLine(x - 8, y, x + 8, y);
			g.drawLine(x, y - 8, x, y + 8);
		}
		// the friends
		NamedObjectRegistry friends = NamedObjectRegistry.getInstance();
		for (int k = 0; k < friends.values.size(); k++) {
			GeoPoint p = (GeoPoint) friends.values.elementAt(k);
			// a followed user who has sent no position yet
			if (p == null) continue;
			int x = toX(p.getLongitude()), y = toY(p.getLatitude());
			g.setColor(colors[9]);
			g.fillRect(x - 3, y - 3, 7, 7);
			g.drawString((String) friends.names.elementAt(k), x + 5, y, Graphics.LEFT | Graphics.BOTTOM);
		}
		// the position: filled with the heading when the engine has a fix, hollow otherwise
		int x = toX(currentPoint.getLongitude()), y = toY(currentPoint.getLatitude());
		g.setColor(colors[8]);
		if (engineActive) {
			g.fillArc(x - 5, y - 5, 11, 11, 0, 360);
			if (currentPoint.hasFlag((short) 8)) {
				double a = Math.toRadians(currentPoint.getCourse() / 100.0);
				g.drawLine(x, y, x + (int) (12 * Math.sin(a)), y - (int) (12 * Math.cos(a)));
			}
		} else {
			g.drawArc(x - 5, y - 5, 10, 10, 0, 360);
			g.drawArc(x - 4, y - 4, 8, 8, 0, 360);
		}

		// scale bar of a round length (1, 2 or 5 times a power of ten) in the distance units
		double unit = (distanceUnits & 8) != 0 ? 91.44 : 100;
		double cmPerPixel = scale * 111.32;
		double length = 1;
		while (length * 10 * unit / cmPerPixel < screenWidth / 3) {
			length *= 10;
		}
		length *= length * 5 * unit / cmPerPixel < screenWidth / 3 ? 5 : length * 2 * unit / cmPerPixel < screenWidth / 3 ? 2 : 1;
		int bar = (int) (length * unit / cmPerPixel);
		g.setColor(colors[1]);
		g.drawLine(4, screenHeight - 4, 4 + bar, screenHeight - 4);
		g.drawLine(4, screenHeight - 7, 4, screenHeight - 4);
		g.drawLine(4 + bar, screenHeight - 7, 4 + bar, screenHeight - 4);
		g.drawString(GeoUtils.formatDistance((int) (length * unit), distanceUnits | 1), 8 + bar, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
	}

	private boolean visible(IconAtlas atlas, PoiEntry e) {
		return pois == null || pois[atlas.indexOf(e.iconCode)];
	}

	/** Reads the records of a tile into items; a tile that is not there is skipped. */
	private static void readTile(MapStore store, int mapId, int level, int x, int y, Vector items) {
		int stream;
		try {
			stream = store.openTile(mapId, level, x, y);
		} catch (LookupException e) {
			return;
		}
		try {
			PoiEntry e = new PoiEntry();
			while (store.readFromStream(stream, e)) {
				items.addElement(e);
				e = new PoiEntry();
			}
		} finally {
			store.closeStream(stream);
		}
	}

	/** Two pixels wide; dashed (4 pixels drawn, 4 left out) in polyline mode 1. */
	private void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		int length = Math.max(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)), 1);
		int wide = Math.abs(x2 - x1) > Math.abs(y2 - y1) ? 0 : 1;
		for (int s = 0; s < length; s += polylineMode == 1 ? 8 : length) {
			int e = polylineMode == 1 ? Math.min(s + 4, length) : length;
			int ax = x1 + (x2 - x1) * s / length, ay = y1 + (y2 - y1) * s / length;
			int bx = x1 + (x2 - x1) * e / length, by = y1 + (y2 - y1) * e / length;
			g.drawLine(ax, ay, bx, by);
			g.drawLine(ax + wide, ay + 1 - wide, bx + wide, by + 1 - wide);
		}
	}

	/** Fills the area row by row between the crossings of its edges, or draws its outline. */
	private void drawArea(Graphics g, PoiEntry e) {
		int n = e.xs.length;
		int[] px = new int[n], py = new int[n];
		int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
		for (int k = 0; k < n; k++) {
			px[k] = toX(e.xs[k]);
			py[k] = toY(e.ys[k]);
			top = Math.min(top, py[k]);
			bottom = Math.max(bottom, py[k]);
		}
		if (polygonMode == 1) {
			for (int k = 0; k < n; k++) {
				g.drawLine(px[k], py[k], px[(k + 1) % n], py[(k + 1) % n]);
			}
			return;
		}
		int[] cross = new int[n];
		for (int row = Math.max(top, 0); row <= Math.min(bottom, screenHeight); row++) {
			int count = 0;
			for (int k = 0; k < n; k++) {
				int j = (k + 1) % n;
				if ((py[k] <= row) != (py[j] <= row)) {
					int c = px[k] + (row - py[k]) * (px[j] - px[k]) / (py[j] - py[k]);
					// insertion into the sorted crossings
					int m = count++;
					while (m > 0 && cross[m - 1] > c) {
						cross[m] = cross[m - 1];
						m--;
					}
					cross[m] = c;
				}
			}
			for (int k = 0; k + 1 < count; k += 2) {
				g.drawLine(cross[k], row, cross[k + 1], row);
			}
		}
	}
}
