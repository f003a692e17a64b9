/*
 * Drives the point-of-interest search screens: a text query form and a radius-around-position
 * form, both built here and handled by one command listener. On the search command the form's
 * title picks which inputs are read, map selection and data availability are checked, a progress
 * form is shown and a SearchTask is started with map ids, query or centre and radius, and category
 * flags. buildPoiListView turns the searcher's results into a list whose indices match the result
 * array, so selecting an entry centres the app state on that point and details show its name,
 * category and coordinates.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import net.sourceforge.bravazo.mobile.CodedError;
import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.Strings;

/**
 * Описывает класс экрана поиска точек интереса.
 * Позволяет набирать запрос, указывать область поиска,
 * устанавливать фильтр.
 *
 */
public final class SearchScreen implements CommandListener, ItemStateListener {
	/** Команды экрана */
	private Command backCommand, searchCommand, detailsCommand;
	/**
	 * Set when a search command runs; the list and details handlers read results from it, so they
	 * are only usable after a search.
	 */
	private CompactIndexSearcher searcher;
	
	/**
	 * Holds whichever of the two forms was created last; back from the result list returns to it.
	 */
	private Form searchForm;
	private List poiListView;

	
	/**
	 * Taken from the running MIDlet, so the screen can only be built after startup has set the
	 * instance and its display.
	 */
	private Display display;
	
	private Gauge progressGauge;
	private Form progressForm;
	
	/**
	 * If the lookup fails the error is shown and the value stays 0.
	 */
	private int positionUnitsSetting;
		
