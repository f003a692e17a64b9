/*
 * Draws the menu list on a canvas and passes each command to a handler, chosen by which screen
 * sent it. The canvas goes to choose, which picks the action from level and selected; the name box
 * goes to entered; the track and waypoint lists go to listAction. Those lists are built from
 * IndexLists kept in step with them, so a row's position gives its id. ServerLink reports back
 * through setConnecting, showStatus, showError and showParking, whose alerts and screen switches
 * run as tasks on the menu's Timer.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.BravazoException;
import net.sourceforge.bravazo.mobile.DefaultError;
import net.sourceforge.bravazo.mobile.Strings;

/**
 * The main menu: a highlighted text list moved with Up/Down and chosen with Select, with the
 * submenus Track recording, Server and Settings, and two status lines for the server link and the
 * parking watch. level is 0 for the main list, otherwise the main entry whose submenu is shown.
 */
public final class MainMenu extends Canvas implements CommandListener {
	/**
	 * Created by the first getInstance; getScreen returns it without creating one, so it is null
	 * until then.
	 */
	private static MainMenu instance;
	private final Display display;
	/**
	 * Runs the connecting animation, the alert after a connect and the screen switch after a
	 * parking change; Exit cancels it.
	 */
	private final Timer timer = new Timer();
	private RepaintTimerTask connectingTask;
	private Command selectCommand, backCommand, deleteCommand, saveHereCommand;
	/**
	 * top is the first entry drawn; paint moves it so that selected stays on screen.
	 */
	private int level, selected, top;
	private boolean connecting, parkingActive, parkingTimed;
	/**
	 * 12 makes the status line read "not connected" until ServerLink reports.
	 */
	private int serverStatus = 12;
	private TextBox input;
	/**
	 * The purpose the open TextBox serves, as set by ask; entered and the Back handling both read
	 * it.
	 */
	private int inputFor;
	/**
	 * Each list's row i belongs to entry i of the IndexList below, so listAction reads ids by row
	 * position.
	 */
	private List trackList, waypointList;
	private IndexList tracks, waypoints;

	public static MainMenu getInstance() {
		if (instance == null) {
			instance = new MainMenu();
		}
		return instance;
	}

	/**
	 * The parking watch starts as ServerLink starts it, from the stored setting.
	 */
	private MainMenu() {
		display = Bravazo.getInstance().display;
		try {
			// Any nonzero stored value means the watch is on. If this or the ServerLink
			// registration fails, the error is shown and the menu is still built.
			parkingActive = VariableStore.getInstance().getInt("ServerConnection", "parkingTracking") != 0;
			ServerLink.getInstance().setListener(this);
		} catch (BravazoException e) {
			e.showError();
		}
		// Also sets the soft keys and the title for the main list.
		setLevel(0);
	}

	static Displayable getScreen() { return instance; }

	static Display getDisplay(MainMenu m) { return m.display; }

	/**
	 * Levels 4, 7 and 9 are the positions of Track recording, Server and Settings in the main
	 * list; any other level gives the main list.
	 */
	private String[] entries(int level) {
		switch (level) {
		case 4:
			return new String[] { Strings.trackStart, Strings.trackStop, Strings.trackResume, Strings.trackSave };
		case 7:
			return new String[] { Strings.serverConnect, Strings.serverDisconnect, Strings.serverFollow, Strings.serverUnfollow };
		case 9:
			return new String[] { Strings.languageTitle, Strings.poisTitle, Strings.mapDisplayTitle, Strings.mapStyleTitle,
					Strings.unitsTitle, Strings.serverTitle, Strings.gpsTitle, Strings.simulatorTitle };
		default:
			return new String[] { Strings.menuMap, Strings.menuSearchName, Strings.menuSearchNearby, Strings.menuSunMoon,
					Strings.menuTrackRecording, Strings.menuTracks, Strings.menuWaypoints, Strings.menuServer,
					Strings.menuPcSync, Strings.menuSettings, Strings.menuExit };
		}
	}

	private void setLevel(int level) {
		this.level = level;
		selected = 0;
		// A submenu takes its main entry's text as title; for example, level 7 shows
		// entries(0)[7], the Server entry.
		setTitle(level == 0 ? null : entries(0)[level]);
		// Called here so that Back is added or dropped to match the new level.
		showNotify();
		repaint();
	}

	/**
	 * Rebuilds the soft keys, so that their labels follow a change of language.
	 */
	protected void showNotify() {
		// The old commands go first; without this, each call would add another Select key beside
		// the new one.
		if (selectCommand != null) {
			removeCommand(selectCommand);
			removeCommand(backCommand);
		}
		selectCommand = new Command(Strings.selectLabel, Command.OK, 0);
		backCommand = new Command(Strings.backLabel, Command.BACK, 0);
		addCommand(selectCommand);
		if (level != 0) {
			addCommand(backCommand);
		}
		setCommandListener(this);
	}

