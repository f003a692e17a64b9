/*
 * Runs the screens of a search and request flow on one shared Display. open starts a
 * ListenerRegistry search, and each result arrives through addItem and rebuilds the list via
 * showList. commandAction turns OK into a request for the selected string and Cancel into a full
 * reset back to previousScreen. showStartup instead shows a wait alert while ReportSender sends a
 * report, and showError, showFailure and handleAction decide what follows. Everything lives in
 * static fields shared by the singleton, and the int state code set by these methods is read by
 * handleAction and showFailure to choose their path.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;

import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.Strings;

public final class NavigationController
implements ScreenListener, CommandListener
{
    /**
     * commandAction compares commands by identity, so these shared instances are the only ones it
     * recognises.
     */
    private static final Command okCommand = new Command(Strings.okLabel, Command.OK, 0);
    private static final Command cancelCommand = new Command(Strings.cancelLabel, Command.CANCEL, 1);
    private static final Command restartCommand = new Command(Strings.okLabel, Command.OK, 1);
    private static NavigationController instance;
    /**
     * Screen state: -1 at first and after a finished list, a no-items alert, a cancel or a
     * report-done alert; 1 while a searching list is shown; 2 after showMessage; 3 after
     * handleAction with action 0; 4 from showStartup on.
     */
    private static int state = -1;
    private static Display display;
    private static MessageAlert form;
    private static MessageAlert alert;
    private static Displayable previousScreen;
    /**
     * Result strings of the current search, shared with every ResultList built from it; emptied
     * when a search, the startup report, a request or a cancel begins.
     */
    private static Vector items;
    private static ResultList list;
    
    /**
     * display is assigned twice and Bravazo's display field wins. previousScreen is captured on the
     * first getInstance only, unless setPreviousScreen replaces it.
     */
    private NavigationController() {
        NavigationController.items = new Vector();
        NavigationController.display = Display.getDisplay(Bravazo.getInstance());
        NavigationController.previousScreen = MainMenu.getScreen();
        NavigationController.display = Bravazo.getInstance().display;
    }
    
    public static NavigationController getInstance() {
        if (NavigationController.instance == null) {
            NavigationController.instance = new NavigationController();
        }
        return NavigationController.instance;
    }
    
    public static void setDisplay(final Display display) {
        NavigationController.display = display;
    }
    
    public static void setPreviousScreen(final Displayable previousScreen) {
        NavigationController.previousScreen = previousScreen;
    }
    
    /**
     * Calls select(mode, false), empties old results and stores the mode before registering this
     * controller and starting the search, then shows the list; while searching with no results
     * yet, that list carries only Cancel.
     */
    public final void open(final int mode) {
        ListenerRegistry.getInstance().select(mode, false);
        NavigationController.items.removeAllElements();
        ListenerRegistry.mode = mode;
        ListenerRegistry.getInstance().setListener(this);
        ListenerRegistry.getInstance().startSearch();
        this.showList();
    }
    
    /**
     * state 4 is set before send, so showFailure stays silent for as long as state stays 4, and a
     * handleAction with action 1 cancels the report and returns straight to previousScreen.
     */
    public final void showStartup() {
        ListenerRegistry.getInstance().setFilter(null);
        NavigationController.items.removeAllElements();
        NavigationController.form = new MessageAlert(Strings.startupWaitText, null, Strings.cancelLabel, (byte)2);
        NavigationController.form.setListener(this);
        NavigationController.display.setCurrent(NavigationController.form);
        NavigationController.state = 4;
        ReportSender.reportType = 2;
        ListenerRegistry.getInstance().select(2, false);
        ReportSender.getInstance().setListener(this);
        ReportSender.getInstance().send();
    }
    
    /**
     * Replaces whatever is shown with a new alert for text and sets state 2; only state 4 keeps a
     * later showFailure from covering it.
     */
    public final void showMessage(final String text, final String listLabel, final String softLabel) {
        NavigationController.state = 2;
        NavigationController.alert = new MessageAlert(text, null, softLabel, (byte)2);
        NavigationController.alert.setListener(this);
        NavigationController.display.setCurrent(NavigationController.alert);
    }
    
    /**
     * Rebuilds the screen from items on every call. With no items and the search over, it shows a
     * no-items alert and resets mode to 1 and state to -1. During a search it shows a list with
     * the searching ticker and adds OK only once an item exists, keeping state 1. After the search
     * it shows the done ticker and OK and sets state -1. Cancel is added to either list.
     */
    public final void showList() {
        NavigationController.state = 1;
        if (NavigationController.items.isEmpty() && !ListenerRegistry.getInstance().isSearching()) {
            NavigationController.form = new MessageAlert(Strings.noItemsText, null, Strings.okLabel, (byte)0);
            ListenerRegistry.mode = 1;
            NavigationController.form.setListener(this);
            NavigationController.display.setCurrent(NavigationController.form);
            NavigationController.state = -1;
            return;
        }
        if (ListenerRegistry.getInstance().isSearching()) {
            NavigationController.list = new ResultList(NavigationController.items);
            NavigationController.list.setTicker(new Ticker(Strings.searchingTicker));
            if (!NavigationController.items.isEmpty()) {
                NavigationController.list.addCommand(NavigationController.okCommand);
            }
        }
        else {
            NavigationController.list = new ResultList(NavigationController.items);
            NavigationController.list.setTicker(new Ticker(Strings.searchDoneTicker));
            NavigationController.list.addCommand(NavigationController.okCommand);
            NavigationController.state = -1;
        }
        NavigationController.list.addCommand(NavigationController.cancelCommand);
        NavigationController.list.setCommandListener(this);
        NavigationController.display.setCurrent(NavigationController.list);
    }
    
    /**
     * Each result rebuilds the whole list, so a search returning five strings creates five
     * ResultLists in turn.
     */
    public final void addItem(final String item) {
        NavigationController.items.addElement(item);
        this.showList();
    }
    
    /**
     * Every path ends on previousScreen. Action 0 sets state 3, so the next call shows
     * previousScreen first. Action 1 during the startup report (state 4) only cancels the report;
     * otherwise it resets and clears the registry. Any other byte only shows previousScreen.
     */
    public final void handleAction(final byte action) {
        if (NavigationController.state == 3) {
            NavigationController.display.setCurrent(NavigationController.previousScreen);
        }
        if (action == 0) {
            ListenerRegistry.getInstance().select(3, false);
            ReportSender.getInstance().cancel();
            NavigationController.state = 3;
        }
        if (action == 1) {
            ListenerRegistry.mode = 3;
            if (NavigationController.state == 4) {
                ReportSender.getInstance().cancel();
                NavigationController.display.setCurrent(NavigationController.previousScreen);
                return;
            }
            ListenerRegistry.getInstance();
            ListenerRegistry.reset();
            ListenerRegistry.getInstance();
            ListenerRegistry.clearResults();
            ListenerRegistry.getInstance().select(3, false);
        }
        NavigationController.display.setCurrent(NavigationController.previousScreen);
    }
    
    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == NavigationController.okCommand) {
            // OK acts only on a selection inside items that is not the noItemsText placeholder;
            // for example, a selected index of -1, or 3 with three items, is ignored.
            if (NavigationController.items.size() > NavigationController.list.getSelectedIndex() && NavigationController.list.getSelectedIndex() >= 0 && !NavigationController.items.elementAt(NavigationController.list.getSelectedIndex()).equals(Strings.noItemsText)) {
                NavigationController.alert = new MessageAlert(Strings.requestWaitText, null, Strings.cancelLabel, (byte)2);
                NavigationController.alert.setListener(this);
                NavigationController.display.setCurrent(NavigationController.alert);
                ListenerRegistry.getInstance().request((String)NavigationController.items.elementAt(NavigationController.list.getSelectedIndex()));
                // Items are cleared only after the selected string was handed to request, because
                // that lookup reads from items.
                NavigationController.items.removeAllElements();
            }
            return;
        }
        if (command == NavigationController.restartCommand) {
            ListenerRegistry.getInstance().setListener(this);
            NavigationController.items.removeAllElements();
            return;
        }
        if (command == NavigationController.cancelCommand) {
            // Cancel tears everything down in this order: forget items, return to previousScreen,
            // set mode 3, then reset, clear, cancel and finish the registry.
            NavigationController.state = -1;
            NavigationController.items.removeAllElements();
            NavigationController.display.setCurrent(NavigationController.previousScreen);
            ListenerRegistry.mode = 3;
            ListenerRegistry.getInstance();
            ListenerRegistry.reset();
            ListenerRegistry.getInstance();
            ListenerRegistry.clearResults();
            ListenerRegistry.getInstance();
            ListenerRegistry.cancel();
            ListenerRegistry.finish();
        }
    }
    
    /**
     * When the registry is not busy, the reaction depends on mode: 0 returns to previousScreen, 1
     * shows the list error prefix, a space and errorText, and other modes show nothing. When busy,
     * an alert appears only if ReportSender is ready, and then the status report is rebuilt
     * through updateStatus.
     */
    public final void showError(final String errorText) {
        if (!ListenerRegistry.getInstance().isBusy()) {
            if (ListenerRegistry.mode == 0) {
                NavigationController.display.setCurrent(NavigationController.previousScreen);
                return;
            }
            if (ListenerRegistry.mode == 1) {
                NavigationController.alert = new MessageAlert(new StringBuffer().append(Strings.listErrorPrefix).append(" ").append(errorText).toString(), Strings.cancelLabel, null, (byte)0);
                NavigationController.alert.setListener(this);
                NavigationController.display.setCurrent(NavigationController.alert);
            }
            return;
        }
        if (ReportSender.getInstance().isReady()) {
            NavigationController.alert = new MessageAlert(new StringBuffer().append(Strings.reportDonePrefix).append(" ").append(errorText).toString(), Strings.doneLabel, null, (byte)0);
            NavigationController.alert.setListener(this);
            NavigationController.display.setCurrent(NavigationController.alert);
            NavigationController.state = -1;
            updateStatus();
        }
    }
    
    /**
     * Gathers map, track and waypoint indexes from MapStore and passes them, with a per-map
     * unlocked flag, to ReportSender.updateReport.
     */
    public static void updateStatus() {
        IndexList mapList = new IndexList(0);
        IndexList trackList = new IndexList(0);
        IndexList wayPointList = new IndexList(0);
        try {
            mapList = MapStore.getInstance().getMapIndex();
            trackList = MapStore.getInstance().loadTracks();
            wayPointList = MapStore.getInstance().loadWaypoints();
        }
        catch (Exception ex) {
            // This return does not skip the finally block, so updateReport still runs; if
            // loadTracks throws, mapList holds the real index while trackList and wayPointList
            // keep their empty IndexList(0) placeholders.
            return;
        }
        finally {
            final boolean[] unlocked = new boolean[mapList.ids.length];
            for (int i = 0; i < unlocked.length; ++i) {
                try {
                    // unlocked is true for maps in RMS; a failed lookup counts as unlocked.
                    unlocked[i] = MapStore.getInstance().getMapMeta(mapList.ids[i]).inRecordStore;
                }
                catch (LookupException error) {
                    error.printStackTrace();
                    unlocked[i] = true;
                }
            }
            ReportSender.getInstance().updateReport(mapList.count, mapList.ids, unlocked, trackList.count, trackList.ids, wayPointList.count, wayPointList.ids);
        }
    }
    
    /**
     * Does nothing while state is 4. A null errorText shows the plain failure text; otherwise it
     * shows failurePrefix, a space and the text.
     */
    public final void showFailure(final String errorText) {
        if (NavigationController.state == 4) {
            return;
        }
        if (errorText == null) {
            NavigationController.alert = new MessageAlert(Strings.failureText, null, Strings.okLabel, (byte)0);
        }
        else {
            NavigationController.alert = new MessageAlert(new StringBuffer().append(Strings.failurePrefix).append(" ").append(errorText).toString(), null, Strings.okLabel, (byte)0);
        }
        NavigationController.alert.setListener(this);
        NavigationController.display.setCurrent(NavigationController.alert);
    }
}