	public SearchScreen() {
		display = Bravazo.getInstance().display;

		/* Создаём команды */
		backCommand = new Command(Strings.CMD_BACK, Command.EXIT, 0);	
		searchCommand = new Command(Strings.CMD_SEARCH, Command.OK, 0);
		detailsCommand = new Command(Strings.CMD_DETAILS, Command.OK, 0);

		try {
			positionUnitsSetting = VariableStore.getInstance().getInt(Bravazo.VS_PREFIX, Bravazo.VS_POSITIONUNITS);
		} catch (final LookupException le) {
			le.showError();
		}
		
		// Indefinite, continuously running gauge, since the search reports no progress count.
		progressGauge = new Gauge(Strings.TITLE_PROGRESS, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		progressForm = new Form(Strings.TITLE_PROGRESS);
		progressForm.append(progressGauge);
	}
	
	/**
	 * Слушатель событий, связанных с командами.
	 *
	 */
	public final void commandAction(Command c, Displayable d) {
		// Back from the result list returns to the form, back from a form clears the searcher and
		// goes to the main menu, and back from any other screen, such as the details form, returns
		// to the result list.
		if (c == backCommand) {
			if (d == poiListView) {
				display.setCurrent(searchForm);
			} else if (d == searchForm) {
				CompactIndexSearcher.getInstance().reset();
				display.setCurrent(MainMenu.getInstance());
			} else {
				display.setCurrent(poiListView);
			}
			return;
		}
		
		// The result list is implicit, so picking an entry arrives as the list's select command;
		// its index is the index into searcher.results.
		if (c == List.SELECT_COMMAND) {
			/* Если нажата кнопка выбора, то выбираем точку и переключаемся на её показ. */
			AppState appState = AppState.getInstance();
			int poiCoordX = searcher.results[poiListView.getSelectedIndex()].x;
			int poiCoordY = searcher.results[poiListView.getSelectedIndex()].y;
			PoiEntry poi = searcher.results[poiListView.getSelectedIndex()];
			// Keeps the low eight bits of poi.category as a non-negative value. A flags byte of 0xA5
			// gives 165, and 165 >>> 4 = 10 is passed to select.
			short flags = (short) ((short)(1 & (poi.category >>> 7)) << 7 | (poi.category & 127));
			appState.select(poiCoordX, poiCoordY, (byte)(flags >>> 4), false);
			
			// The searcher is reset once the point is handed over, so its results are not used
			// after this.
			CompactIndexSearcher.getInstance().reset();
			display.setCurrent(AppState.getInstance());
			
			return;
		}
		
		if (c == detailsCommand) {
			Form poiInfoForm = new Form(Strings.CMD_DETAILS);
			int selectedIndex = poiListView.getSelectedIndex();
			/* Выводим название */
			String name = (searcher.results[selectedIndex].name.equals("")) ? Strings.DEFAULT_NAME : searcher.results[selectedIndex].name;
			poiInfoForm.append(Strings.LABEL_NAME + ": " + name + "\n");
			
			// The low four bits of category pick the type line; type 1 names the icon from the
			// unit-name list, types 2 and 3 use fixed labels, and other values add no line.
			switch (searcher.results[selectedIndex].category & 15) {
			case 1:
				Vector unitNames;
				try {
					// Tries the regular name list first, then the fallback list; if both fail the
					// first error is shown and the type line is left out.
					unitNames = Strings.loadNames(false);
				} catch (CodedError e) {
					try {
						unitNames = Strings.loadNames(true);
					} catch (CodedError er) {
						e.showError();
						break;
					}
				}
				poiInfoForm.append((String) unitNames.elementAt(IconAtlas.getInstance().indexOf(searcher.results[selectedIndex].iconCode)) + "\n");
				break;
			case 2:
				poiInfoForm.append(Strings.CATEGORY_TYPE_2 + "\n");
				break;
			case 3:
				poiInfoForm.append(Strings.CATEGORY_TYPE_3 + "\n");
				break;
			}

			poiInfoForm.append(Strings.LABEL_LON + ": " + GeoUtils.formatCoordinate(searcher.results[selectedIndex].x, positionUnitsSetting) + "\n");
			// Latitude is formatted with 2 or'd into the unit setting, the same way the distance
			// form formats its latitude field.
			poiInfoForm.append(Strings.LABEL_LAT + ": " + GeoUtils.formatCoordinate(searcher.results[selectedIndex].y, positionUnitsSetting | 2) + "\n");
			poiInfoForm.addCommand(backCommand);
			poiInfoForm.setCommandListener(this);
			display.setCurrent(poiInfoForm);
		}
		

		// The details branch falls through to here but does nothing more, since the command
		// matches only one branch.
		if (c == searchCommand) {
			// Both forms share the search command, so the title tells the text query form from the
			// distance form.
			if (((Form)d).getTitle().equals(Strings.TITLE_SEARCH)) {
				Form form = (Form)d;
				
				// Item 0 is the query text and item 1 the filter toggle; item 2, the category
				// list, exists only while the toggle is on.
				String query = ((TextField)form.get(0)).getString();
				searcher = CompactIndexSearcher.getInstance();

				boolean[] flags = new boolean[1];
				((ChoiceGroup)form.get(1)).getSelectedFlags(flags);
				
				int[] selectedMapIds;
				if ((selectedMapIds = AppState.getInstance().getSelectedIds()) == null) {
					Alert noMapSelectedAlert = new Alert(Strings.TITLE_INFO, Strings.MSG_NO_SELECTION, null, AlertType.INFO);
					noMapSelectedAlert.setTimeout(Alert.FOREVER);
					display.setCurrent(noMapSelectedAlert);
					return;
				}

				boolean isDataAvailable = false;
				
				// The search starts only if at least one selected map has a layerMask above 0. A
				// lookup failure abandons the search and leaves the screen unchanged.
				try {
					MapStore mapStore = MapStore.getInstance();
					for (int i = 0; i < selectedMapIds.length; i++) {
						RouteRecord record = mapStore.getMapMeta(selectedMapIds[i]);
						if (record.layerMask > 0) {
							isDataAvailable = true; 
							break;
						}
					}
				} catch (LookupException e) {
					e.printStackTrace();
					return;
				}
				
				if (!isDataAvailable) {
					Alert noDataAlert = new Alert(Strings.TITLE_NOTICE, Strings.MSG_NO_DATA, null, AlertType.INFO);
					noDataAlert.setTimeout(Alert.FOREVER);
					display.setCurrent(noDataAlert);
					return;
				}
				
				display.setCurrent(progressForm);
				
								
				SearchTask st = new SearchTask(this);
				st.ids = selectedMapIds;
				st.query = query;
				// With the filter off categoryFlags is null; otherwise the eight category flags
				// from item 2 are passed.
				if (!flags[0]) {
					st.categoryFlags = null;
					st.start();	
				} else {
					IconAtlas.getInstance();
					boolean[] layerFlags = new boolean[8];
					
					((ChoiceGroup)form.get(2)).getSelectedFlags(layerFlags);

					st.categoryFlags = layerFlags;
					st.start();
				}				
				
			} else
				if (((Form)d).getTitle().equals(Strings.TITLE_DISTANCE)) {
				Form form = (Form)d;
				searcher = CompactIndexSearcher.getInstance();
				IconAtlas.getInstance();
				// Seven slots for the six categories of the distance form; the last stays false
				// unless no category is chosen.
				boolean[] flags = new boolean[7];
				int searchDistance = 0;
				int x = 0, y = 0, distanceUnits;

				try {
					distanceUnits = VariableStore.getInstance().getInt(Bravazo.VS_PREFIX, Bravazo.VS_DISTANCEUNITS);
				} catch (LookupException le) {
					le.printStackTrace();
					return;
				}

				try {
					// The distance text is parsed in the user's distance units.
					searchDistance = NumberParser.parse(
							((TextField)form.get(0)).getString(),
							distanceUnits);
					// Values over 1000000 are rejected with an alert showing that limit formatted
					// in the current units, and nothing is stored.
					if (searchDistance > 1000000) {
						Alert distanceLimit = new Alert(
								Strings.TITLE_ERROR,
								Strings.MSG_DISTANCE_LIMIT + " " +
								GeoUtils.formatDistance(1000000, distanceUnits),
								null,
								AlertType.ERROR);
						display.setCurrent(distanceLimit);
						return;
					}

					// Saved before the coordinates are parsed, so a later parse error still keeps
					// the new distance as the form's next default.
					VariableStore.getInstance().setInt(
							"SearchManager",
							"distance",
							searchDistance);

					// Latitude comes from item 1 and longitude from item 2; the boolean passed to
					// the parser is true for the latitude field and false for the longitude.
					y = NumberParser.parse(
							((TextField) form.get(1)).getString(),
							true);
							
					x = NumberParser.parse(
							((TextField) form.get(2)).getString(),
							false);
					
				} catch (LookupException le) {
					le.showError();
					return;
				} catch (IllegalArgumentException iae) {
					Alert parseErrorAlert = new Alert(
							Strings.TITLE_ERROR,
							iae.getMessage(),
							null,
							AlertType.ERROR);
					display.setCurrent(parseErrorAlert);
					return;
				}
	
				((ChoiceGroup)form.get(3)).getSelectedFlags(flags);

				int[] selectedMapIds;
				if ((selectedMapIds = AppState.getInstance().getSelectedIds()) == null) {
					Alert noMapSelectedAlert = new Alert(Strings.TITLE_INFO, Strings.MSG_NO_SELECTION, null, AlertType.INFO);
					noMapSelectedAlert.setTimeout(Alert.FOREVER);
					display.setCurrent(noMapSelectedAlert);
					return;
				}

				boolean selected = false;
				
				for (int i = 0; i < flags.length; i++) {
					if (flags[i]) {
						selected = true;
						break;
					}
				}

				// Choosing no category means searching all of them, so every flag is set.
				if (!selected) {
					for (int i = 0; i < flags.length; i++) {
						flags[i] = true;
					}
				}
				
				display.setCurrent(progressForm);
				
				SearchTask st = new SearchTask(this);
				st.ids = selectedMapIds;
				st.x = x;
				st.y = y;
				st.radius = searchDistance;
				st.categoryFlags = flags;
				st.start();
			}
		}
	}
	
	/**
	 * Builds the text query form: item 0 is a free text field of up to 20 characters and item 1
	 * the single-option filter toggle that itemStateChanged watches.
	 */
	public final Form createSearchForm() {
		searchForm = new Form(Strings.TITLE_SEARCH);
		searchForm.setItemStateListener(this);
		
		searchForm.append(new TextField("", "", 20, TextField.ANY));
		ChoiceGroup toggleCategories = new ChoiceGroup(Strings.LABEL_FILTER_TOGGLE, Choice.MULTIPLE);
		toggleCategories.append(Strings.OPTION_ALL, null);
		searchForm.append(toggleCategories);

		searchForm.addCommand(searchCommand);
		searchForm.addCommand(backCommand);
		searchForm.setCommandListener(this);
		
		return searchForm;
	}
	
	/**
	 * Builds the radius form with items in the order commandAction reads them: distance, latitude,
	 * longitude, categories. Defaults come from stored settings; if a lookup fails the error is
	 * shown and values not yet read keep their initial values, 0 and position units 1.
	 */
	public final Form createDistanceForm() {
		searchForm = new Form(Strings.TITLE_DISTANCE);
		int distance = 0, units = 0, x = 0, y = 0, positionUnits = 1;
		
		try {
			distance = VariableStore.getInstance().getInt("SearchManager", "distance");
			units = VariableStore.getInstance().getInt(Bravazo.VS_PREFIX, Bravazo.VS_DISTANCEUNITS);
			x = VariableStore.getInstance().getInt("GPSProvider", "coordX");
			y = VariableStore.getInstance().getInt("GPSProvider", "coordY");
			positionUnits = VariableStore.getInstance().getInt(Bravazo.VS_PREFIX, Bravazo.VS_POSITIONUNITS);
		} catch (LookupException le) {
			le.showError();
		}
		
		/* Расстояние до точки интереса */
		String unitName = GeoUtils.distanceUnit(
				0,
				units);
		// The distance value is formatted with 0x10 or'd into the unit code, while the label takes
		// the unit name for the plain code.
		searchForm.append(new TextField(Strings.LABEL_DISTANCE + " (" + unitName + "):",
				GeoUtils.formatDistance(distance, units | 0x10),
				8,
				TextField.DECIMAL));
		
		/* Широта центра поиска */
		searchForm.append(new TextField(Strings.LABEL_LAT,
				GeoUtils.formatCoordinate(y, positionUnits | 2),
				20,
				TextField.UNEDITABLE));
		
		/* Долгота центра поиска */
		searchForm.append(new TextField(Strings.LABEL_LON,
				GeoUtils.formatCoordinate(x, positionUnits),
				20,
				TextField.UNEDITABLE));
		
		// Категории точек интереса
		
		ChoiceGroup choiceCategories = new ChoiceGroup(Strings.LABEL_CATEGORIES, Choice.MULTIPLE);
		choiceCategories.append(Strings.CATEGORY_1, null);
		choiceCategories.append(Strings.CATEGORY_2, null);
		choiceCategories.append(Strings.CATEGORY_3, null);
		choiceCategories.append(Strings.CATEGORY_4, null);
		choiceCategories.append(Strings.CATEGORY_5, null);
		choiceCategories.append(Strings.CATEGORY_6, null);
		searchForm.append(choiceCategories);
		
		searchForm.addCommand(searchCommand);
		searchForm.addCommand(backCommand);
		searchForm.setCommandListener(this);
		
		return searchForm;
	}
	
	
	/**
	 * Assumes the current screen is the text search form. Checking the toggle appends an
	 * eight-entry category list as item 2 and unchecking deletes item 2, so the form must hold
	 * only the query and toggle before the list is added.
	 */
	public final void itemStateChanged(Item it) {
		Form f = (Form) display.getCurrent();
		if (it.getLabel().equals(Strings.LABEL_FILTER_TOGGLE)) {
			boolean[] flags = new boolean[1];
			((ChoiceGroup)it).getSelectedFlags(flags);
			
			if (flags[0]) {
				ChoiceGroup choiceCategories = new ChoiceGroup(Strings.LABEL_CATEGORIES, Choice.MULTIPLE);
				choiceCategories.append(Strings.CATEGORY_1, null);
				choiceCategories.append(Strings.CATEGORY_2, null);
				choiceCategories.append(Strings.CATEGORY_3, null);
				choiceCategories.append(Strings.CATEGORY_4, null);
				choiceCategories.append(Strings.CATEGORY_5, null);
				choiceCategories.append(Strings.CATEGORY_6, null);
				choiceCategories.append(Strings.CATEGORY_7, null);
				choiceCategories.append(Strings.CATEGORY_8, null);
				f.append(choiceCategories);
			} else {
				f.delete(2);
			}

		}
		
	}
	
	/**
	 * Static accessors that give other classes in the package the screen's private searcher, form
	 * and display.
	 */
	static CompactIndexSearcher getSearcher(SearchScreen theScreen) {
		return theScreen.searcher;
	}
	
	static Form getSearchForm(SearchScreen theScreen) {
		return theScreen.searchForm;
	}
		
	static Display getDisplay(SearchScreen theScreen) {
		return theScreen.display;
	}
	
	/**
	 * Replaces the result list with one entry per result up to resultCount, in result order, using
	 * the default name where a name is empty; the screen listens to the list's back and details
	 * commands.
	 */
	static List buildPoiListView(SearchScreen theScreen) {
		theScreen.poiListView = new List(Strings.TITLE_POI_LIST, Choice.IMPLICIT);
		for (int k = 0; k < theScreen.searcher.resultCount; k++) {
			String poiName = (theScreen.searcher.results[k].name.equals("")) ? Strings.DEFAULT_NAME : theScreen.searcher.results[k].name;
			theScreen.poiListView.append(poiName, null);
		}
		theScreen.poiListView.addCommand(theScreen.backCommand);
		theScreen.poiListView.addCommand(theScreen.detailsCommand);
		theScreen.poiListView.setCommandListener(theScreen);
		return theScreen.poiListView;
	}
}