	protected void paint(Graphics g) {
		String[] items = entries(level);
		// Two font lines are kept for the status lines. For example, a height of 320 with a font
		// of 16 leaves 20 - 2 = 18 rows for entries.
		int h = g.getFont().getHeight(), w = getWidth(), rows = getHeight() / h - 2;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, getHeight());
		if (selected < top) {
			top = selected;
		}
		// With 18 rows, top 0 and selected 20, top becomes 3 and entries 3 to 20 are drawn.
		if (selected >= top + rows) {
			top = selected - rows + 1;
		}
		for (int i = top; i < items.length && i < top + rows; i++) {
			g.setColor(0);
			if (i == selected) {
				g.setColor(0x2050A0);
				g.fillRect(0, (i - top) * h, w, h);
				g.setColor(0xFFFFFF);
			}
			g.drawString(items[i], 4, (i - top) * h, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0x808080);
		// Separator just above the two status lines.
		g.drawLine(0, getHeight() - 2 * h - 2, w, getHeight() - 2 * h - 2);
		g.setColor(0);
		// Zero to three dots follow the time in 400 ms steps; at a remainder of 1000 ms, 1000 /
		// 400 % 4 = 2 dots. setConnecting schedules a task every 400 ms while connecting.
		g.drawString(connecting ? Strings.statusConnecting + "...".substring(0, (int) (System.currentTimeMillis() / 400 % 4))
				: statusText(serverStatus), 2, getHeight() - 2 * h, Graphics.TOP | Graphics.LEFT);
		// The timed state takes precedence over on or off.
		g.drawString(parkingTimed ? Strings.parkingTimed : parkingActive ? Strings.parkingOn : Strings.parkingOff,
				2, getHeight() - h, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		int n = entries(level).length;
		switch (getGameAction(keyCode)) {
		case UP:
			// Adding n before subtracting keeps the modulo non-negative, so Up from entry 0 of 11
			// goes to 10.
			selected = (selected + n - 1) % n;
			break;
		case DOWN:
			selected = (selected + 1) % n;
			break;
		case FIRE:
			// Fire acts as the Select soft key.
			commandAction(selectCommand, this);
			break;
		}
		repaint();
	}

	/**
	 * ServerLink's status codes: 0 connected, 1 login refused, 2 login not confirmed, 9 no
	 * connection or a broken one, 11 no answer, 12 not connected, others a damaged transfer.
	 */
	private static String statusText(int status) {
		switch (status) {
		case 0:
			return Strings.statusConnected;
		case 1:
		case 2:
			return Strings.statusLoginRefused;
		case 9:
			return Strings.statusConnectFailed;
		case 11:
			return Strings.statusNoReply;
		case 12:
			return Strings.statusDisconnected;
		// Codes 3 to 8, 10 and anything above 12 fall here.
		default:
			return Strings.statusTransferError;
		}
	}

	public final void setConnecting(boolean connecting) {
		this.connecting = connecting;
		// A TimerTask cannot be scheduled twice, so the old one is cancelled and each start makes
		// a new one; this also keeps at most one animation running.
		if (connectingTask != null) {
			connectingTask.cancel();
			connectingTask = null;
		}
		if (connecting) {
			connectingTask = new RepaintTimerTask(this);
			timer.schedule(connectingTask, 0, 400);
		}
		repaint();
	}

	public final void showStatus(int status) {
		setConnecting(false);
		serverStatus = status;
		// A connect runs AlertTimerTask at once on the timer thread; any other code shows its text
		// as an error over the current screen.
		if (status == 0) {
			timer.schedule(new AlertTimerTask(this), 0);
		} else {
			alert(statusText(status), AlertType.ERROR, display.getCurrent());
		}
	}

	public final void showError(ErrorStrings e) {
		setConnecting(false);
		fail(e, display.getCurrent());
	}

	/**
	 * A change of the parking watch brings the menu with its status line to the front.
	 */
	public final void showParking(boolean active, boolean timed) {
		parkingActive = active;
		parkingTimed = timed;
		// The switch runs on the timer thread, not in the caller.
		timer.schedule(new ScreenSwitchTask(this), 0);
	}

	private void alert(String text, AlertType type, Displayable next) {
		// MIDP does not accept an Alert as the screen after an alert, so the menu is used instead,
		// as it is when nothing is shown.
		if (next == null || next instanceof Alert) {
			next = this;
		}
		display.setCurrent(new Alert(type == AlertType.ERROR ? Strings.errorTitle : "", text, null, type), next);
	}

	private void fail(BravazoException e, Displayable next) {
		String text;
		try {
			// An unknown code makes getErrorText throw DefaultError, whose own text is shown
			// instead.
			text = e.getErrorText();
		} catch (DefaultError d) {
			text = d.getErrorText();
		}
		alert(text, AlertType.ERROR, next);
	}

	public final void commandAction(Command c, Displayable d) {
		try {
			if (c.getCommandType() == Command.BACK) {
				if (d == this) {
					int from = level;
					setLevel(0);
					// Back from a submenu highlights its entry in the main list; for example,
					// leaving Server leaves entry 7 selected.
					selected = from;
				} else if (d == input && inputFor == 1) {
					display.setCurrent(waypointList);
				} else {
					display.setCurrent(this);
				}
			} else if (d == this) {
				choose();
			} else if (d == input) {
				entered(input.getString());
			} else {
				// The only other screens with this listener are the track and waypoint lists.
				listAction(c, (List) d);
			}
		} catch (BravazoException e) {
			// When naming a waypoint fails, the alert returns to the waypoint list; otherwise it
			// returns to the menu.
			fail(e, d == input && inputFor == 1 ? waypointList : (Displayable) this);
		}
	}

	private void choose() {
		AppState app = AppState.getInstance();
		TrackRecorder recorder = TrackRecorder.getInstance();
		SettingsScreens settings = SettingsScreens.getInstance(this);
		// Each list has fewer than 16 entries, so level * 16 + selected is unique. For example,
		// Disconnect in the Server submenu is 7 * 16 + 1 = 113.
		switch (level * 16 + selected) {
		case 0:
			display.setCurrent(app);
			break;
		case 1:
			display.setCurrent(new SearchScreen().createSearchForm());
			break;
		case 2:
			display.setCurrent(new SearchScreen().createDistanceForm());
			break;
		case 3:
			display.setCurrent(new SunDialCanvas());
			break;
		case 5:
			// the stores are made when MapStore is first built
			tracks = MapStore.getInstance().loadTracks();
			trackList = list(tracks, Strings.menuTracks, Strings.showLabel);
			break;
		case 6:
			waypoints = MapStore.getInstance().loadWaypoints();
			waypointList = list(waypoints, Strings.menuWaypoints, Strings.goToLabel);
			saveHereCommand = new Command(Strings.saveHereLabel, Command.SCREEN, 2);
			waypointList.addCommand(saveHereCommand);
			break;
		case 8:
			NavigationController.getInstance().showStartup();
			break;
		case 10:
			if (app.trackActive) {
				recorder.stop();
			}
			// Recording stops first if active; the timer is cancelled before the application is
			// destroyed.
			timer.cancel();
			Bravazo.getInstance().destroyApp(true);
			break;
		case 4 * 16:
			ask(0, Strings.trackNameTitle);
			break;
		case 4 * 16 + 1:
			// Stopping when no track is active does nothing and shows nothing.
			if (app.trackActive) {
				recorder.stop();
				app.trackActive = false;
				alert(Strings.trackStoppedText, AlertType.CONFIRMATION, this);
			}
			break;
		case 4 * 16 + 2:
			// Resume does not check trackActive.
			recorder.open();
			app.trackActive = true;
			alert(Strings.trackResumedText, AlertType.CONFIRMATION, this);
			break;
		case 4 * 16 + 3:
			// The recording is read and deleted, then stored as a track.
			MapStore.getInstance().addTrack(recorder.readAndDelete());
			alert(Strings.trackSavedText, AlertType.CONFIRMATION, this);
			break;
		case 7 * 16:
			// a link that cannot be made fails here, before the animation starts
			ServerLink.getInstance();
			// The animation starts before startSession, so it runs while the session opens.
			setConnecting(true);
			ServerLink.getInstance().startSession();
			break;
		case 7 * 16 + 1:
			ServerLink.getInstance().disconnect();
			// The status line is set to "not connected" directly; the repaint at the end of choose
			// shows it.
			serverStatus = 12;
			break;
		case 7 * 16 + 2:
		case 7 * 16 + 3:
			// selected is 2 or 3 here, which is exactly inputFor 2 (follow) or 3 (stop following).
			ask(selected, Strings.userIdTitle);
			break;
		case 9 * 16:
			display.setCurrent(settings.createLanguageForm());
			break;
		case 9 * 16 + 1:
			display.setCurrent(settings.createPoiSelectionForm());
			break;
		case 9 * 16 + 2:
			display.setCurrent(settings.createMapDisplayForm());
			break;
		case 9 * 16 + 3:
			display.setCurrent(settings.createMapStyleForm());
			break;
		case 9 * 16 + 4:
			display.setCurrent(settings.createUnitsForm());
			break;
		case 9 * 16 + 5:
			display.setCurrent(settings.createServerForm());
			break;
		case 9 * 16 + 6:
			display.setCurrent(settings.createGpsForm());
			break;
		case 9 * 16 + 7:
			display.setCurrent(settings.createSimulatorForm());
			break;
		default:
			// Reached from the main list for entries 4, 7 and 9, whose position becomes the
			// submenu level.
			setLevel(selected);
		}
		repaint();
	}

	/**
	 * inputFor: 0 a track name, 1 a waypoint name, 2 a user to follow, 3 a user to stop following.
	 */
	private void ask(int inputFor, String title) {
		this.inputFor = inputFor;
		// At most 32 characters, any input.
		input = new TextBox(title, "", 32, TextField.ANY);
		input.addCommand(new Command(Strings.okLabel, Command.OK, 0));
		input.addCommand(new Command(Strings.backLabel, Command.BACK, 0));
		input.setCommandListener(this);
		display.setCurrent(input);
	}

	private void entered(final String text) {
		if (inputFor == 0) {
			TrackRecorder.getInstance().start(text);
			AppState.getInstance().trackActive = true;
			alert(Strings.trackStartedText, AlertType.CONFIRMATION, this);
		} else if (inputFor == 1) {
			// the engine's fix, or else the position the engine keeps in GPSProvider
			Waypoint way = new Waypoint();
			GeoPoint fix = null;
			try {
				fix = Engine.getInstance().getCurrentPoint();
			} catch (Exception e) {}
			if (fix != null && fix.isValid()) {
				way.latitude = fix.getLatitude();
				way.longitude = fix.getLongitude();
				// Altitude is taken only from a live fix.
				way.altitude = fix.getAltitude();
			} else {
				// The engine stores latitude as coordY and longitude as coordX.
				way.latitude = VariableStore.getInstance().getInt("GPSProvider", "coordY");
				way.longitude = VariableStore.getInstance().getInt("GPSProvider", "coordX");
			}
			way.label = way.legend = text;
			MapStore.getInstance().addWaypoint(way);
			// The entries are read again so that the row appended below has its matching id for
			// listAction.
			waypoints = MapStore.loadWaypoints();
			waypointList.append(text, null);
			display.setCurrent(waypointList);
		} else {
			final boolean follow = inputFor == 2;
			display.setCurrent(this);
			// The request runs on its own thread, so commandAction returns to the menu before the
			// server answers.
			new Thread(new Runnable() {
				public void run() {
					try {
						short status = follow ? ServerLink.getInstance().subscribe(text) : ServerLink.getInstance().unsubscribe(text);
						// Status 0 shows a confirmation; any other code is shown as a server
						// status.
						if (status == 0) {
							alert(Strings.requestAcceptedText, AlertType.CONFIRMATION, display.getCurrent());
						} else {
							showStatus(status);
						}
					} catch (ErrorStrings e) {
						showError(e);
					}
				}
			}).start();
		}
	}

	private List list(IndexList items, String title, String selectLabel) {
		Vector names = new Vector();
		// Names are copied in order, keeping list row i equal to entry i.
		for (int i = 0; i < items.count; i++) {
			names.addElement(items.names[i]);
		}
		List list = new ResultList(names);
		list.setTitle(title);
		Command select = new Command(selectLabel, Command.OK, 0);
		list.addCommand(select);
		// The same command serves the list's implicit select action.
		list.setSelectCommand(select);
		deleteCommand = new Command(Strings.deleteLabel, Command.SCREEN, 1);
		list.addCommand(deleteCommand);
		list.addCommand(new Command(Strings.backLabel, Command.BACK, 0));
		list.setCommandListener(this);
		display.setCurrent(list);
		return list;
	}

	/**
	 * Show makes a track the route to follow (no target then), Go to makes a waypoint the target.
	 * Deleting a waypoint shifts the ids of the later ones, so the list is read again.
	 */
	private void listAction(Command c, List list) {
		boolean isTracks = list == trackList;
		IndexList items = isTracks ? tracks : waypoints;
		int i = list.getSelectedIndex();
		AppState app = AppState.getInstance();
		// Checked before the selection, since saving a waypoint needs no selected row.
		if (c == saveHereCommand) {
			ask(1, Strings.waypointNameTitle);
		} else if (i < 0) {
			return;
		} else if (c == deleteCommand && isTracks) {
			// The entries are reloaded after each delete, so later rows keep matching ids.
			MapStore.getInstance().deleteTrack(items.ids[i]);
			tracks = MapStore.loadTracks();
			list.delete(i);
		} else if (c == deleteCommand) {
			MapStore.getInstance().deleteWaypoint(items.ids[i]);
			waypoints = MapStore.loadWaypoints();
			list.delete(i);
		} else if (isTracks) {
			app.route = MapStore.getInstance().readTrack(items.ids[i]);
			// Following starts at the first point of the track.
			app.selectedIndex = 0;
			app.poi = null;
			display.setCurrent(app);
		} else {
			app.poi = MapStore.getInstance().readWaypoint(items.ids[i]);
			display.setCurrent(app);
		}
	}
}
